/*
 * Reads per-SIM telephony properties and sends SMS on a chosen slot through hidden static
 * factories reached by reflection. Each getter invokes TelephonyManager.getDefault(int) with the
 * slot id and reads one property from the returned manager. Caught reflection failures turn into
 * null, or -1 for the int getters. sendTextMessage invokes SmsManager.getDefault(int) and calls
 * the public five-argument send on it. If the reflection fails, it reports a generic failure
 * through sentIntent itself. testDualSimApis accepts the class only when both factory lookups
 * succeed, since the per-getter tests return true.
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
 * Same per-slot TelephonyManager access as the first implementation, but SMS goes through a
 * per-slot SmsManager from a static SmsManager.getDefault(int) instead of an extra send argument.
 */
public class DualSimApis_Spreadtrum_2 implements DualSimApis {
    /**
     * Context from the constructor; only the getters that call getSystemService read it, while
     * sendTextMessage and several getters never do.
     */
    private Context context;
    
    /**
     * Keeps the given context without checking it; a null context shows up later as a
     * NullPointerException in the getters that call context.getSystemService.
     */
    public DualSimApis_Spreadtrum_2(Context context) {
        this.context = context;
        
    }

    /**
     * Gets the subscriber id for a slot: simId is passed unchanged to getDefault(int), so simId 0
     * reads from getDefault(0).
     */
    @Override
    public String getSubscriberId(int simId) {
        try {
            // The outermost catch swallows ClassNotFoundException, leading to the null return
            // below.
            Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
            try {
                // Matches only a method declared on TelephonyManager itself with a single int
                // parameter; a missing method ends in the null return.
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                // Allows invoking getDefault(int) even when it is not public; a SecurityException
                // here is caught below.
                method.setAccessible(true);
                try {
                    // invoke returns an Object, and the cast fails with ClassCastException if it
                    // is not a TelephonyManager; that exception is not caught.
                    Object telephonyManagerObj = method.invoke(clazz, simId);
                    TelephonyManager telephonyManager = (TelephonyManager) telephonyManagerObj;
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
        // null means the subscriber id could not be obtained by reflection.
        return null;
    }

    /**
     * Same lookup as getSubscriberId; the slot's real SIM state is passed through unchanged, and
     * only reflection failure produces -1.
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
     * This getter and the next few each redo the class lookup, method lookup and invocation on
     * every call, and differ only in which property they read.
     */
    @Override
    public String getSimSerialNumber(int simId) {
        // The manager from getSystemService is unused; only the reflected per-slot instance is
        // queried.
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
     * Returns the slot manager's getNetworkOperator(), or null if any reflection step fails.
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
     * -1 here signals reflection failure only; any value the platform reports for the slot is
     * returned as is.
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
     * Reads the device id from the manager for the given slot, falling back to null on reflection
     * failure.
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

    /**
     * Reads the slot's line-one number; a null may come from the platform getter or from a
     * reflection failure, and callers cannot tell which.
     */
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
     * Sends one text on the given slot without splitting it; on reflection failure sentIntent, if
     * present, receives a generic failure result.
     */
    @Override
    public void sendTextMessage(String destinationAddress, String scAddress,
            String text, PendingIntent sentIntent, PendingIntent deliveryIntent,
            int simId) {
        try {
            // SmsManager is looked up by name so that a ClassNotFoundException is handled by the
            // same fall-through as the other failures.
            Class<?> clazz = Class.forName("android.telephony.SmsManager");
            try {
                // The slot is chosen by which SmsManager instance is used; after that the standard
                // five-argument sendTextMessage is called on it.
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                // Needed to invoke a non-public getDefault(int); without it, the invocation could
                // end in IllegalAccessException and the message would never be sent.
                method.setAccessible(true);
                try {
                    // A null return from getDefault(int) would make the next call throw an
                    // uncaught NullPointerException.
                    SmsManager manager = (SmsManager) method.invoke(clazz, simId);
                    // This is a direct call, so anything it throws is not wrapped in
                    // InvocationTargetException; none of the catches below apply, and the
                    // exception reaches the caller.
                    manager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
                    // On any caught reflection failure the method falls through, no message is
                    // sent and the failure is reported through sentIntent.
                    return;
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }
        // With a null sentIntent a failed send is reported to nobody.
        if (sentIntent != null) {
            try {
                // PendingIntent.send(int) fires the caller's intent with
                // RESULT_ERROR_GENERIC_FAILURE as its result code; a CanceledException, raised
                // when that intent was cancelled, is ignored.
                sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    /**
     * 判断前提要求：通过反射能取到 TelephonyManager.getDefault(int)
     */
    @Override
    public boolean testPrerequist() {
        // Looks up getDefault(int) and makes it accessible without invoking it, so success does
        // not show that any slot returns a usable manager.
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
        // The getters depend only on TelephonyManager.getDefault(int), which testPrerequist
        // already checks, so these always return true.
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
     * Checks the same SmsManager.getDefault(int) lookup that sendTextMessage depends on, including
     * setAccessible, without invoking it or sending anything.
     */
    @Override
    public boolean testSendTextMessage() {
        try {
            Class<?> clazz = Class.forName("android.telephony.SmsManager");
            try {
                Method method = clazz.getDeclaredMethod("getDefault", int.class);
                method.setAccessible(true);
                // Reached only when the class and the method were both found and made accessible.
                return true;
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    @Override
    public boolean testDualSimApis() {
        boolean overall = false;
        // Nothing else is checked unless testPrerequist passes; otherwise overall stays false.
        if (testPrerequist()) {
            int replies = 0;
            // Each nested check runs only after the previous one passed, so replies is the number
            // of consecutive passes in this order, at most 9.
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
            // Requires all nine to pass; for example, a missing SmsManager.getDefault(int) leaves
            // replies at 0, so false is returned and prepareDualSimApis is not called.
            if (replies >= 9) {
                // Called before overall is set to true, once per successful test call.
                prepareDualSimApis();
                overall = true;
            }
        }
        return overall;
    }

    /**
     * Has an empty body, so passing testDualSimApis changes no state.
     */
    @Override
    public void prepareDualSimApis() {
        
    }

    @Override
    public String getSimFieldName() {
        // This implementation selects SIMs by "phone_id"; the first implementation uses "sub_id".
        return "phone_id";
    }

    @Override
    public int getFirstSlotSimId() {
        // Slot ids go straight into getDefault(int), so 0 selects slot one and 1 selects slot two.
        return 0;
    }

    @Override
    public int getSecondSlotSimId() {
        return 1;
    }

    @Override
    public boolean needQuerySimIdSperately() {
        // Returns false, the same as the first implementation.
        return false;
    }

    /**
     * Like getSubscriberId, getSimState and getSimOperatorName, this getter never reads context,
     * so a null context does not affect it.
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
     * Returns the slot manager's getSimOperatorName(), or null when getDefault(int) cannot be
     * found, made accessible or invoked.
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
