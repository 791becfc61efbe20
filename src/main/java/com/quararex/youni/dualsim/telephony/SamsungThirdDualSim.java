/*
 * Implements the dual-SIM adapter for phones with per-SIM TelephonyManager instances from getFirst
 * and getSecondary, and "isms" and "isms2" binders whose sendText takes the calling package name
 * as its first argument. The getters resolve the per-SIM instance reflectively, call the
 * single-SIM accessor on it, and return null or -1 when reflection fails. Sending fetches the
 * binder through the hidden ServiceManager, wraps it as ISms and invokes the six-argument sendText
 * with the application's package name prepended. Failures during sending are at most printed and
 * never reported through sentIntent. isAvailable requires both factories, a live "isms2" binder
 * and the six-argument sendText.
 */
package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SamsungThirdDualSim implements DualSimAdapter {
    /**
     * Supplies the package name for sendTextMessage2; in getDeviceId the TelephonyManager it
     * yields is replaced before use.
     */
    private Context context;

    public SamsungThirdDualSim(Context context) {
        this.context = context;
    }

    /*
     * Returns the subscriber id of the given SIM, using the hidden
     * TelephonyManager#getFirst() / #getSecondary() instances.
     */
    @Override
    public final String getSimOperator(int simId) {
        String operator = null;

        try {
            Class<?> clazz;
            clazz = Class.forName("android.telephony.TelephonyManager");

            Method method = null;
            try {
                // simId 0 selects getFirst; any other value, such as 1 or -1, selects
                // getSecondary.
                if (simId == 0) {
                    method = clazz.getDeclaredMethod("getFirst");
                } else {
                    method = clazz.getDeclaredMethod("getSecondary");
                }

                method.setAccessible(true);
                try {
                    // Passing the Class object as receiver is accepted only for a static factory;
                    // otherwise invoke throws IllegalArgumentException and operator stays null.
                    TelephonyManager tm = (TelephonyManager) method.invoke(clazz);
                    operator = tm.getSubscriberId();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                // Null here can mean either no subscriber id or a failed invoke.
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
        // Stays -1 unless the invoke succeeds, so callers must check for it before comparing with
        // SIM_STATE constants.
        int state = -1;

        try {
            Class<?> clazz;
            clazz = Class.forName("android.telephony.TelephonyManager");

            Method method = null;
            try {
                if (simId == 0) {
                    method = clazz.getDeclaredMethod("getFirst");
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
        // Overwritten at the reflective call below before any use, so the serial always comes from
        // the per-SIM instance.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;

        try {
            Class<?> clazz;
            clazz = Class.forName("android.telephony.TelephonyManager");

            Method method = null;
            try {
                if (simId == 0) {
                    method = clazz.getDeclaredMethod("getFirst");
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
     * Sends through the "isms" / "isms2" service, using the ISms#sendText
     * variant that takes the calling package name first.
     */
    @Override
    public final void sendTextMessage2(String destinationAddress, String scAddress,
            String text, PendingIntent sentIntent, PendingIntent deliveryIntent,
            int simId) {
        String name = "isms";
        // Only 1 selects "isms2"; every other id, including 2, sends through "isms", unlike the
        // getters, where any nonzero id means the second SIM.
        if (simId == 1) {
            name = "isms2";
        }

        Object obj = null;
        String pkgName;
        // Taken from the application context and passed as the first sendText argument.
        pkgName = context.getApplicationContext().getPackageName();

        try {
            Class<?> clazz;
            clazz = Class.forName("android.os.ServiceManager");

            Method method = null;
            try {
                method = clazz.getDeclaredMethod("getService", String.class);
                try {
                    // Any failure in loading ServiceManager, finding getService or calling it
                    // leaves obj null.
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

        ISms iccIsms = ISms.Stub.asInterface((IBinder) obj);
        // With no binder the method returns without sending and without firing sentIntent, so the
        // caller receives no send result.
        if (iccIsms == null) {
            return;
        }

        try {
            Class<?> clazz = Class.forName("com.android.internal.telephony.ISms");
            Method method = null;
            try {
                // The six parameters are package name, destination, service centre, text and the
                // two intents, the same list supportsSmsServiceWithPackage checks.
                method = clazz.getDeclaredMethod("sendText", String.class, String.class,
                        String.class, String.class, PendingIntent.class,
                        PendingIntent.class);
                try {
                    // Errors from the send, including anything sendText throws wrapped in
                    // InvocationTargetException, are only printed; sentIntent is never fired here.
                    method.invoke(iccIsms, pkgName, destinationAddress, scAddress, text,
                            sentIntent, deliveryIntent);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Both factories must be declared; the first missing one returns false.
     */
    private static boolean hasFirstAndSecondary() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                clazz.getDeclaredMethod("getFirst");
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
     * Same two-part check as the five-argument variant, except that ISms must declare the
     * six-parameter sendText that begins with a String package name.
     */
    private static boolean supportsSmsServiceWithPackage() {
        // Either probe failing leaves its flag false and makes the adapter unavailable.
        boolean exist1 = false, exist2 = false;
        Class<?> clazz = null;
        try {
            clazz = Class.forName("android.os.ServiceManager");
            Method method = null;
            try {
                method = clazz.getDeclaredMethod("getService", String.class);
                try {
                    // The lookup must not throw and must return a binder.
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
                        String.class, String.class, PendingIntent.class,
                        PendingIntent.class);
                exist2 = true;
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }

        // Equivalent to exist1 && exist2. For example, if ISms declares only the five-argument
        // sendText, exist2 stays false and the result is false even when "isms2" exists.
        return (!exist1 || !exist2) ? false : true;
    }

    @Override
    public final boolean isAvailable() {
        // The declaration check runs first, so the live "isms2" lookup happens only when both
        // factories exist.
        return hasFirstAndSecondary() && supportsSmsServiceWithPackage();
    }
}
