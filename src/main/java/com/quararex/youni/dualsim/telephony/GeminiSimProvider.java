/*
 * Adapts the dual-SIM interface to handsets with per-SIM Gemini variants of TelephonyManager
 * methods and a separate GeminiSmsManager class, all reached through reflection so the class loads
 * on phones without them. isAvailable checks for nine of these methods and, when every one exists,
 * maps each SIM slot to the row id of the SimInfo record found in that slot. The queries and the
 * send pass the caller's slot index straight to the Gemini methods. Reflection failures come back
 * as null, -1 or a generic failure on the sent intent rather than as exceptions.
 */
package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public final class GeminiSimProvider implements DualSimAdapter {
    /**
     * Row ids of the SIMs in slots 0 and 1, filled by isAvailable. A slot with no SimInfo entry
     * keeps -1.
     */
    private int subId0;
    private int subId1;
    private Context context = null;

    /**
     * Keeps the context for service lookups and SimInfo loading. Both row ids start at -1.
     */
    public GeminiSimProvider(Context context) {
        this.subId0 = -1;
        this.subId1 = -1;
        this.context = context;
        this.subId0 = -1;
        this.subId1 = -1;
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final boolean isAvailable() {
        // The probes run in order and stop at the first missing method. In that case SimInfo is
        // never loaded and false is returned.
        if (supportsSubscriberId() && supportsSimState() && supportsSimSerialNumber() && supportsNetworkOperator() && supportsNetworkOperatorName() && supportsNetworkType() && supportsDeviceId() && supportsLine1Number() && supportsSendText()) {
            // Map each SIM slot to the row id of the SIM inserted in it
            Iterator<SimInfo> it = SimInfo.loadSimInfos(this.context).iterator();
            while (it.hasNext()) {
                SimInfo next = it.next();
                // Entries with slot -1, or with any slot other than 0 or 1, are skipped. If two
                // entries report the same slot, the later one in the list wins, and its long rowId
                // is narrowed to int.
                if (next.slot != -1) {
                    if (next.slot == 0) {
                        this.subId0 = (int) next.rowId;
                    } else if (next.slot == 1) {
                        this.subId1 = (int) next.rowId;
                    }
                }
            }
            // True is returned even when no SimInfo entry matched, so both ids may still be -1.
            return true;
        }
        return false;
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final String getSimOperator(int i) {
        // Passes i unchanged, so i = 1 calls getSubscriberIdGemini(1). Any caught reflection
        // failure yields null.
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        try {
            try {
                try {
                    return (String) TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", Integer.TYPE).invoke(telephonyManager, Integer.valueOf(i));
                } catch (InvocationTargetException unused) {
                    return null;
                }
            } catch (IllegalAccessException unused2) {
                return null;
            }
        } catch (IllegalArgumentException unused3) {
            return null;
        } catch (NoSuchMethodException unused4) {
            return null;
        } catch (SecurityException unused5) {
            return null;
        }
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final int getSimState2(int i) {
        // Calls getSimStateGemini(i) and unboxes the Integer. It returns -1 when the method is
        // missing or the call fails.
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        try {
            try {
                try {
                    return ((Integer) TelephonyManager.class.getDeclaredMethod("getSimStateGemini", Integer.TYPE).invoke(telephonyManager, Integer.valueOf(i))).intValue();
                } catch (InvocationTargetException unused) {
                    return -1;
                }
            } catch (IllegalAccessException unused2) {
                return -1;
            }
        } catch (IllegalArgumentException unused3) {
            return -1;
        } catch (NoSuchMethodException unused4) {
            return -1;
        } catch (SecurityException unused5) {
            return -1;
        }
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final void sendTextMessage2(String str, String str2, String str3, PendingIntent pendingIntent, PendingIntent pendingIntent2, int i) {
        try {
            // GeminiSmsManager is looked up by name at run time because it exists only on firmware
            // that ships it. Without that class, the send fails and the sent PendingIntent fires
            // with a generic failure code.
            Class<?> cls = Class.forName("android.telephony.gemini.GeminiSmsManager");
            Method method = null;
            try {
                // The slot index is the fourth parameter, between the message text and the two
                // PendingIntents, matching the parameter list that supportsSendText probes.
                method = cls.getDeclaredMethod("sendTextMessageGemini", String.class, String.class, String.class, Integer.TYPE, PendingIntent.class, PendingIntent.class);
                // setAccessible lets a non-public declared method be invoked without raising
                // IllegalAccessException.
                method.setAccessible(true);
            } catch (SecurityException unused) {
            } catch (NoSuchMethodException unused1) {
            }
            try {
                // Every failure here is reported through the sent PendingIntent with a generic
                // failure code.
                method.invoke(cls, str, str2, str3, Integer.valueOf(i), pendingIntent, pendingIntent2);
            } catch (IllegalArgumentException unused2) {
                reportSendFailure(pendingIntent);
            } catch (IllegalAccessException unused3) {
                reportSendFailure(pendingIntent);
            } catch (InvocationTargetException unused4) {
                reportSendFailure(pendingIntent);
            }
        } catch (ClassNotFoundException unused5) {
            reportSendFailure(pendingIntent);
        }
    }

    /**
     * Reports a failed send by firing the sent PendingIntent with RESULT_ERROR_GENERIC_FAILURE. A
     * null intent means no report was requested, and a cancelled intent is ignored.
     */
    private static void reportSendFailure(PendingIntent sentIntent) {
        if (sentIntent == null) {
            return;
        }
        try {
            sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    @Override // com.quararex.youni.dualsim.DualSimAdapter
    public final String getDeviceId(int i) {
        // Returns getSimSerialNumberGemini(i), the SIM serial number for that slot, not a result
        // of getDeviceIdGemini. Null is returned on any caught reflection failure.
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        try {
            try {
                try {
                    return (String) TelephonyManager.class.getDeclaredMethod("getSimSerialNumberGemini", Integer.TYPE).invoke(telephonyManager, Integer.valueOf(i));
                } catch (InvocationTargetException unused) {
                    return null;
                }
            } catch (IllegalAccessException unused2) {
                return null;
            }
        } catch (IllegalArgumentException unused3) {
            return null;
        } catch (NoSuchMethodException unused4) {
            return null;
        } catch (SecurityException unused5) {
            return null;
        }
    }

    /**
     * Each probe like this one only checks that the Gemini method taking one int is declared on
     * TelephonyManager itself, and it treats a SecurityException like absence.
     */
    private static boolean supportsSubscriberId() {
        try {
            TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsSimState() {
        try {
            TelephonyManager.class.getDeclaredMethod("getSimStateGemini", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsSimSerialNumber() {
        try {
            TelephonyManager.class.getDeclaredMethod("getSimSerialNumberGemini", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    /**
     * The network and line-number methods are checked only for presence here, each with the same
     * single int parameter.
     */
    private static boolean supportsNetworkOperator() {
        try {
            TelephonyManager.class.getDeclaredMethod("getNetworkOperatorGemini", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsNetworkOperatorName() {
        try {
            TelephonyManager.class.getDeclaredMethod("getNetworkOperatorNameGemini", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsNetworkType() {
        try {
            TelephonyManager.class.getDeclaredMethod("getNetworkTypeGemini", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsDeviceId() {
        try {
            TelephonyManager.class.getDeclaredMethod("getDeviceIdGemini", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    private static boolean supportsLine1Number() {
        try {
            TelephonyManager.class.getDeclaredMethod("getLine1NumberGemini", Integer.TYPE);
            return true;
        } catch (SecurityException unused) {
            return false;
        } catch (NoSuchMethodException unused2) {
            return false;
        }
    }

    /**
     * Loads GeminiSmsManager by name and checks for sendTextMessageGemini with the same parameter
     * list that the send uses. A missing class fails the probe just as a missing method does.
     */
    private static boolean supportsSendText() {
        try {
            Class.forName("android.telephony.gemini.GeminiSmsManager").getDeclaredMethod("sendTextMessageGemini", String.class, String.class, String.class, Integer.TYPE, PendingIntent.class, PendingIntent.class);
            return true;
        } catch (ClassNotFoundException unused) {
            return false;
        } catch (SecurityException unused2) {
            return false;
        } catch (NoSuchMethodException unused3) {
            return false;
        }
    }
}
