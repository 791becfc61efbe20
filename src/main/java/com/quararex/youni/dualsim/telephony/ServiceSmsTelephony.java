package com.quararex.youni.dualsim.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.quararex.youni.dualsim.DualSimAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class ServiceSmsTelephony implements DualSimAdapter {

    private Context context;

    public ServiceSmsTelephony(Context context) {
        this.context = context;
    }

    // The subscription is ignored by all getters here; they always report the default
    // TelephonyManager, whatever slot is asked for.
    @Override
    public final String getSimOperator(int subscription) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    @Override
    public final int getSimState2(int subscription) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState();
    }

    @Override
    public final String getDeviceId(int subscription) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimSerialNumber();
    }

    // Always true, so this adapter works as a fallback without probing.
    @Override
    public final boolean isAvailable() {
        return true;
    }


    @Override
    public final void sendTextMessage2(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int subscription) {

        // the second subscription is served by "isms2"
        String servicename = "isms";
        // Only subscription 1 maps to a different service; any other value, including negatives,
        // uses "isms".
        if (subscription == 1)
            servicename += 2;
        Object refSmsObject = null;
        try {
            Class clsServiceManager = Class.forName("android.os.ServiceManager");

            Method getServiceMethod = null;

            try {
                getServiceMethod = clsServiceManager.getDeclaredMethod("getService", String.class);
                try {
                    refSmsObject = getServiceMethod.invoke(clsServiceManager, servicename);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }

        } catch (ClassNotFoundException e) {
        }
        String apppath = context.getApplicationContext().getPackageName();

        // If the service lookup failed, refSmsObject is null and asInterface returns null; the send
        // below then reports a failure through the sent intent.
        ISms iccISms = ISms.Stub.asInterface((IBinder) refSmsObject);

        try {
            Class clsISms = Class.forName("com.android.internal.telephony.ISms");
            try {
                Method sendTextMethod = clsISms.getDeclaredMethod("sendText", String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                try {
                    // The calling package name goes first, as the ISms.sendText signature expects.
                    if (iccISms == null)
                        reportFailure(sentIntent);
                    else
                        sendTextMethod.invoke(iccISms, apppath, destinationAddress, scAddress, text, sentIntent, deliveryIntent);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    reportFailure(sentIntent);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    reportFailure(sentIntent);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    reportFailure(sentIntent);
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
                // This platform's ISms has no such sendText: the default SmsManager sends instead.
                SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            }


        } catch (ClassNotFoundException e1) {
        }
    }

    private static void reportFailure(PendingIntent sentIntent) {
        if (sentIntent == null)
            return;
        try {
            sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        } catch (PendingIntent.CanceledException e) {
        }
    }
}
