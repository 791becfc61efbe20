/*
 * Declares what DualSimSelector needs from one dual SIM implementation: per-slot device ID,
 * operator and SIM state, SMS sending to a slot, and an availability probe.
 */
package com.quararex.youni.dualsim;

import android.app.PendingIntent;

public interface DualSimAdapter {

    public String getDeviceId(int slot);

    public String getSimOperator(int slot);

    public int getSimState2(int slot);

    public void sendTextMessage2(String scAddress, String scMessageCenter, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int slot);

    public boolean isAvailable();

}
