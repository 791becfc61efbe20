/*
 * Adapts the dual-SIM interface to handsets whose TelephonyManager and SmsManager declare extra
 * per-SIM methods, and reaches each of them through reflection so the class still loads where they
 * are absent. isAvailable must run first: it checks that all ten methods exist, and only then
 * fills the two per-slot keys from getDefMainPhoneType and getDefSubPhoneType. Each public query
 * maps slot 0 to the first key and any other slot to the second, then passes that key to the
 * matching hidden method. Reflection failures come back as null, -1 or a failed sent intent rather
 * than as exceptions.
 */
package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ExtSimProvider implements DualSimAdapter {
    /**
     * Keys passed as the int argument to the hidden methods, one for slot 0 and one for every
     * other slot. They stay -1 until isAvailable succeeds, and they also end up as -1 when a
     * phone-type read fails.
     */
    private int subId0;
    private int subId1;
    private Context context = null;

    /**
     * Calls the no-argument getDefMainPhoneType on the phone service and unboxes its Integer,
     * turning any caught reflection failure into -1. No setAccessible call is made, so a
     * non-public method raises IllegalAccessException and also gives -1.
     */
    private static int readMainPhoneType(Context context) {
        try {
            return ((Integer) TelephonyManager.class.getDeclaredMethod("getDefMainPhoneType", new Class[0]).invoke((TelephonyManager) context.getSystemService("phone"), new Object[0])).intValue();
        } catch (IllegalAccessException unused) {
            return -1;
        } catch (IllegalArgumentException unused2) {
            return -1;
        } catch (InvocationTargetException unused3) {
            return -1;
        } catch (NoSuchMethodException unused4) {
            return -1;
        } catch (SecurityException unused5) {
            return -1;
        }
    }

    /**
     * Same lookup as readMainPhoneType but for getDefSubPhoneType, whose result becomes the key
     * used for every slot other than 0.
     */
    private static int readSubPhoneType(Context context) {
        try {
            return ((Integer) TelephonyManager.class.getDeclaredMethod("getDefSubPhoneType", new Class[0]).invoke((TelephonyManager) context.getSystemService("phone"), new Object[0])).intValue();
        } catch (IllegalAccessException unused) {
            return -1;
        } catch (IllegalArgumentException unused2) {
            return -1;
        } catch (InvocationTargetException unused3) {
            return -1;
        } catch (NoSuchMethodException unused4) {
            return -1;
        } catch (SecurityException unused5) {
            return -1;
        }
    }

    /**
     * Keeps the context for later service lookups. Both keys start at -1, so any call made before
     * isAvailable passes -1 to the hidden methods.
     */
    public ExtSimProvider(Context context) {
        this.subId0 = -1;
        this.subId1 = -1;
        this.context = context;
        this.subId0 = -1;
        this.subId1 = -1;
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final boolean isAvailable() {
        // All ten probes must pass. The && chain stops at the first missing method, and in that
        // case the keys are left unchanged and false is returned.
        if (supportsPhoneTypes() && supportsSubscriberIdExt() && supportsIccState() && supportsIccSerialNumber() && supportsNetworkOperatorExt() && supportsNetworkOperatorNameExt() && supportsNetworkTypeExt() && supportsDeviceIdExt() && supportsLine1NumberExt() && supportsSendTextExt()) {
            // The keys are read only after every probe passes, so a true result always means both
            // fields were just rewritten, possibly to -1 if the read itself failed.
            this.subId0 = readMainPhoneType(this.context);
            this.subId1 = readSubPhoneType(this.context);
            return true;
        }
        return false;
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final String getSimOperator(int i) {
        // Returns what getSubscriberIdExt yields for the slot's key; for example, i = 1 uses
        // subId1. Null means the reflective call failed.
        return getSubscriberIdExt((TelephonyManager) this.context.getSystemService("phone"), i == 0 ? this.subId0 : this.subId1);
    }

    /**
     * Looks up getSubscriberIdExt(int) on every call and casts its result to String. Each caught
     * reflection failure returns null instead of propagating.
     */
    private static String getSubscriberIdExt(TelephonyManager telephonyManager, int i) {
        try {
            try {
                try {
                    return (String) TelephonyManager.class.getDeclaredMethod("getSubscriberIdExt", Integer.TYPE).invoke(telephonyManager, Integer.valueOf(i));
                } catch (IllegalAccessException unused) {
                    return null;
                }
            } catch (IllegalArgumentException unused2) {
                return null;
            } catch (InvocationTargetException unused3) {
                return null;
            }
        } catch (NoSuchMethodException unused4) {
            return null;
        } catch (SecurityException unused5) {
            return null;
        }
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final int getSimState2(int i) {
        // Returns the raw int that the hidden getIccState gives for the slot's key, or -1 when
        // reflection fails.
        return getIccState((TelephonyManager) this.context.getSystemService("phone"), i == 0 ? this.subId0 : this.subId1);
    }

    /**
     * Reflective call to getIccState(int). The boxed Integer result is unboxed, and every caught
     * reflection failure maps to -1.
     */
    private static int getIccState(TelephonyManager telephonyManager, int i) {
        try {
            try {
                try {
                    try {
                        return ((Integer) TelephonyManager.class.getDeclaredMethod("getIccState", Integer.TYPE).invoke(telephonyManager, Integer.valueOf(i))).intValue();
                    } catch (InvocationTargetException unused) {
                        return -1;
                    }
                } catch (IllegalAccessException unused2) {
                    return -1;
                }
            } catch (NoSuchMethodException unused3) {
                return -1;
            }
        } catch (SecurityException unused4) {
            return -1;
        } catch (IllegalArgumentException unused5) {
            return -1;
        }
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final void sendTextMessage2(String str, String str2, String str3, PendingIntent pendingIntent, PendingIntent pendingIntent2, int i) {
        // Uses the default SmsManager, and the slot index picks the key: i = 0 sends with subId0,
        // and any other i, such as 1 or 2, sends with subId1.
        sendTextMessageExt(SmsManager.getDefault(), str, str2, str3, pendingIntent, pendingIntent2, i == 0 ? this.subId0 : this.subId1);
    }

    /**
     * Finds sendTextMessageExt with the same parameter list that supportsSendTextExt probes, makes
     * it accessible, and invokes it on the given manager with the chosen key as the last argument.
     */
    private static void sendTextMessageExt(SmsManager smsManager, String str, String str2, String str3, PendingIntent pendingIntent, PendingIntent pendingIntent2, int i) {
        Method method = null;
        try {
            method = SmsManager.class.getDeclaredMethod("sendTextMessageExt", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, Bundle.class, Integer.TYPE);
            // Needed because getDeclaredMethod also returns non-public methods, and invoking one
            // of those without this raises IllegalAccessException.
            method.setAccessible(true);
        } catch (SecurityException unused) {
        } catch (NoSuchMethodException unused2) {
        }
        try {
            // The Bundle argument is left null
            method.invoke(smsManager, str, str2, str3, pendingIntent, pendingIntent2, null, Integer.valueOf(i));
        } catch (IllegalArgumentException e) {
            // Only an argument mismatch is logged; access and invocation failures are reported
            // through the sent intent.
            e.printStackTrace();
        } catch (IllegalAccessException unused3) {
            reportSendFailure(pendingIntent);
        } catch (InvocationTargetException unused4) {
            reportSendFailure(pendingIntent);
        }
    }

    /**
     * Fires the sent PendingIntent with RESULT_ERROR_GENERIC_FAILURE, so the requester sees the
     * failure as an ordinary send result. A null intent is skipped, and a cancelled one is
     * ignored.
     */
    private static void reportSendFailure(PendingIntent sentIntent) {
        if (sentIntent == null) {
            return;
        }
        try {
            sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        } catch (PendingIntent.CanceledException unused) {
        }
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final String getDeviceId(int i) {
        // Returns the ICC serial number that the hidden getIccSerialNumber reports for the slot's
        // key, not a value from getDeviceIdExt.
        return getIccSerialNumber((TelephonyManager) this.context.getSystemService("phone"), i == 0 ? this.subId0 : this.subId1);
    }

    /**
     * Same reflective pattern as getSubscriberIdExt: the result is cast to String, and null is
     * returned on any caught reflection failure.
     */
    private static String getIccSerialNumber(TelephonyManager telephonyManager, int i) {
        try {
            try {
                try {
                    try {
                        return (String) TelephonyManager.class.getDeclaredMethod("getIccSerialNumber", Integer.TYPE).invoke(telephonyManager, Integer.valueOf(i));
                    } catch (InvocationTargetException unused) {
                        return null;
                    }
                } catch (IllegalAccessException unused2) {
                    return null;
                }
            } catch (IllegalArgumentException unused3) {
                return null;
            }
        } catch (NoSuchMethodException unused4) {
            return null;
        } catch (SecurityException unused5) {
            return null;
        }
    }

    /**
     * Both phone-type methods must be declared for the keys to be readable. getDeclaredMethod sees
     * only methods declared on TelephonyManager itself, not inherited ones.
     */
    private static boolean supportsPhoneTypes() {
        try {
            TelephonyManager.class.getDeclaredMethod("getDefMainPhoneType", new Class[0]);
            TelephonyManager.class.getDeclaredMethod("getDefSubPhoneType", new Class[0]);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    /**
     * Each probe like this one only checks that the named method taking one int is declared, and
     * it treats a SecurityException the same as absence.
     */
    private static boolean supportsSubscriberIdExt() {
        try {
            TelephonyManager.class.getDeclaredMethod("getSubscriberIdExt", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsIccState() {
        try {
            TelephonyManager.class.getDeclaredMethod("getIccState", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsIccSerialNumber() {
        try {
            TelephonyManager.class.getDeclaredMethod("getIccSerialNumber", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    /**
     * The network operator, name, type, device id and line-number methods are checked only for
     * presence, with the same single int parameter as the other per-SIM methods.
     */
    private static boolean supportsNetworkOperatorExt() {
        try {
            TelephonyManager.class.getDeclaredMethod("getNetworkOperatorExt", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsNetworkOperatorNameExt() {
        try {
            TelephonyManager.class.getDeclaredMethod("getNetworkOperatorNameExt", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsNetworkTypeExt() {
        try {
            TelephonyManager.class.getDeclaredMethod("getNetworkTypeExt", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsDeviceIdExt() {
        try {
            TelephonyManager.class.getDeclaredMethod("getDeviceIdExt", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsLine1NumberExt() {
        try {
            TelephonyManager.class.getDeclaredMethod("getLine1NumberExt", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsSendTextExt() {
        try {
            // Must match the exact parameter list used in sendTextMessageExt, including the Bundle
            // and the trailing int, so that the probe and the later lookup agree.
            SmsManager.class.getDeclaredMethod("sendTextMessageExt", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, Bundle.class, Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }
}
