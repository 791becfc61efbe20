package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;

import com.quararex.youni.dualsim.DualSimAdapter;

/**
 * Dual-SIM adapter for Coolpad (Yulong) phones, whose framework adds per-slot managers:
 * CPTelephonyManager.getDefault() answers getSubscriberId(slot) and its siblings, and
 * CPSmsManager.getDefault() sends through a slot. As in the other adapters, getSimOperator gives
 * the subscriber id and getDeviceId the SIM serial number. Every call fails soft.
 */
public final class CoolpadDualSim implements DualSimAdapter {
    private static final String TELEPHONY = "com.yulong.android.telephony.CPTelephonyManager";
    private static final String SMS = "com.yulong.android.telephony.CPSmsManager";

    private Context context;

    public CoolpadDualSim(Context context) {
        this.context = context;
    }

    private static Object call(String className, String name, Class<?>[] types, Object... args) {
        try {
            Object manager = Class.forName(className).getMethod("getDefault").invoke(null);
            return manager.getClass().getMethod(name, types).invoke(manager, args);
        } catch (Exception e) {
            return null;
        } catch (NoSuchMethodError e) {
            return null;
        }
    }

    private static boolean has(String className, String name, Class<?>... types) {
        try {
            Class.forName(className).getMethod(name, types);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final boolean isAvailable() {
        return has(TELEPHONY, "getSubscriberId", int.class) && has(TELEPHONY, "getSimState", int.class)
                && has(TELEPHONY, "getSimSerialNumber", int.class)
                && has(SMS, "sendTextMessage", String.class, String.class, String.class, PendingIntent.class,
                        PendingIntent.class, int.class);
    }

    @Override
    public final String getSimOperator(int slot) {
        return (String) call(TELEPHONY, "getSubscriberId", new Class<?>[] { int.class }, Integer.valueOf(slot));
    }

    @Override
    public final String getDeviceId(int slot) {
        return (String) call(TELEPHONY, "getSimSerialNumber", new Class<?>[] { int.class }, Integer.valueOf(slot));
    }

    @Override
    public final int getSimState2(int slot) {
        Object state = call(TELEPHONY, "getSimState", new Class<?>[] { int.class }, Integer.valueOf(slot));
        return state == null ? -1 : ((Integer) state).intValue();
    }

    @Override
    public final void sendTextMessage2(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int slot) {
        call(SMS, "sendTextMessage", new Class<?>[] { String.class, String.class, String.class, PendingIntent.class,
                PendingIntent.class, int.class }, destinationAddress, scAddress, text, sentIntent, deliveryIntent,
                Integer.valueOf(slot));
    }
}
