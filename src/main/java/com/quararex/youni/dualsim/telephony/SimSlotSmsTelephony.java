/*
 * Gets per-slot TelephonyManager and SmsManager instances by reflectively calling their static
 * getDefault(int) with the subscription index. The getters read the subscriber ID, SIM state or
 * serial number from that instance and fall back to null or -1 when a reflection step fails.
 * Sending rethrows invocation failures as unchecked exceptions, but quietly does nothing when the
 * class or factory method is missing. isAvailable probes the same two factory methods the other
 * calls depend on.
 */
package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Slot-aware TelephonyManager.getDefault(int) and SmsManager.getDefault(int)
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class SimSlotSmsTelephony implements DualSimAdapter {

	// Read only by getDeviceId, for a lookup whose result is discarded.
	private Context context;

	public SimSlotSmsTelephony(Context context) {
		this.context = context;
	}

	// Reads the subscriber ID from the per-slot TelephonyManager obtained by reflection; null when
	// unavailable.
	@Override
	public final String getSimOperator(int subscription) {
		String operator = null;
		try {
			Class clsTelephonyManager = Class.forName("android.telephony.TelephonyManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault", int.class);
				// setAccessible allows a non-public getDefault(int) to be invoked; a
				// SecurityException it raises is caught below together with NoSuchMethodException.
				getDefaultMethod.setAccessible(true);
				try {
					// getDefault(int) is static, so the Class receiver is ignored; the
					// subscription passes through unchanged as the slot index, e.g. 0 or 1.
					Object mTelephonyManager = getDefaultMethod.invoke(clsTelephonyManager, subscription);
					// Only the three reflection exceptions are caught, so anything thrown by the
					// cast or by getSubscriberId propagates to the caller.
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

	// Returns -1 when the per-slot manager cannot be obtained or called.
	@Override
	public final int getSimState2(int subscription) {
		// Stays -1 unless the reflective call succeeds, which keeps failures apart from real SIM
		// states.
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

	// Returns the slot's SIM serial number, not a device ID.
	@Override
	public final String getDeviceId(int subscription) {
		String identifier = null;
		// The returned service is discarded.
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

	// Unlike SimSlotTelephony, picks the SIM by getting a per-slot SmsManager via getDefault(int),
	// then uses the public five-argument send.
	@Override
	public final void sendTextMessage2(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int subscription) {
		// If SmsManager or getDefault(int) cannot be found, the method returns without sending and
		// without firing sentIntent.
		try {
			Class clsTelephonyManager = Class.forName("android.telephony.SmsManager");
			try {
				Method getDefaultMethod = clsTelephonyManager.getDeclaredMethod("getDefault", int.class);
				getDefaultMethod.setAccessible(true);
				try {
					// The manager returned here is bound to the requested slot, so the public
					// five-argument send needs no subscription argument.
					final SmsManager smsManager = (SmsManager) getDefaultMethod.invoke(clsTelephonyManager, subscription);
					// Exceptions thrown by sendTextMessage itself, such as
					// IllegalArgumentException for an empty destination or text, are rethrown by
					// the first catch below.
					smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
				} catch (IllegalArgumentException e) {
					// Rethrown unchanged, so an argument mismatch in invoke and a rejection by
					// sendTextMessage both reach the caller.
					throw e;
				} catch (IllegalAccessException e) {
					// sendTextMessage2 declares no checked exceptions, so the reflection exception
					// is wrapped.
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					// The wrapper keeps the InvocationTargetException, whose cause holds the
					// exception that getDefault(int) threw.
					throw new RuntimeException(e);
				}

			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}

		} catch (ClassNotFoundException e) {
		}
	}

	private static boolean hasTelephonyMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.TelephonyManager");
			try {
				// Calling setAccessible here as well means a SecurityException marks the adapter
				// unavailable, matching what the getters would hit.
				clsTelephonyManager.getDeclaredMethod("getDefault", int.class).setAccessible(true);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}

		} catch (ClassNotFoundException e) {
		}
		return false;
	}

	private static boolean hasSmsDefaultMethod() {
		try {
			Class<?> clsTelephonyManager = Class.forName("android.telephony.SmsManager");
			try {
				// Mirrors the lookup in sendTextMessage2, so a true result means that lookup will
				// resolve.
				clsTelephonyManager.getDeclaredMethod("getDefault", int.class).setAccessible(true);
				return true;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}

		} catch (ClassNotFoundException e) {
		}
		return false;
	}

	// Needs per-slot factories on both TelephonyManager and SmsManager.
	@Override
	public final boolean isAvailable() {
		// && skips the SmsManager probe when the TelephonyManager factory is missing.
		return hasTelephonyMethod() && hasSmsDefaultMethod();
	}
}
