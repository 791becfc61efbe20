/*
 * Reads per-slot telephony data on a dual-SIM device whose TelephonyManager class offers the
 * static factories getDefault and getSecondary. Each query looks up one of those two methods by
 * reflection, invokes it, and reads the value from the returned manager. Reflective failures are
 * swallowed and become null, or -1 for int results. Text sending looks up a per-slot SMS binder by
 * name through ServiceManager, then calls ISms.sendText reflectively and reports failures through
 * DualSimApis.notifySendFailure. testDualSimApis chains the probe methods, and of those only
 * testPrerequist and testSendTextMessage inspect the platform.
 */
package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DualSimApis_QUALCOMM_SAMSUNG2 implements DualSimApis {
	/**
	 * Supplied at construction; the per-slot queries never use it to pick a slot, since each one
	 * gets its manager from the reflective factory.
	 */
	private Context context;

	public DualSimApis_QUALCOMM_SAMSUNG2(Context context) {
		this.context = context;
	}

	/**
	 * Slot 0 selects getDefault and any other id (1, 2, -1 ...) selects getSecondary.
	 * invoke(classType) passes a receiver that Method.invoke ignores for a static method; if the
	 * factory were an instance method, the resulting IllegalArgumentException is caught and the
	 * result is null. A SecurityException thrown by getSubscriberId itself escapes the inner try
	 * but matches the outer SecurityException catch, so missing permissions also yield null.
	 */
	@Override
	public String getSubscriberId(int simId) {
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getSubscriberId();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		// Reached only when one of the caught lookup, access or permission exceptions occurred.
		return null;
	}

	/**
	 * Follows the same slot choice and failure handling as getSubscriberId, but returns an int.
	 */
	@Override
	public int getSimState(int simId) {
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getSimState();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		// -1 lies outside TelephonyManager's SIM_STATE_ constants, which start at 0, so callers
		// can tell a failed lookup from a real state.
		return -1;
	}

	/**
	 * Same reflective path as getSubscriberId, returning the chosen slot's SIM serial or null on a
	 * caught failure.
	 */
	@Override
	public String getSimSerialNumber(int simId) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getSimSerialNumber();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	/**
	 * Same reflective path, returning the numeric operator code of the slot's registered network,
	 * or null.
	 */
	@Override
	public String getNetworkOperator(int simId) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getNetworkOperator();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	/**
	 * Same reflective path, returning the registered network's display name, or null.
	 */
	@Override
	public String getNetworkOperatorName(int simId) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getNetworkOperatorName();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	/**
	 * Same reflective path; as in getSimState, -1 marks failure because the NETWORK_TYPE_
	 * constants are non-negative.
	 */
	@Override
	public int getNetworkType(int simId) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getNetworkType();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return -1;
	}

	/**
	 * Same reflective path, returning the slot manager's device id, or null when a permission or
	 * reflection error is caught.
	 */
	@Override
	public String getDeviceId(int simId) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getDeviceId();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	@Override
	public void sendTextMessage(String destinationAddress, String scAddress,
			String text, PendingIntent sentIntent, PendingIntent deliveryIntent,
			int simId) {
		// send message
		Class<?> classType;
		Method method_getService;
		// Only simId 1 maps to "isms2"; every other value, including 2, uses "isms". This differs
		// from the getters, where only 0 picks the default manager, so simId 2 queries the
		// secondary manager but sends through "isms".
		String service_name = "isms";// default
		if (simId == 1) {
			service_name = "isms2";
		}
		Object service = null;
		try {
			classType = Class.forName("android.os.ServiceManager");
			try {
				method_getService = classType.getDeclaredMethod("getService",
						String.class);
				try {
					// getService is static, so the class object passed as receiver is ignored; any
					// exception thrown inside the lookup is wrapped in InvocationTargetException
					// and swallowed.
					service = method_getService.invoke(classType, service_name);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		// If the ServiceManager lookup failed, service is still null here; the resulting iccISms
		// is then used without a check, and any exception from sendText is caught below, printed
		// and reported through sentIntent as a generic failure.
		ISms iccISms = ISms.Stub.asInterface((IBinder) service);

		try {
			// Looking sendText up by name means a device whose ISms has no five-argument sendText
			// raises a caught NoSuchMethodException instead of failing at the call; errors inside
			// sendText arrive wrapped in InvocationTargetException.
			ISms.class.getDeclaredMethod("sendText", String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class).invoke(iccISms, destinationAddress, scAddress, text,
					sentIntent, deliveryIntent);
		} catch (ReflectiveOperationException e) {
			// The stack trace goes to standard error, and sentIntent is then notified so callers
			// waiting on it still get an outcome.
			e.printStackTrace();
			DualSimApis.notifySendFailure(sentIntent);
		} catch (Exception e) {
			// Other runtime failures, including a null service, are logged and reported the
			// same way.
			e.printStackTrace();
			DualSimApis.notifySendFailure(sentIntent);
		} catch (NoSuchMethodError e) {
			// Errors are not Exceptions, so this separate catch gives a NoSuchMethodError the same
			// failure report.
			e.printStackTrace();
			DualSimApis.notifySendFailure(sentIntent);
		}
	}

	/**
	 * Same reflective path as getSubscriberId, returning the slot's phone number or null.
	 */
	@Override
	public String getLine1Number(int simId) {
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getLine1Number();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	/**
	 * Only checks that both factories are declared directly on TelephonyManager, not inherited,
	 * and does not invoke them.
	 */
	@Override
	public boolean testPrerequist() {
		Class<?> classType;
		boolean result = false;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			try {
				classType.getDeclaredMethod("getDefault");
				classType.getDeclaredMethod("getSecondary");
				// Set only after both lookups succeed; if getDefault is missing, getSecondary is
				// never checked and the result stays false.
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	/**
	 * This probe and the seven like it return true unconditionally, so testDualSimApis succeeds or
	 * fails on testPrerequist and testSendTextMessage alone.
	 */
	@Override
	public boolean testSubscriberId() {
		return true;
	}

	@Override
	public boolean testSimState() {
		return true;
	}

	@Override
	public boolean testSimSerialNumber() {
		return true;
	}

	@Override
	public boolean testNetworkOperator() {
		return true;
	}

	@Override
	public boolean tstNetworkOperatorName() {
		return true;
	}

	@Override
	public boolean testNetworkType() {
		return true;
	}

	@Override
	public boolean testDeviceId() {
		return true;
	}

	@Override
	public boolean testLine1Number() {
		return true;
	}

	/**
	 * Counts two independent conditions: the "isms2" lookup returns a service without throwing,
	 * and ISms declares the five-argument sendText.
	 */
	@Override
	public boolean testSendTextMessage() {
		Class<?> classType;
		Method method_getService;
		boolean result = false;
		int prerequest = 0;
		// Only the second slot's binder is probed; "isms" for slot 0 is not checked here.
		String service_name = "isms2";
		try {
			classType = Class.forName("android.os.ServiceManager");
			try {
				method_getService = classType.getDeclaredMethod("getService",
						String.class);
				try {
					// A null lookup result adds nothing to the count, just as a thrown exception
					// does not.
					if (method_getService.invoke(classType, service_name) != null) {
						prerequest++;
					}
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e3) {
			} catch (NoSuchMethodException e3) {
			}
		} catch (ClassNotFoundException e2) {
		}

		try {
			// Loaded by name, so a device without this interface gives a caught
			// ClassNotFoundException and the count stays below 2.
			classType = Class.forName("com.android.internal.telephony.ISms");
			try {
				classType.getDeclaredMethod("sendText", String.class,
						String.class, String.class, PendingIntent.class,
						PendingIntent.class);
				prerequest++;
			} catch (SecurityException e1) {
			} catch (NoSuchMethodException e1) {
			}
		} catch (ClassNotFoundException e) {
		}
		// both the service lookup and the sendText method must be available
		result = prerequest == 2;
		return result;
	}

	/**
	 * Each probe runs only if all earlier ones passed, and each pass adds one to testCount. The
	 * innermost branch therefore sees 10, so the check against 9 always holds there. If
	 * testSendTextMessage fails, the count stops at 9 inside the branch that would have
	 * incremented it, and the result stays false.
	 */
	@Override
	public boolean testDualSimApis() {
		boolean result = false;
		int testCount = 0;
		if (testPrerequist()) {
			testCount++;

			if (testSubscriberId()) {
				testCount++;

				if (testSimState()) {
					testCount++;

					if (testSimSerialNumber()) {
						testCount++;

						if (testNetworkOperator()) {
							testCount++;

							if (tstNetworkOperatorName()) {
								testCount++;

								if (testNetworkType()) {
									testCount++;

									if (testDeviceId()) {
										testCount++;

										if (testLine1Number()) {
											testCount++;
											if (testSendTextMessage()) {
												testCount++;
												if (testCount >= 9) {
													// passing all apis test
													prepareDualSimApis();
													result = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Has no body, so a successful testDualSimApis does nothing beyond returning true.
	 */
	@Override
	public void prepareDualSimApis() {
	}

	@Override
	public String getSimFieldName() {
		return "phonetype";
	}

	/**
	 * 0 is the only id that selects getDefault in the getters.
	 */
	@Override
	public int getFirstSlotSimId() {
		return 0;
	}

	/**
	 * 1 is the only id that selects "isms2" in sendTextMessage, and it selects getSecondary in the
	 * getters.
	 */
	@Override
	public int getSecondSlotSimId() {
		return 1;
	}

	@Override
	public boolean needQuerySimIdSperately() {
		return false;
	}

	/**
	 * Same reflective path, returning the SIM's operator code, or null.
	 */
	@Override
	public String getSimOperator(int simId) {
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getSimOperator();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	/**
	 * Same reflective path, returning the SIM's operator name, or null.
	 */
	@Override
	public String getSimOperatorName(int simId) {
		Class<?> classType;
		Method method_getDefaultGemini;
		try {
			classType = Class.forName("android.telephony.TelephonyManager");
			TelephonyManager instance;
			try {
				if (simId == 0) {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getDefault");
				} else {
					method_getDefaultGemini = classType
							.getDeclaredMethod("getSecondary");
				}
				method_getDefaultGemini.setAccessible(true);
				try {
					instance = (TelephonyManager) method_getDefaultGemini
							.invoke(classType);
					return instance.getSimOperatorName();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

}
