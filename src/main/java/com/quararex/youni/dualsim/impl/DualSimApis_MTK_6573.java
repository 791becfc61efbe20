/*
 * Implements DualSimApis by reaching per-SIM telephony calls through reflection. Each getter looks
 * up a method that takes an int SIM id on TelephonyManager and invokes it on the context's
 * telephony service, while text sending loads a class by name and calls a method on it. Reflection
 * failures are swallowed, so getters return null or -1 and sending reports failure through
 * sentIntent. testDualSimApis runs the existence checks and, only if every one passes, calls
 * prepareDualSimApis to fill the two slot ids. Until then, getFirstSlotSimId and
 * getSecondSlotSimId return -1.
 */
package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class DualSimApis_MTK_6573 implements DualSimApis {
	/**
	 * Used by every getter to fetch the telephony service and by prepareDualSimApis to list SIM
	 * records.
	 */
	private Context context;
	
	/**
	 * -1 means no SIM has been seen in slot 0; only prepareDualSimApis assigns it.
	 */
	private int mFirstSlotSimId = -1;
	/**
	 * Same rule as mFirstSlotSimId, for slot 1.
	 */
	private int mSecondSlotSimId = -1;
	
	public DualSimApis_MTK_6573(Context context) {
		this.context = context;
	}

	@Override
	public String getSubscriberId(int simId) {
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getSubscriberIdGemini = null;
		try {
			// The Method is looked up again on every call and never cached. getDeclaredMethod
			// finds it only if TelephonyManager itself declares it. setAccessible is not called,
			// so a non-public method fails at invoke with IllegalAccessException and the getter
			// falls through to null.
			method_getSubscriberIdGemini = TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini",
					new Class[] {int.class });
				try {
					// An exception thrown inside the reflected method arrives as
					// InvocationTargetException and is swallowed too, so null can mean a failed
					// lookup, a failed call or a real null result.
					return (String) method_getSubscriberIdGemini.invoke(iTelephonyManager, simId);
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
	public int getSimState(int simId) {
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getSimStateGemini = null;
		try {
			method_getSimStateGemini = TelephonyManager.class.getDeclaredMethod("getSimStateGemini",
					new Class[] {int.class });
				try {
					// The boxed Integer is unboxed on return; because failures return -1, a caller
					// cannot tell a failure from a genuine result of -1.
					return (Integer) method_getSimStateGemini.invoke(iTelephonyManager, simId);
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
	public String getNetworkOperator(int simId) {
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getNetworkOperatorGemini = null;
		try {
			// Same lookup-and-invoke pattern as getSubscriberId; any reflection failure gives
			// null.
			method_getNetworkOperatorGemini = TelephonyManager.class.getDeclaredMethod("getNetworkOperatorGemini",
					new Class[] {int.class });
				try {
					return (String) method_getNetworkOperatorGemini.invoke(iTelephonyManager, simId);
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
	public String getNetworkOperatorName(int simId) {
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getNetworkOperatorNameGemini = null;
		try {
			// Same pattern again, with null for every failure path.
			method_getNetworkOperatorNameGemini = TelephonyManager.class.getDeclaredMethod("getNetworkOperatorNameGemini",
					new Class[] {int.class });
				try {
					return (String) method_getNetworkOperatorNameGemini.invoke(iTelephonyManager, simId);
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
	public void sendTextMessage(String destinationAddress, String scAddress,
			String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent, int simId) {
		try {
			Class<?> ownerClass = null;
			// A missing class makes this method return with no message sent; the failure is
			// reported through sentIntent.
			ownerClass = Class.forName("android.telephony.gemini.GeminiSmsManager");
			Method method_sendTextMessageGemini = null;
			try {
				// The six parameter types must match the invoke arguments below in order, or
				// invoke throws IllegalArgumentException and the message is not sent.
				method_sendTextMessageGemini = ownerClass.getDeclaredMethod("sendTextMessageGemini", new Class[] {String.class, String.class, String.class, int.class, PendingIntent.class, PendingIntent.class});
				// Lets invoke reach the method even if it is not public; setAccessible can itself
				// throw SecurityException, which the catch below turns into a reported failure.
				method_sendTextMessageGemini.setAccessible(true);
			} catch (SecurityException e) {
				DualSimApis.notifySendFailure(sentIntent);
				return;
			} catch (NoSuchMethodException e) {
				DualSimApis.notifySendFailure(sentIntent);
				return;
			}
			// If the lookup above failed, the failure has been reported through sentIntent and
			// nothing is invoked.
			try {
				// simId goes fourth, between text and sentIntent, matching the int position in the
				// looked-up signature.
				method_sendTextMessageGemini.invoke(ownerClass, destinationAddress, scAddress, text, simId, sentIntent, deliveryIntent);
			} catch (IllegalArgumentException e) {
				// Every invocation failure is reported through sentIntent, so the caller learns of
				// failure the same way whether lookup, access or the call itself failed.
				DualSimApis.notifySendFailure(sentIntent);
			} catch (IllegalAccessException e) {
				DualSimApis.notifySendFailure(sentIntent);
			} catch (InvocationTargetException e) {
				DualSimApis.notifySendFailure(sentIntent);
			}
		} catch (ClassNotFoundException e) {
			// Reached when Class.forName cannot load the class; nothing has been sent at this
			// point.
			DualSimApis.notifySendFailure(sentIntent);
		}
	}

	@Override
	public String getSimSerialNumber(int simId) {
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getSimSerialNumberGemini = null;
		try {
			// Same pattern as the other string getters; null on failure.
			method_getSimSerialNumberGemini = TelephonyManager.class.getDeclaredMethod("getSimSerialNumberGemini",
					new Class[] {int.class });
				try {
					return (String) method_getSimSerialNumberGemini.invoke(iTelephonyManager, simId);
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
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getNetworkTypeGemini = null;
		try {
			// Returns -1 on failure, as getSimState does.
			method_getNetworkTypeGemini = TelephonyManager.class.getDeclaredMethod("getNetworkTypeGemini",
					new Class[] {int.class });
				try {
					return (Integer) method_getNetworkTypeGemini.invoke(iTelephonyManager, simId);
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
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getDeviceIdGemini = null;
		try {
			// Same lookup-and-invoke pattern; null on failure.
			method_getDeviceIdGemini = TelephonyManager.class.getDeclaredMethod("getDeviceIdGemini",
					new Class[] {int.class });
				try {
					return (String) method_getDeviceIdGemini.invoke(iTelephonyManager, simId);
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
	public String getLine1Number(int simId) {
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getLine1NumberGemini = null;
		try {
			// Same lookup-and-invoke pattern; null on failure.
			method_getLine1NumberGemini = TelephonyManager.class.getDeclaredMethod("getLine1NumberGemini",
					new Class[] {int.class });
				try {
					return (String) method_getLine1NumberGemini.invoke(iTelephonyManager, simId);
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
		// No prerequisite is checked, so testDualSimApis always goes on to the individual checks.
		return true;
	}

	@Override
	public boolean testSubscriberId() {
		boolean result = true;
		try {
			// This only checks that the method is declared and never calls it, so a method that
			// exists but throws or is inaccessible still passes.
			TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", new Class[] {int.class });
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
			// Declaration check only, as in testSubscriberId.
			TelephonyManager.class.getDeclaredMethod("getSimStateGemini", new Class[] {int.class });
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
			// Declaration check only.
			TelephonyManager.class.getDeclaredMethod("getSimSerialNumberGemini", new Class[] {int.class });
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
			// Declaration check only.
			TelephonyManager.class.getDeclaredMethod("getNetworkOperatorGemini", new Class[] {int.class });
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
			// Declaration check only, for the operator-name getter.
			TelephonyManager.class.getDeclaredMethod("getNetworkOperatorNameGemini", new Class[] {int.class });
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
			// Declaration check only.
			TelephonyManager.class.getDeclaredMethod("getNetworkTypeGemini", new Class[] {int.class });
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
			// Declaration check only.
			TelephonyManager.class.getDeclaredMethod("getDeviceIdGemini", new Class[] {int.class });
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
			// Declaration check only.
			TelephonyManager.class.getDeclaredMethod("getLine1NumberGemini", new Class[] {int.class });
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
			Class<?> ownerClass = null;
			ownerClass = Class.forName("android.telephony.gemini.GeminiSmsManager");
			try {
				// Uses the same six parameter types as sendTextMessage; if the two lists differ,
				// this check can pass while every send fails.
				ownerClass.getDeclaredMethod("sendTextMessageGemini", new Class[] {String.class, String.class, String.class, int.class, PendingIntent.class, PendingIntent.class});
			} catch (SecurityException e) {
				return false;
			} catch (NoSuchMethodException e) {
				return false;
			}
			return true;
		} catch (ClassNotFoundException e) {
		}

		// Reached only when the class could not be loaded.
		return false;
	}

	@Override
	public boolean testDualSimApis() {
		// Each of the nine checks adds one to count, and any failure returns false at once, so
		// reaching the end with all passing gives count exactly 9.
		int count = 0;

		if (testPrerequist()) {
			if (testSubscriberId()) {
				count++;
			} else {
				return false;
			}

			if (testSimState()) {
				count++;
			} else {
				return false;
			}

			if (testSimSerialNumber()) {
				count++;
			} else {
				return false;
			}

			if (testNetworkOperator()) {
				count++;
			} else {
				return false;
			}

			if (tstNetworkOperatorName()) {
				count++;
			} else {
				return false;
			}

			if (testNetworkType()) {
				count++;
			} else {
				return false;
			}

			if (testDeviceId()) {
				count++;
			} else {
				return false;
			}

			if (testLine1Number()) {
				count++;
			} else {
				return false;
			}

			if (testSendTextMessage()) {
				count++;
			} else {
				return false;
			}
		} else {
			return false;
		}

		// getSimOperatorGemini and getSimOperatorNameGemini are not among the checks, so those
		// getters may still return null after this returns true.
		if (count >= 9) {
			// The slot ids are filled before true is returned, so a caller that sees true can read
			// them straight away.
			prepareDualSimApis();
			return true;
		}

		return false;
	}
	
	@Override
	public void prepareDualSimApis() {
		// The fields are not reset first, so an id found on an earlier call stays if no record
		// reports that slot now.
		List<SimInfo> mAllSims = SimInfo.getAllSIMList(context);
		for (SimInfo sim : mAllSims) {
			// Records with slot -1 are skipped; slots other than 0 and 1 also match no branch and
			// are ignored.
			if (sim.mSlot == -1) {
				continue;
			}
			else if (sim.mSlot == 0) {
				// If two records report slot 0, the later one in the list wins.
				mFirstSlotSimId = (int) sim.mSimId;
			}
			else if (sim.mSlot == 1) {
				mSecondSlotSimId = (int) sim.mSimId;
			}
		}
	}

	@Override
	public String getSimFieldName() {
		// A fixed string that does not depend on which SIMs are present.
		return "sim_id";
	}
	
	@Override
	public int getFirstSlotSimId() {
		// Returns -1 until prepareDualSimApis has seen a record in slot 0.
		return mFirstSlotSimId;
	}
	
	@Override
	public int getSecondSlotSimId() {
		// Returns -1 until prepareDualSimApis has seen a record in slot 1.
		return mSecondSlotSimId;
	}

	@Override
	public boolean needQuerySimIdSperately() {
		// A constant that is the same for every device this class runs on.
		return false;
	}

	@Override
	public String getSimOperator(int simId) {
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getSimOperatorGemini = null;
		try {
			// Not covered by testDualSimApis; returns null on any reflection failure.
			method_getSimOperatorGemini = TelephonyManager.class.getDeclaredMethod("getSimOperatorGemini",
					new Class[] {int.class });
				try {
					return (String) method_getSimOperatorGemini.invoke(iTelephonyManager, simId);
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
		TelephonyManager iTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Method method_getSimOperatorNameGemini = null;
		try {
			// Also untested by testDualSimApis; returns null on any reflection failure.
			method_getSimOperatorNameGemini = TelephonyManager.class.getDeclaredMethod("getSimOperatorNameGemini",
					new Class[] {int.class });
				try {
					return (String) method_getSimOperatorNameGemini.invoke(iTelephonyManager, simId);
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
