/*
 * Implements DualSimApis by calling per-slot overloads of TelephonyManager and SmsManager methods
 * that take an extra int SIM id, found at run time through reflection. Each getter looks up its
 * overload on every call, invokes it on a TelephonyManager taken from the stored Context, and
 * turns any reflection failure into null for strings or -1 for ints. The test methods only check
 * that each overload is declared. testDualSimApis chains those checks so a caller can confirm that
 * they all pass before using the getters or sendTextMessage. getFirstSlotSimId and
 * getSecondSlotSimId report 0 and 1 as the ids for the two slots.
 */
package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DualSimApis_QUALCOMM_QRD implements DualSimApis {

	/**
	 * Used only to fetch TELEPHONY_SERVICE; no other state is kept, so every call works
	 * independently of earlier ones.
	 */
	private Context context;
	
	public DualSimApis_QUALCOMM_QRD(Context context) {
		this.context = context;
	}

	@Override
	public String getSubscriberId(int simId) {
		
		// A fresh TelephonyManager is fetched on every call rather than cached in a field.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			// getDeclaredMethod matches only an overload declared directly on TelephonyManager
			// with exactly one primitive int parameter; if none exists, NoSuchMethodException is
			// thrown and the method falls through to return null.
			Method method = TelephonyManager.class.getDeclaredMethod("getSubscriberId", new Class[] {Integer.TYPE});
			try {
				// invoke boxes simId into an Integer; an exception thrown inside the platform
				// method arrives as InvocationTargetException and is swallowed like the other
				// reflection errors.
				String subscriberId = (String) method.invoke(tm, simId);
				return subscriberId;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	
		// null covers every failure path, so a caller cannot tell a missing overload from a failed
		// platform call or from a platform method that itself returned null.
		return null;
	}

	@Override
	public int getSimState(int simId) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			Method method = TelephonyManager.class.getDeclaredMethod("getSimState", new Class[] {Integer.TYPE});
			try {
				// invoke hands back the int result boxed as an Integer, which is cast and unboxed
				// here.
				int simState = (Integer) method.invoke(tm, simId);
				return simState;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	
		// -1 signals that the per-slot call could not be made, so callers should check for it
		// before interpreting the value as a SIM state.
		return -1;
	
	}

	@Override
	public String getNetworkOperator(int simId) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			Method method = TelephonyManager.class.getDeclaredMethod("getNetworkOperator", new Class[] {Integer.TYPE});
			try {
				String networkOperator = (String) method.invoke(telephonyManager, simId);
				return networkOperator;
			} catch (IllegalArgumentException e1) {
			} catch (IllegalAccessException e1) {
			} catch (InvocationTargetException e1) {
			}
		} catch (SecurityException e2) {
		} catch (NoSuchMethodException e2) {
		}
	
		return null;
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			Method method = TelephonyManager.class.getDeclaredMethod("getNetworkOperatorName", new Class[] {Integer.TYPE});
			try {
				String networkOperatorName = (String) method.invoke(telephonyManager, simId);
				return networkOperatorName;
			} catch (IllegalArgumentException e1) {
			} catch (IllegalAccessException e1) {
			} catch (InvocationTargetException e1) {
			}
		} catch (SecurityException e2) {
		} catch (NoSuchMethodException e2) {
		}
	
		return null;
	
	}

	@Override
	public void sendTextMessage(String destinationAddress,
			String scAddressprivate, String text,
			PendingIntent sendPendingIntent, PendingIntent deliverPendingIntent,
			int simId) {
		
		// SmsManager.getDefault() is used for both slots; the slot is chosen only by the trailing
		// int argument passed to the reflected overload.
		SmsManager smsManager = SmsManager.getDefault();

		Method method = null;
		try {
			// The parameter list must match exactly, including Integer.TYPE for the primitive slot
			// id; passing Integer.class instead would not find an int overload.
			method = SmsManager.class.getDeclaredMethod("sendTextMessage", new Class[] {String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class, Integer.TYPE
			});
			// setAccessible(true) lets invoke proceed even when the overload is not public.
			method.setAccessible(true);
		} catch (SecurityException e) {
			// A lookup failure reaches the caller through sendPendingIntent rather than as an
			// exception, and nothing is sent.
			DualSimApis.notifySendFailure(sendPendingIntent);
			return;
		} catch (NoSuchMethodException e) {
			DualSimApis.notifySendFailure(sendPendingIntent);
			return;
		}

		// Any failure inside the platform call is reported through sendPendingIntent as a generic
		// failure, so the caller learns that the message was not handed to SmsManager.
		try {
			method.invoke(smsManager, destinationAddress, scAddressprivate, text,
					sendPendingIntent, deliverPendingIntent, simId);
		} catch (IllegalArgumentException e) {
			DualSimApis.notifySendFailure(sendPendingIntent);
		} catch (IllegalAccessException e) {
			DualSimApis.notifySendFailure(sendPendingIntent);
		} catch (InvocationTargetException e) {
			DualSimApis.notifySendFailure(sendPendingIntent);
		}

	}

	@Override
	public String getSimSerialNumber(int simId) {
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			Method method = TelephonyManager.class.getDeclaredMethod("getSimSerialNumber", new Class[] {Integer.TYPE});
			try {
				String simSerialNumber = (String) method.invoke(tm, simId);
				return simSerialNumber;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	
		return null;
	
	}

	@Override
	public int getNetworkType(int simId) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			// Same lookup-and-invoke pattern as getSimState, with -1 returned on any failure.
			Method method = TelephonyManager.class.getDeclaredMethod("getNetworkType", new Class[] {Integer.TYPE});
			try {
				int networkType = (Integer) method.invoke(tm, simId);
				return networkType;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	
		return -1;
	
	}

	@Override
	public String getDeviceId(int simId) {
		
TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			Method method = TelephonyManager.class.getDeclaredMethod("getDeviceId", new Class[] {Integer.TYPE});
			try {
				String deviceId = (String) method.invoke(telephonyManager, simId);
				return deviceId;
			} catch (IllegalArgumentException e1) {
			} catch (IllegalAccessException e1) {
			} catch (InvocationTargetException e1) {
			}
		} catch (SecurityException e2) {
		} catch (NoSuchMethodException e2) {
		}
	
		return null;
	
	}

	@Override
	public String getLine1Number(int simId) {
		
TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			Method method = TelephonyManager.class.getDeclaredMethod("getLine1Number", new Class[] {Integer.TYPE});
			try {
				String line1Number = (String) method.invoke(tm, simId);
				return line1Number;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	
		return null;
	
	}

	@Override
	public boolean testPrerequist() {
		// No prerequisite is checked here, so testDualSimApis always goes on to the per-method
		// checks.
		return true;
	}

	@Override
	public boolean testSubscriberId() {

		boolean result = true;
		try {
			// Only the presence of the declaration is checked; the method is not invoked, so a
			// true result does not guarantee that a later call to getSubscriberId succeeds.
			TelephonyManager.class.getDeclaredMethod("getSubscriberId", new Class[] {Integer.TYPE});
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchMethodException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean testSimState() {

		boolean result = true;
		try {
			TelephonyManager.class.getDeclaredMethod("getSimState", new Class[] {Integer.TYPE});
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchMethodException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean testSimSerialNumber() {

		boolean result = true;
		try {
			TelephonyManager.class.getDeclaredMethod("getSimSerialNumber", new Class[] {Integer.TYPE});
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchMethodException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean testNetworkOperator() {
		
		boolean result = true;
		try {
			TelephonyManager.class.getDeclaredMethod("getNetworkOperator", new Class[] {Integer.TYPE});
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchMethodException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean tstNetworkOperatorName() {
		
		boolean result = true;
		try {
			TelephonyManager.class.getDeclaredMethod("getNetworkOperatorName", new Class[] {Integer.TYPE});
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchMethodException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean testNetworkType() {

		boolean result = true;
		try {
			TelephonyManager.class.getDeclaredMethod("getNetworkType", new Class[] {Integer.TYPE});
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchMethodException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean testDeviceId() {

		boolean result = true;
		try {
			TelephonyManager.class.getDeclaredMethod("getDeviceId", new Class[] {Integer.TYPE});
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchMethodException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean testLine1Number() {

		boolean result = true;
		try {
			TelephonyManager.class.getDeclaredMethod("getLine1Number", new Class[] {Integer.TYPE});
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchMethodException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean testSendTextMessage() {
		
		try {
			// Uses the same six-parameter signature as sendTextMessage, so a true result means the
			// lookup in sendTextMessage will also find the overload.
			SmsManager.class.getDeclaredMethod("sendTextMessage", new Class[] {String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class, Integer.TYPE
			});
			return true;
		} catch (SecurityException e2) {
			// Unlike the other test methods, a lookup failure here is printed before false is
			// returned.
			e2.printStackTrace();
		} catch (NoSuchMethodException e2) {
			e2.printStackTrace();
		}
	
		return false;
	}

	@Override
	public boolean testDualSimApis() {
		
		boolean result = false;
		// every per-slot API has to be available before the dual-SIM APIs are used
		if (testPrerequist()) {
			// Each passing check adds one and gates the next, so the count reaches 9 only when all
			// nine checks pass. For example, if testNetworkOperator fails, the count stops at 3,
			// the remaining checks are skipped and false is returned.
			int result_number = 0;
			if (testSubscriberId()) {
				result_number++;
				if (testSimState()) {
					result_number++;
					if (testSimSerialNumber()) {
						result_number++;
						if (testNetworkOperator()) {
							result_number++;
							if (tstNetworkOperatorName()) {
								result_number++;
								if (testNetworkType()) {
									result_number++;
									if (testDeviceId()) {
										result_number++;
										if (testLine1Number()) {
											result_number++;
											if (testSendTextMessage()) {
												result_number++;
												if (result_number >= 9) {
													// prepareDualSimApis runs only after full success
													// and before true is returned.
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

	@Override
	public void prepareDualSimApis() {
		
	}

	@Override
	public String getSimFieldName() {
		// Fixed string handed to callers through the interface; nothing in this class reads it.
		return "sub_id";
	}

	@Override
	public int getFirstSlotSimId() {
		// These slot ids are passed unchanged as the int argument of the reflected overloads, so 0
		// selects the first slot and 1 the second.
		return 0;
	}

	@Override
	public int getSecondSlotSimId() {
		return 1;
	}

	@Override
	public boolean needQuerySimIdSperately() {
		
		return false;
	}

	@Override
	public String getSimOperator(int simId) {
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			// getSimOperator and getSimOperatorName have no matching test method here, so
			// testDualSimApis does not check them; a lookup failure still yields null.
			Method method = TelephonyManager.class.getDeclaredMethod("getSimOperator", new Class[] {Integer.TYPE});
			try {
				String simOperator = (String) method.invoke(tm, simId);
				return simOperator;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	
		return null;
	
	}

	@Override
	public String getSimOperatorName(int simId) {
				
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			Method method = TelephonyManager.class.getDeclaredMethod("getSimOperatorName", new Class[] {Integer.TYPE});
			try {
				String simOperatorName = (String) method.invoke(tm, simId);
				return simOperatorName;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	
		return null;
	}

}
