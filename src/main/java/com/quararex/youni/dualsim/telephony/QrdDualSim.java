/*
 * Implements the dual-SIM adapter for phones whose TelephonyManager and SmsManager declare
 * overloads that take an extra int SIM index, reaching each overload by reflection on every call.
 * The three getters look up a TelephonyManager method with a trailing int parameter and invoke it
 * on the context's telephony service, turning any reflective failure into null or -1. Sending
 * looks up a six-argument SmsManager.sendTextMessage ending in the SIM index, and when invoke
 * throws it fires sentIntent with the generic failure code. isAvailable probes nine such
 * signatures and returns true only if every one is declared.
 */
package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class QrdDualSim implements DualSimAdapter {
    /**
     * Read only to fetch the telephony service; each getter asks for the TelephonyManager again
     * instead of caching it.
     */
    private Context context;

    public QrdDualSim(Context context) {
        this.context = context;
    }

    /*
     * Returns the subscriber id of the given SIM through the hidden
     * TelephonyManager#getSubscriberId(int).
     */
    @Override
    public final String getSimOperator(int simId) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // The context's TelephonyManager is the receiver, and the SIM is chosen only by the
            // int argument passed to this overload.
            Method method = TelephonyManager.class.getDeclaredMethod(
                    "getSubscriberId", int.class);
            String operator = null;
            try {
                // simId is passed through with no range check, so an index the platform rejects
                // arrives as InvocationTargetException and leaves operator null.
                operator = (String) method.invoke(tm, simId);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }

            return operator;
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        // Reached only when the int overload is not declared or the lookup is denied.
        return null;
    }

    /*
     * Returns the state of the given SIM, or -1 when it cannot be read.
     */
    @Override
    public final int getSimState2(int simId) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Method method = TelephonyManager.class.getDeclaredMethod(
                    "getSimState", int.class);
            // Callers must test for -1 before treating the value as a TelephonyManager SIM_STATE
            // constant, because the initial value survives whenever invoke throws.
            int state = -1;
            try {
                // The boxed Integer from invoke is unboxed by the cast.
                state = (Integer) method.invoke(tm, simId);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            return state;
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        return -1;
    }

    @Override
    public final void sendTextMessage2(String destinationAddress,
            String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent, int simId) {
        // The default SmsManager is the receiver; which SIM sends is decided only by the trailing
        // int argument.
        SmsManager sMgr = SmsManager.getDefault();
        Method method = null;
        try {
            method = SmsManager.class.getDeclaredMethod("sendTextMessage",
                    String.class, String.class, String.class, PendingIntent.class,
                    PendingIntent.class, int.class);
            // Allows the overload to be invoked even when it is not public.
            method.setAccessible(true);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        try {
            // Failures of the reflective send are reported to the caller through sentIntent as a
            // generic failure.
            method.invoke(sMgr, destinationAddress, scAddress, text,
                    sentIntent, deliveryIntent, simId);
        } catch (IllegalArgumentException e) {
            reportSendFailure(sentIntent);
        } catch (IllegalAccessException e) {
            reportSendFailure(sentIntent);
        } catch (InvocationTargetException e) {
            reportSendFailure(sentIntent);
        }
    }

    /**
     * Fires sentIntent with RESULT_ERROR_GENERIC_FAILURE so the sender's result receiver sees a
     * failed send; a null intent means no report was requested, and a cancelled intent is ignored.
     */
    private static void reportSendFailure(PendingIntent sentIntent) {
        if (sentIntent == null) {
            return;
        }
        try {
            sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        } catch (PendingIntent.CanceledException e) {
        }
    }

    /*
     * Returns the SIM serial number of the given SIM.
     */
    @Override
    public final String getDeviceId(int simId) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // The value comes from the int overload of getSimSerialNumber, so it is the serial of
            // the chosen SIM, not a handset identifier.
            Method method = TelephonyManager.class.getDeclaredMethod(
                    "getSimSerialNumber", int.class);
            String deviceId = null;
            try {
                deviceId = (String) method.invoke(tm, simId);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }

            return deviceId;
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        return null;
    }

    /**
     * Each supports probe checks only that a declaration with this exact parameter list exists and
     * never calls it, so a declared method that later throws still counts as supported.
     */
    private static boolean supportsSubscriberId() {
        try {
            TelephonyManager.class.getDeclaredMethod(
                    "getSubscriberId", int.class);
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    private static boolean supportsSimState() {
        try {
            TelephonyManager.class.getDeclaredMethod(
                    "getSimState", int.class);
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    private static boolean supportsSimSerialNumber() {
        try {
            TelephonyManager.class.getDeclaredMethod(
                    "getSimSerialNumber", int.class);
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    private static boolean supportsNetworkOperator() {
        try {
            TelephonyManager.class.getDeclaredMethod(
                    "getNetworkOperator", int.class);
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    private static boolean supportsNetworkOperatorName() {
        try {
            TelephonyManager.class.getDeclaredMethod(
                    "getNetworkOperatorName", int.class);
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    private static boolean supportsNetworkType() {
        try {
            TelephonyManager.class.getDeclaredMethod(
                    "getNetworkType", int.class);
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    private static boolean supportsDeviceId() {
        try {
            TelephonyManager.class.getDeclaredMethod(
                    "getDeviceId", int.class);
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    private static boolean supportsLine1Number() {
        try {
            TelephonyManager.class.getDeclaredMethod(
                    "getLine1Number", int.class);
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    /**
     * Same declaration probe for the six-argument sendTextMessage; unlike the others it prints the
     * stack trace before returning false.
     */
    private static boolean supportsSendText() {
        try {
            SmsManager.class.getDeclaredMethod("sendTextMessage",
                    String.class, String.class, String.class, PendingIntent.class,
                    PendingIntent.class, int.class);
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public final boolean isAvailable() {
        // All nine declarations are required, including the network and line-number overloads. The
        // && chain short-circuits: if getNetworkType(int) is missing, supportsDeviceId,
        // supportsLine1Number and supportsSendText are never evaluated and the result is false.
        return supportsSubscriberId() && supportsSimState()
                && supportsSimSerialNumber() && supportsNetworkOperator()
                && supportsNetworkOperatorName() && supportsNetworkType()
                && supportsDeviceId() && supportsLine1Number()
                && supportsSendText();
    }
}
