/*
 * Implements DualSimApis for devices whose platform declares
 * android.telephony.MSimTelephonyManager and MSimSmsManager, reaching every per-slot operation
 * through reflection. testDualSimApis first probes that the class and each needed method are
 * declared, without calling any of them. The getters and sendTextMessage then look the same
 * members up again on every call, fetch an instance from getDefault and invoke the method with the
 * slot id. Nothing is cached between calls, and the only state kept is the context given to the
 * constructor. Getters turn any caught reflective failure into null or -1, while sending reports
 * failure through the sent PendingIntent.
 */
package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DualSimApis_QUALCOMM_ZTC implements DualSimApis {
	/**
	 * Supplied by the constructor and never reassigned; no other instance state exists, so calls
	 * are independent of one another.
	 */
	private Context context;
	public DualSimApis_QUALCOMM_ZTC(Context context){
		this.context = context;
	}
	
	@Override
	public boolean testDualSimApis() {
		boolean useable = false;
		// testPrerequist gates the chain but is not counted; each of the nine probes that follow
		// adds one to checked and the chain stops at the first false. Example: if testNetworkType
		// fails, checked stops at 6 and useable stays false.
		if (testPrerequist()) {
			int checked = 0;
			if (testSendTextMessage()) {
				checked++;
				if (testSubscriberId()) {
					checked++;
					if (testSimState()) {
						checked++;
						if (testSimSerialNumber()) {
							checked++;
							if (testNetworkOperator()) {
								checked++;
								if (tstNetworkOperatorName()) {
									checked++;
									if (testNetworkType()) {
										checked++;
										if (testDeviceId()) {
											checked++;
											if (testLine1Number()) {
												checked++;
												// Only all nine probes passing makes checked 9, so
												// prepareDualSimApis runs only on success;
												// getSimOperator and getSimOperatorName are not
												// probed, so true does not show that their methods
												// exist.
												if(checked>=9){
													prepareDualSimApis();
													useable = true;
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
		return useable;
	}

	@Override
	public String getSubscriberId(int slotId) {
		// Stays null when the class or either method cannot be found or the call fails, so callers
		// cannot tell a failed lookup from a platform method that itself returned null.
		String result = null;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// The class and methods are resolved again on every call; nothing is cached, so each
			// getter costs a full reflective lookup.
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				// getDeclaredMethod only sees members declared on MSimTelephonyManager itself, so
				// an inherited getSubscriberId yields NoSuchMethodException and a null result, the
				// same outcome that makes testSubscriberId return false.
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getSubscriberIdGemini = clazz.getDeclaredMethod(
						"getSubscriberId", int.class);
				try {
					// clazz is passed as the receiver: Method.invoke ignores it for a static
					// method, and for an instance method it raises IllegalArgumentException, which
					// is caught below.
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					// No setAccessible call is made here, so a non-public method ends in
					// IllegalAccessException; InvocationTargetException wraps anything the
					// platform method itself throws.
					result = (String) getSubscriberIdGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public int getSimState(int slotId) {
		// -1 is the failure value, the same one getNetworkType uses; it is returned whenever any
		// lookup or invocation exception is caught.
		int result = -1;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getSimStateGemini = clazz.getDeclaredMethod(
						"getSimState", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini.invoke(clazz);
					// Method.invoke boxes a primitive int return, hence the cast to Integer and
					// the unboxing into result.
					result = (Integer) getSimStateGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public String getSimSerialNumber(int slotId) {
		// Same lookup-and-invoke steps as getSubscriberId, applied to getSimSerialNumber(int);
		// null on any caught failure.
		String result = null;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getSimSerialNumberGemini = clazz.getDeclaredMethod(
						"getSimSerialNumber", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					result = (String) getSimSerialNumberGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public String getNetworkOperator(int slotId) {
		// Same steps against getNetworkOperator(int); null on any caught failure.
		String result = null;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getNetworkOperatorGemini = clazz.getDeclaredMethod(
						"getNetworkOperator", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					result = (String) getNetworkOperatorGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public String getNetworkOperatorName(int slotId) {
		// Same steps against getNetworkOperatorName(int); null on any caught failure.
		String result = null;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getNetworkOperatorNameGemini = clazz.getDeclaredMethod(
						"getNetworkOperatorName", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					result = (String) getNetworkOperatorNameGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public int getNetworkType(int slotId) {
		// Same steps against getNetworkType(int), with -1 on failure and the boxed Integer unboxed
		// as in getSimState.
		int result = -1;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getNetworkTypeGemini = clazz.getDeclaredMethod(
						"getNetworkType", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					result = (Integer) getNetworkTypeGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public String getDeviceId(int slotId) {
		// Same steps against getDeviceId(int); null on any caught failure.
		String result = null;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getDeviceIdGemini = clazz.getDeclaredMethod(
						"getDeviceId", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					result = (String) getDeviceIdGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public void sendTextMessage(String destinationAddress,
			String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent,
			int slotId) {
		// Every caught failure is reported through sentIntent as a generic failure, so the caller
		// learns that the message was not handed to MSimSmsManager.
		try {
			Class<?> classType = Class.forName("android.telephony.MSimSmsManager");
			// Initialised to null so they are definitely assigned; the early returns in the lookup
			// catch blocks keep invoke from ever running on a null Method.
			Method getDefault = null;
			Method sendTextMessage = null;
			try {
				getDefault = classType.getDeclaredMethod("getDefault");
				// setAccessible lets invoke reach a non-public getDefault or sendTextMessage, a
				// step the getters skip.
				getDefault.setAccessible(true);
				sendTextMessage = classType.getDeclaredMethod("sendTextMessage",String.class, String.class, String.class, PendingIntent.class, PendingIntent.class , int.class);
				sendTextMessage.setAccessible(true);
			} catch (SecurityException e) { DualSimApis.notifySendFailure(sentIntent); return; }
			catch (NoSuchMethodException e) { DualSimApis.notifySendFailure(sentIntent); return; }
			try {
				Object obj = getDefault.invoke(classType);
				// Arguments pass through unchanged, so a null scAddress or deliveryIntent reaches
				// the platform method as null, and slotId is autoboxed for the int parameter.
				sendTextMessage.invoke(obj, destinationAddress, scAddress, text, sentIntent, deliveryIntent, slotId);
						 
			} catch (IllegalArgumentException e) { 
				DualSimApis.notifySendFailure(sentIntent);
			} catch (IllegalAccessException e) { 
				DualSimApis.notifySendFailure(sentIntent);
			} catch (InvocationTargetException e) { 
				// Exceptions thrown inside the platform sendTextMessage arrive wrapped here and
				// are reported the same way as lookup failures.
				DualSimApis.notifySendFailure(sentIntent);
			}

		} catch (ClassNotFoundException e) { DualSimApis.notifySendFailure(sentIntent); }
		
		
	}

	@Override
	public String getLine1Number(int slotId) {
		// Same steps against getLine1Number(int); null on any caught failure.
		String result = null;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getLine1NumberGemini = clazz.getDeclaredMethod(
						"getLine1Number", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					result = (String) getLine1NumberGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	/**
	 * Called by testDualSimApis only after all nine probes pass; the body does nothing, since
	 * every other method resolves its reflective members on each call.
	 */
	@Override
	public void prepareDualSimApis() {

	}
	
	@Override
	public boolean testPrerequist() {
		// True only when MSimTelephonyManager loads and declares a no-argument getDefault, which
		// every getter invokes before its per-slot method.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getDefault");
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean testSubscriberId() {
		// Each probe only checks that the method is declared with a single int parameter and never
		// invokes it, so a method that exists but fails when called still passes.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getSubscriberId", int.class);
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean testSimState() {
		// Checks getSimState(int), the method getSimState invokes.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getSimState", int.class);
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean testSimSerialNumber() {
		// Checks getSimSerialNumber(int), the method getSimSerialNumber invokes.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getSimSerialNumber", int.class);
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean testNetworkOperator() {
		// Checks getNetworkOperator(int), the method getNetworkOperator invokes.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getNetworkOperator", int.class);
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean tstNetworkOperatorName() {
		// testDualSimApis calls this sixth in its chain; it checks getNetworkOperatorName(int),
		// the method getNetworkOperatorName invokes.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getNetworkOperatorName", int.class);
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean testNetworkType() {
		// Checks getNetworkType(int), the method getNetworkType invokes.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getNetworkType", int.class);
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean testDeviceId() {
		// Checks getDeviceId(int), the method getDeviceId invokes.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getDeviceId", int.class);
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean testLine1Number() {
		// Checks getLine1Number(int), the last probe in the chain of testDualSimApis.
		boolean result = false;
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				clazz.getDeclaredMethod("getLine1Number", int.class);
				result = true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean testSendTextMessage() {
		
		// Checks MSimSmsManager, a different class from the one testPrerequist loads, for
		// getDefault and the six-argument sendTextMessage, mirroring the lookup stage of
		// sendTextMessage.
		boolean result = false;
		try {
			Class<?> classType = Class.forName("android.telephony.MSimSmsManager");
			try {
				// The Method objects are discarded, but setAccessible is still called, so a
				// SecurityException from it fails the probe just as it would make sendTextMessage
				// report failure.
				classType.getDeclaredMethod("getDefault").setAccessible(true);
				classType.getDeclaredMethod("sendTextMessage",String.class, String.class, String.class, PendingIntent.class, PendingIntent.class , int.class).setAccessible(true);
				result = true;
			} catch (SecurityException e) { }
			catch (NoSuchMethodException e) { }
		} catch (ClassNotFoundException e) { }
		return result;
	}

	@Override
	public int getFirstSlotSimId() {
		// Fixed ids returned to callers; the getters do not translate slotId, so whatever value a
		// caller passes goes to the platform method unchanged.
		return 1;
	}

	@Override
	public int getSecondSlotSimId() {
		return 2;
	}

	@Override
	public String getSimFieldName() {
		// Fixed string returned unchanged on every call; no other method in this class reads it.
		return "sub_id";
	}

	@Override
	public boolean needQuerySimIdSperately() {
		return true;
	}
	
	@Override
	public String getSimOperator(int slotId) {
		// The Method held in getSubscriberIdGemini here is getSimOperator(int); otherwise the
		// steps match getSubscriberId, with null on any caught failure.
		String result = null;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getSubscriberIdGemini = clazz.getDeclaredMethod(
						"getSimOperator", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					result = (String) getSubscriberIdGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}
	@Override
	public String getSimOperatorName(int slotId) {
		// The Method held in getSubscriberIdGemini here is getSimOperatorName(int); null on any
		// caught failure, as in the other String getters.
		String result = null;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> clazz = Class
					.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultGemini = clazz.getDeclaredMethod("getDefault");
				Method getSubscriberIdGemini = clazz.getDeclaredMethod(
						"getSimOperatorName", int.class);
				try {
					Object MSimTelephonyManager = getDefaultGemini
							.invoke(clazz);
					result = (String) getSubscriberIdGemini.invoke(
							MSimTelephonyManager, slotId);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}
}
