/*
 * Implements the dual-SIM adapter for phones that hand out a separate TelephonyManager per SIM
 * through getDefault and getSecondary, and register a separate ISms binder per SIM as "isms" and
 * "isms2". Each getter picks the per-SIM TelephonyManager by reflection, calls the ordinary
 * single-SIM method on it, and maps any reflective failure to null or -1. Sending fetches the
 * binder from the hidden ServiceManager, wraps it with ISms.Stub.asInterface and invokes the
 * five-argument sendText reflectively. Any exception during the send fires sentIntent with a
 * generic failure. isAvailable requires both factories, a live "isms2" binder and that sendText
 * signature.
 */
package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SamsungAltDualSim implements DualSimAdapter {
    /**
     * Read only by getDeviceId, and even there the TelephonyManager it yields is replaced before
     * any call is made on it.
     */
    private Context context;

    public SamsungAltDualSim(Context context) {
        this.context = context;
    }

    /*
     * Returns the subscriber id of the given SIM, using the hidden
     * TelephonyManager#getDefault() / #getSecondary() instances.
     */
    @Override
    public final String getSimOperator(int simId) {
        String operator = null;

        try {
            Class<?> clazz;
            clazz = Class.forName("android.telephony.TelephonyManager");

            Method method = null;
            try {
                // simId 0 selects getDefault; every other value, including 1, 2 or a negative
                // number, selects getSecondary.
                if (simId == 0) {
                    method = clazz.getDeclaredMethod("getDefault");
                } else {
                    method = clazz.getDeclaredMethod("getSecondary");
                }

                method.setAccessible(true);
                try {
                    // The Class object is passed as the receiver, which reflection ignores for
                    // static methods. If the factory were an instance method, invoke would throw
                    // IllegalArgumentException and operator would stay null.
                    TelephonyManager tm = (TelephonyManager) method.invoke(clazz);
                    operator = tm.getSubscriberId();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                // Returned whether or not invoke succeeded, so null means either no subscriber id
                // or a failed reflective call, and callers cannot tell the two apart.
                return operator;
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }

        return null;
    }

    /*
     * Returns the state of the given SIM, or -1 when it cannot be read.
     */
    @Override
    public final int getSimState2(int simId) {
        // Stays -1 if the factory lookup or invoke fails; otherwise it is replaced by the
        // single-SIM getSimState of the chosen instance.
        int state = -1;

        try {
            Class<?> clazz;
            clazz = Class.forName("android.telephony.TelephonyManager");

            Method method = null;
            try {
                if (simId == 0) {
                    method = clazz.getDeclaredMethod("getDefault");
                } else {
                    method = clazz.getDeclaredMethod("getSecondary");
                }

                method.setAccessible(true);
                try {
                    TelephonyManager tm = (TelephonyManager) method.invoke(clazz);
                    state = tm.getSimState();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                return state;
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }

        return -1;
    }

    /*
     * Returns the SIM serial number of the given SIM.
     */
    @Override
    public final String getDeviceId(int simId) {
        // This instance is overwritten by the reflective result below before getSimSerialNumber is
        // called, so the serial always comes from the per-SIM TelephonyManager.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;

        try {
            Class<?> clazz;
            clazz = Class.forName("android.telephony.TelephonyManager");

            Method method = null;
            try {
                if (simId == 0) {
                    method = clazz.getDeclaredMethod("getDefault");
                } else {
                    method = clazz.getDeclaredMethod("getSecondary");
                }

                method.setAccessible(true);
                try {
                    tm = (TelephonyManager) method.invoke(clazz);
                    deviceId = tm.getSimSerialNumber();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                return deviceId;
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }

        return null;
    }

    /*
     * Sends through the "isms" service of the first SIM or the "isms2"
     * service of the second one.
     */
    @Override
    public final void sendTextMessage2(String destinationAddress, String scAddress,
            String text, PendingIntent sentIntent, PendingIntent deliveryIntent,
            int simId) {
        // Only simId 1 switches to "isms2"; 0 and any other value use "isms". The getters differ:
        // for simId 2 they use getSecondary, but this method sends through "isms".
        String name = "isms";
        if (simId == 1) {
            name = "isms2";
        }

        Object obj = null;

        try {
            Class<?> clazz;
            // ServiceManager is hidden, so it is loaded by name; any failure in the lookup chain
            // leaves obj null.
            clazz = Class.forName("android.os.ServiceManager");

            Method method = null;
            try {
                method = clazz.getDeclaredMethod("getService", String.class);
                try {
                    obj = method.invoke(clazz, name);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }

        // asInterface returns a null proxy for a null binder. The invoke below then throws
        // NullPointerException on the null receiver, and the Exception clause turns that into a
        // failure report.
        ISms iccIsms = ISms.Stub.asInterface((IBinder) obj);

        try {
            // The five-parameter signature resolved here is the one supportsSmsService checks
            // during availability.
            ISms.class.getDeclaredMethod("sendText", String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class).invoke(iccIsms, destinationAddress, scAddress, text,
					sentIntent, deliveryIntent);
        } catch (ReflectiveOperationException e) {
            // ReflectiveOperationException must come before the broader Exception clause to
            // compile. NoSuchMethodError is an Error, so it needs its own clause; each of the
            // three paths fires sentIntent once.
            reportFailure(sentIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            reportFailure(sentIntent);
        } catch (NoSuchMethodError er) {
            er.printStackTrace();
            reportFailure(sentIntent);
        }
    }

    /**
     * A null sentIntent means no report was requested; a cancelled intent is ignored so reporting
     * never throws.
     */
    private static void reportFailure(PendingIntent sentIntent) {
        if (sentIntent != null) {
            try {
                sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    /**
     * Both factories must be declared; the first missing one ends the check with false.
     */
    private static boolean hasDefaultAndSecondary() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                clazz.getDeclaredMethod("getDefault");
                clazz.getDeclaredMethod("getSecondary");
            } catch (SecurityException e) {
                return false;
            } catch (NoSuchMethodException e) {
                return false;
            }

            return true;
        } catch (ClassNotFoundException e1) {
            return false;
        }
    }

    /**
     * Requires that ServiceManager#getService("isms2") returns a binder and that ISms
     * declares the five-argument sendText.
     */
    private static boolean supportsSmsService() {
        // Both flags start false, so an exception in either probe leaves the adapter unavailable.
        boolean exist1 = false, exist2 = false;
        Class<?> clazz = null;
        try {
            clazz = Class.forName("android.os.ServiceManager");
            Method method = null;
            try {
                method = clazz.getDeclaredMethod("getService", String.class);
                try {
                    // exist1 is set only when the service lookup returns a binder.
                    exist1 = method.invoke(clazz, "isms2") != null;
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }

        try {
            clazz = Class.forName("com.android.internal.telephony.ISms");
            try {
                clazz.getDeclaredMethod("sendText", String.class, String.class,
                        String.class, PendingIntent.class, PendingIntent.class);
                exist2 = true;
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }

        // Equivalent to exist1 && exist2. For example, if an "isms2" binder is found but ISms
        // lacks the five-argument sendText, exist1 is true, exist2 is false, and the result is
        // false.
        return (!exist1 || !exist2) ? false : true;
    }

    @Override
    public final boolean isAvailable() {
        // hasDefaultAndSecondary runs first, so the live service lookup in supportsSmsService
        // happens only when both factories exist.
        return hasDefaultAndSecondary() && supportsSmsService();
    }
}
