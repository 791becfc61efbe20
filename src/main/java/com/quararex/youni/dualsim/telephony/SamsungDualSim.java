/*
 * Implements the dual-SIM adapter for phones whose TelephonyManager exposes one instance per SIM
 * through getFirst and getSecondary, and whose SMS service is split into "isms" and "isms2"
 * binders. Each getter resolves the per-SIM instance by reflection, calls the plain single-SIM
 * accessor on it, and falls back to null or -1 when reflection fails. Sending looks the binder up
 * through the hidden ServiceManager and wraps it as ISms. If no binder is found it fires
 * sentIntent with a generic failure; otherwise it invokes the five-argument sendText reflectively
 * and reports a failed invoke the same way. Availability needs both factories, a live "isms2"
 * binder and that sendText declaration.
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

public final class SamsungDualSim implements DualSimAdapter {
    /**
     * Read only in getDeviceId, where the TelephonyManager it provides is replaced by the per-SIM
     * instance before use.
     */
    private Context context;

    public SamsungDualSim(Context context) {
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
                // Only simId 0 maps to getFirst; any other value, for example 1 or 3, maps to
                // getSecondary.
                if (simId == 0) {
                    method = clazz.getDeclaredMethod("getFirst");
                } else {
                    method = clazz.getDeclaredMethod("getSecondary");
                }

                method.setAccessible(true);
                try {
                    // The factory is invoked with the Class object as receiver, which only works
                    // if it is static; otherwise IllegalArgumentException is caught and operator
                    // stays null.
                    TelephonyManager tm = (TelephonyManager) method.invoke(clazz);
                    operator = tm.getSubscriberId();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }

                // Null is returned both for a SIM without a subscriber id and for a failed invoke.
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
        // -1 is kept when the invoke throws, so it marks an unreadable state rather than one of
        // the SIM_STATE constants.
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
                    // getSimState without arguments is the single-SIM accessor, answering for
                    // whichever SIM the chosen instance represents.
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
        // Replaced at the reflective call below before getSimSerialNumber runs, so the context's
        // instance never supplies the result.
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
     * Sends through the "isms" service of the first SIM or the "isms2"
     * service of the second one.
     */
    @Override
    public final void sendTextMessage2(String destinationAddress, String scAddress,
            String text, PendingIntent sentIntent, PendingIntent deliveryIntent,
            int simId) {
        String name = "isms";
        // Only 1 selects "isms2"; 0, 2 or a negative id all send through "isms", although the
        // getters send any nonzero id to getSecondary.
        if (simId == 1) {
            name = "isms2";
        }

        Object obj = null;

        try {
            Class<?> clazz;
            clazz = Class.forName("android.os.ServiceManager");

            Method method = null;
            try {
                method = clazz.getDeclaredMethod("getService", String.class);
                try {
                    // Any failure to load ServiceManager, find getService or call it leaves obj
                    // null, which the null check below handles.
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
        // asInterface yields null for a null binder; the failure is reported here up front, so the
        // invoke below always has a non-null receiver.
        if (iccIsms == null) {
            reportSendFailure(sentIntent);
            return;
        }

        try {
            // This resolves the same five-parameter signature that supportsSmsService requires.
            ISms.class.getDeclaredMethod("sendText", String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class).invoke(iccIsms, destinationAddress, scAddress, text,
					sentIntent, deliveryIntent);
        } catch (ReflectiveOperationException e) {
            // Anything sendText itself throws arrives wrapped in InvocationTargetException, a
            // ReflectiveOperationException, so it is reported as a failed send.
            reportSendFailure(sentIntent);
        } catch (NoSuchMethodError er) {
            er.printStackTrace();
            reportSendFailure(sentIntent);
        }
    }

    /**
     * A null sentIntent means the caller asked for no result; a cancelled intent is ignored so
     * this never throws.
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

    /**
     * Both factories must be declared; a missing getFirst returns false before getSecondary is
     * checked.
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
     * Availability needs two things: ServiceManager#getService("isms2") must return a binder
     * without throwing, and ISms must declare the five-argument sendText.
     */
    private static boolean supportsSmsService() {
        // Any exception in either probe leaves its flag false, which makes the adapter
        // unavailable.
        boolean exist1 = false, exist2 = false;
        Class<?> clazz = null;
        try {
            clazz = Class.forName("android.os.ServiceManager");
            Method method = null;
            try {
                method = clazz.getDeclaredMethod("getService", String.class);
                try {
                    // exist1 records that the call did not throw and returned a binder.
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

        // Equivalent to exist1 && exist2. For example, ISms declares sendText but
        // getService("isms2") returns null: exist1 is false and the result is false.
        return (!exist1 || !exist2) ? false : true;
    }

    @Override
    public final boolean isAvailable() {
        // The cheaper declaration check runs first, so the live "isms2" lookup happens only when
        // both factories exist.
        return hasFirstAndSecondary() && supportsSmsService();
    }
}
