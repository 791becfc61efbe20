package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Slot-aware TelephonyManager.getDefault(int) and SmsManager.sendTextMessage(..., int)
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class SimSlotTelephony implements DualSimAdapter {

	// Used only by getDeviceId, and only for a lookup whose result is discarded.
	private Context context;

	public SimSlotTelephony(Context context) {
		this.context = context;
	}

	// Uses the hidden static TelephonyManager.getDefault(int) to get a per-slot instance, then
	// reads its subscriber ID; null on any reflection failure.
	@Override
	public final String getSimOperator(int subscription) {
		String operator = null;
		try {
			Class clsTelephonyManager = Class.forName("android.telephony.TelephonyManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault", int.class);
				getDefaultMethod.setAccessible(true);
				try {
					Object mTelephonyManager = getDefaultMethod.invoke(clsTelephonyManager, subscription);
					// The cast assumes getDefault(int) returns a TelephonyManager; otherwise
					// ClassCastException escapes uncaught.
					operator = ((TelephonyManager) mTelephonyManager).getSubscriberId();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}

			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}

		} catch (ClassNotFoundException e) {
		}

		return operator;
	}

	// Returns the slot's SIM state, or -1 if the per-slot manager cannot be obtained.
	@Override
	public final int getSimState2(int subscription) {
		int simState = -1;
		try {
			Class clsTelephonyManager = Class.forName("android.telephony.TelephonyManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault", int.class);
				getDefaultMethod.setAccessible(true);
				try {
					Object mTelephonyManager = getDefaultMethod.invoke(clsTelephonyManager, subscription);
					simState = ((TelephonyManager) mTelephonyManager).getSimState();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}

			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return simState;
	}

	// Returns the SIM serial number of the slot, despite the method name.
	@Override
	public final String getDeviceId(int subscription) {
		String identifier = null;
		context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class clsTelephonyManager = Class.forName("android.telephony.TelephonyManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault", int.class);
				getDefaultMethod.setAccessible(true);
				try {
					Object mTelephonyManager = getDefaultMethod.invoke(clsTelephonyManager, subscription);

					identifier = ((TelephonyManager) mTelephonyManager).getSimSerialNumber();
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}

			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		return identifier;
	}

	// Calls the hidden six-argument sendTextMessage on the default SmsManager, passing the
	// subscription as the last argument.
	@Override
	public final void sendTextMessage2(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int subscription) {
		SmsManager smsMgr = SmsManager.getDefault();
		Method sendTextMessageMethod = null;
		try {
			sendTextMessageMethod = SmsManager.class.getDeclaredMethod("sendTextMessage", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
			sendTextMessageMethod.setAccessible(true);
		} catch (SecurityException e2) {
		} catch (NoSuchMethodException e2) {
		}
		// A failed lookup leaves the method null, and invoke then throws NullPointerException
		// outside these catches.
		try {
			sendTextMessageMethod.invoke(smsMgr, destinationAddress, scAddress, text, sentIntent, deliveryIntent, subscription);
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new RuntimeException(cause);
		}
	}

	private static boolean hasTelephonyMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.TelephonyManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault", int.class);
				getDefaultMethod.setAccessible(true);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}

		} catch (ClassNotFoundException e) {
		}
		return false;
	}

	// Checks only that the hidden sendTextMessage overload exists on SmsManager.
	private static boolean hasSmsMethod() {
		SmsManager.getDefault();
		try {
			SmsManager.class.getDeclaredMethod("sendTextMessage", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
		} catch (SecurityException e2) {
			return false;
		} catch (NoSuchMethodException e2) {
			return false;
		}

		return true;
	}

	// Requires both the per-slot TelephonyManager factory and the hidden SMS overload.
	@Override
	public final boolean isAvailable() {
		return (hasTelephonyMethod() && hasSmsMethod());
	}
}
