/*
 * Reads per-SIM telephony properties and sends SMS on a chosen slot through hidden platform
 * methods reached by reflection. Each getter looks up the static TelephonyManager.getDefault(int)
 * and invokes it with the slot id. It then reads one property from the returned manager. Any
 * caught reflection failure becomes null, or -1 for the int getters. sendTextMessage invokes a
 * six-argument SmsManager.sendTextMessage and reports failures through
 * DualSimApis.notifySendFailure. testDualSimApis gates use of the class: testPrerequist and
 * testSendTextMessage must pass, the per-getter tests return true, and each call repeats its own
 * lookup without caching.
 */
package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dual-SIM access through a per-slot TelephonyManager obtained by reflection from a static
 * getDefault(int), with SMS sent through a six-argument SmsManager.sendTextMessage that takes the
 * slot as its last argument.
 */
public class DualSimApis_Spreadtrum_1 implements DualSimApis {
    /**
     * The Context given to the constructor; getSubscriberId, getSimState, getSimOperator,
     * getSimOperatorName and sendTextMessage never read it, only the getters that call
     * getSystemService do.
     */
    private Context context;
    
    /**
     * Stores the context as given with no check, so a null context surfaces only later, as a
     * NullPointerException from the getters that call context.getSystemService.
     */
    public DualSimApis_Spreadtrum_1(Context context) {
        this.context = context;
    }

    /**
     * Reads the subscriber id for one slot: simId goes straight into getDefault(int), so for
     * example simId 1 becomes getDefault(1) and the result is that manager's getSubscriberId().
     */
    @Override
    public String getSubscriberId(int simId) {
        try {
            // A ClassNotFoundException from this name lookup is swallowed by the outermost catch,
            // and the method falls through to return null.
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                // getDeclaredMethod matches only a method declared on TelephonyManager itself,
                // public or not, with exactly one int parameter; if none exists, the
                // NoSuchMethodException leads to the null return.
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                // Lifts the access check so a non-public getDefault(int) can still be invoked; a
                // SecurityException here is handled the same way as a missing method.
                method.setAccessible(true);
                try {
                    // The receiver passed to invoke is ignored because getDefault is static; if it
                    // returns null the next line throws a NullPointerException, which none of the
                    // catches handle.
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    // The platform value is returned unchanged, so a null from getSubscriberId
                    // itself looks the same to callers as a reflection failure.
                    return telephonyManager.getSubscriberId();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }
        // Reached only when the class, the method or the invocation fails, so callers must treat
        // null as "not available" rather than as an empty value.
        return null;
    }

    /**
     * Uses the same lookup as getSubscriberId; a real SIM state from the slot's manager is passed
     * through, and only a reflection failure produces -1.
     */
    @Override
    public int getSimState(int simId) {
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getSimState();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }
        // -1 is the failure marker for this int getter; getNetworkType uses the same marker.
        return -1;
    }

    /**
     * This getter and the ones after it repeat the full reflection lookup on every call instead of
     * caching the Method, and differ only in the property they read from the slot's manager.
     */
    @Override
    public String getSimSerialNumber(int simId) {
        // The manager from getSystemService is never read; every value below comes from the
        // per-slot instance.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getSimSerialNumber();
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

    /**
     * Returns the slot manager's getNetworkOperator(), or null when the class, the method or the
     * invocation fails.
     */
    @Override
    public String getNetworkOperator(int simId) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getNetworkOperator();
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

    @Override
    public String getNetworkOperatorName(int simId) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getNetworkOperatorName();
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

    /**
     * Returns the slot manager's getNetworkType(); -1 comes back only when reflection fails, so
     * callers must not read it as a network type.
     */
    @Override
    public int getNetworkType(int simId) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getNetworkType();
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

    /**
     * Passes simId to getDefault(int) like the other getters, so the device id is read from the
     * manager bound to that slot.
     */
    @Override
    public String getDeviceId(int simId) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getDeviceId();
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

    @Override
    public String getLine1Number(int simId) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getLine1Number();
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

    /**
     * Sends one text on the given slot by invoking the hidden overload on the default SmsManager
     * with simId placed after the two PendingIntents; text is handed over as a single part.
     */
    @Override
    public void sendTextMessage(String destinationAddress,
            String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent, int simId) {
        
        // The default manager is only the receiver for the reflective call; the slot is chosen by
        // the simId argument, not by this instance.
        SmsManager manager = SmsManager.getDefault();
        // Starts as null to satisfy definite assignment; both catches that follow the lookup
        // return before it could be used.
        Method method = null;
        try {
            // Looks up the hidden overload whose trailing int selects the slot; the plain
            // five-argument public overload would ignore simId.
            method = SmsManager.class.getDeclaredMethod("sendTextMessage", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
            // Lets a non-public six-argument overload be invoked; without it, invoke could throw
            // IllegalAccessException and the send would only ever be reported as failed.
            method.setAccessible(true);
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
            // Failures inside the send are reported through sentIntent as a generic failure;
            // otherwise the PendingIntents, if any, report the outcome.
            method.invoke(manager, destinationAddress, scAddress, text, sentIntent, deliveryIntent, simId);
        } catch (IllegalArgumentException e) {
            DualSimApis.notifySendFailure(sentIntent);
        } catch (IllegalAccessException e) {
            DualSimApis.notifySendFailure(sentIntent);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the platform send itself throws, so send
            // errors and reflection errors reach sentIntent in the same way.
            DualSimApis.notifySendFailure(sentIntent);
        }
    }

    /**
     * 判断前提要求：通过反射能取到 TelephonyManager.getDefault(int)
     */
    @Override
    public boolean testPrerequist() {
        // Only finds getDefault(int) and makes it accessible; it never invokes it, so passing says
        // nothing about whether either slot actually yields a manager.
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                clazz.getDeclaredMethod("getDefault", int.class).setAccessible(true);
                return true;
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    @Override
    public boolean testSubscriberId() {
        // The getters all rely on the same getDefault(int) that testPrerequist checks, so these
        // per-getter tests report success without probing anything.
        return true;
    }

    @Override
    public boolean testSimState() {
        return true;
    }

    @Override
    public boolean testSimSerialNumber() {
        return true;
    }

    @Override
    public boolean testNetworkOperator() {
        return true;
    }

    @Override
    public boolean tstNetworkOperatorName() {
        return true;
    }

    @Override
    public boolean testNetworkType() {
        return true;
    }

    @Override
    public boolean testDeviceId() {
        return true;
    }

    @Override
    public boolean testLine1Number() {
        return true;
    }

    /**
     * Checks only that the six-argument overload exists; unlike sendTextMessage it skips
     * setAccessible, so access rules cannot make it fail.
     */
    @Override
    public boolean testSendTextMessage() {
        // Stays false unless the lookup below returns normally.
        boolean testSuccess = false;
        SmsManager.getDefault();
        try {
            SmsManager.class.getDeclaredMethod("sendTextMessage", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
            testSuccess = true;
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        return testSuccess;
    }

    @Override
    public boolean testDualSimApis() {
        boolean overall = false;
        // testPrerequist must pass before anything else runs; if it fails, overall stays false and
        // replies is never counted.
        if (testPrerequist()) {
            int replies = 0;
            // Each check runs only if the one before it passed, so replies counts how many of the
            // nine checks passed in a row in this order.
            if (testSendTextMessage()) {
                replies++;
                if (testSubscriberId()) {
                    replies++;
                    if (testSimState()) {
                        replies++;
                        if (testSimSerialNumber()) {
                            replies++;
                            if (testNetworkOperator()) {
                                replies++;
                                if (tstNetworkOperatorName()) {
                                    replies++;
                                    if (testNetworkType()) {
                                        replies++;
                                        if (testDeviceId()) {
                                            replies++;
                                            if (testLine1Number()) {
                                                replies++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only all nine passing reaches 9; for example, if testSendTextMessage fails, replies
            // stays 0, prepareDualSimApis is skipped and false is returned.
            if (replies >= 9) {
                // Runs before overall is set, so preparation happens once for each successful test
                // call.
                prepareDualSimApis();
                overall = true;
            }
        }
        return overall;
    }

    /**
     * Empty body, so a successful testDualSimApis has no effect beyond its true result.
     */
    @Override
    public void prepareDualSimApis() {
        
    }

    @Override
    public String getSimFieldName() {
        // The name of the field that carries the SIM selector for this implementation; the second
        // implementation uses "phone_id" instead.
        return "sub_id";
    }

    @Override
    public int getFirstSlotSimId() {
        // Slot ids are passed as-is to getDefault(int), so slot one is 0 and slot two is 1.
        return 0;
    }

    @Override
    public int getSecondSlotSimId() {
        return 1;
    }

    @Override
    public boolean needQuerySimIdSperately() {
        return false;
    }

    /**
     * Like getSubscriberId, getSimState and getSimOperatorName, this getter never reads context,
     * so it works even when the object was built with a null context.
     */
    @Override
    public String getSimOperator(int simId) {
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getSimOperator();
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

    /**
     * Returns the slot manager's getSimOperatorName(); null also results when getDefault(int) is
     * not present at all.
     */
    @Override
    public String getSimOperatorName(int simId) {
        try {
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) method.invoke(clazz, simId);
                    return telephonyManager.getSimOperatorName();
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
}
