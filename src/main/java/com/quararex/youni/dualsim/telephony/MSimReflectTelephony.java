package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * MSim reflect sim card manager
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class MSimReflectTelephony implements DualSimAdapter {
	// Held only for the getSystemService lookups below, whose results are discarded; all real
	// calls go through the MSimTelephonyManager singleton.
	private Context context;

	public MSimReflectTelephony(Context context) {
		this.context = context;
	}

	// Despite the name, this returns the per-subscription subscriber ID, not an operator code;
	// null when the class, method or call is unavailable.
	@Override
	public final String getSimOperator(int subscription) {
		context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault");
				Method getSubscriberIdMethod = clsTelephonyManager.getDeclaredMethod("getSubscriberId", int.class);
				try {
					// getDefault is static, so the receiver passed to invoke is ignored; passing
					// the Class object is harmless.
					Object mTelephonyManager = getDefaultMethod.invoke(clsTelephonyManager);
					String operator = (String) getSubscriberIdMethod.invoke(mTelephonyManager, subscription);
					return operator;
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		// Every reflection failure falls through to here, so callers cannot tell a missing class
		// from a failed call.
		return null;
	}

	// Returns the SIM state for the given subscription, or -1 when reflection fails; -1 lies
	// outside the values getSimState returns, so callers can tell "unknown" from a real state.
	@Override
	public final int getSimState2(int subscription) {
		context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault");
				Method getSubscriberIdMethod = clsTelephonyManager.getDeclaredMethod("getSimState", int.class);
				try {
					Object mTelephonyManager = getDefaultMethod.invoke(clsTelephonyManager);
					// Unboxing a null result here would throw NullPointerException, which none of
					// the catches below handles.
					int simState = (Integer) getSubscriberIdMethod.invoke(mTelephonyManager, subscription);
					return simState;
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

	// Returns the SIM serial number for the subscription, not the handset device ID the name
	// suggests; null on any failure.
	@Override
	public final String getDeviceId(int subscription) {
		context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault");
				Method getSubscriberIdMethod = clsTelephonyManager.getDeclaredMethod("getSimSerialNumber", int.class);
				try {
					Object mTelephonyManager = getDefaultMethod.invoke(clsTelephonyManager);
					String identifier = (String) getSubscriberIdMethod.invoke(mTelephonyManager, subscription);
					return identifier;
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

	// Sends through MSimSmsManager.sendTextMessage with a trailing subscription index; an access or
	// invocation failure is reported through the sent intent, any other failure is swallowed.
	@Override
	public final void sendTextMessage2(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int subscription) {
		try {
			Class clsSMSManager = Class.forName("android.telephony.MSimSmsManager");
			Method getDefaultMethod = null;
			Method sendTextMessage2 = null;
			try {
				getDefaultMethod = clsSMSManager.getDeclaredMethod("getDefault");
				getDefaultMethod.setAccessible(true);
				sendTextMessage2 = clsSMSManager.getDeclaredMethod("sendTextMessage", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
				sendTextMessage2.setAccessible(true);
			} catch (SecurityException e2) {
			} catch (NoSuchMethodException e2) {
			}
			// If either lookup above failed, its Method is still null and invoke throws
			// NullPointerException, which these catches do not handle.
			try {
				Object mSMSManager = getDefaultMethod.invoke(clsSMSManager);
				sendTextMessage2.invoke(mSMSManager, destinationAddress, scAddress, text, sentIntent, deliveryIntent, subscription);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
				reportSendFailure(sentIntent);
			} catch (InvocationTargetException e) {
				reportSendFailure(sentIntent);
			}
		} catch (ClassNotFoundException e) {
		}
	}

	private static void reportSendFailure(PendingIntent sentIntent) {
		if (sentIntent == null) {
			return;
		}
		try {
			sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		} catch (PendingIntent.CanceledException unused) {
		}
	}

	// The has* probes only check that a method with the exact signature exists; they never invoke
	// it.
	private static boolean hasDefaultMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getDefault");
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	private static boolean hasSubscriberIdMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getSubscriberId", int.class);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	private static boolean hasSimStateMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getSimState", int.class);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	private static boolean hasSimSerialNumberMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getSimSerialNumber", int.class);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	private static boolean hasNetworkOperatorMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getNetworkOperator", int.class);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	private static boolean hasNetworkOperatorNameMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getNetworkOperatorName", int.class);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	private static boolean hasNetworkTypeMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getNetworkType", int.class);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	private static boolean hasDeviceIdMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getDeviceId", int.class);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	private static boolean hasLine1NumberMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
			try {
				clsTelephonyManager.getDeclaredMethod("getLine1Number", int.class);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	// Both getDefault and the six-argument sendTextMessage must resolve, matching what
	// sendTextMessage2 looks up.
	private static boolean hasSendTextMethod() {
		try {
			Class<?> clsSMSManager = Class.forName("android.telephony.MSimSmsManager");
			try {
				clsSMSManager.getDeclaredMethod("getDefault").setAccessible(true);
				clsSMSManager.getDeclaredMethod("sendTextMessage", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class).setAccessible(true);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return false;
	}

	// True only when every MSim method this class or its callers might need is present; && stops
	// at the first missing one.
	@Override
	public final boolean isAvailable() {
		return (hasDefaultMethod() && hasSendTextMethod() && hasSubscriberIdMethod() && hasSimStateMethod() && hasSimSerialNumberMethod() && hasNetworkOperatorMethod() && hasNetworkOperatorNameMethod()
				&& hasNetworkTypeMethod() && hasDeviceIdMethod() && hasLine1NumberMethod());
	}
}
