package com.quararex.youni.services;

import android.os.RemoteException;

import com.quararex.youni.AppContext;
import com.quararex.youni.modules.h.SmsStatUpdater;
import com.quararex.youni.sms.util.SmsHelper;

/**
 * Drops one pending MMS/SMS sync. The last step runs only when none remain.
 */
final class YouniService$5 implements Runnable {
    final YouniService service;

    YouniService$5(YouniService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        synchronized (service) {
            service.syncMmsSmsCount = Integer.valueOf(service.syncMmsSmsCount.intValue() - 1);
            if (service.syncMmsSmsCount.intValue() <= 0) {
                service.syncMmsSmsCount = Integer.valueOf(0);
                // Both arrays have two slots, so the SMS mode is assumed to be at most 2.
                long[] smsSendStatLastId = new long[]{0, 0};
                String[] PREF_SEND_STAT_LAST_ID = new String[]{"send_youni_stat_last_id", "send_stat_last_id"};
                int smsMode = SmsHelper.getSmsMode();
                for (int i = 0; i < smsMode; i++) {
                    smsSendStatLastId[i] = SmsStatUpdater.getInstance().getLastSmsId(service.getContentResolver());
                    // Whichever index triggers the check, the value is always written to
                    // "send_stat_last_id".
                    if (Long.parseLong(AppContext.getPreference(PREF_SEND_STAT_LAST_ID[i], "0")) > smsSendStatLastId[i]) {
                        AppContext.putPreference("send_stat_last_id", String.valueOf(smsSendStatLastId[i]));
                    }
                }
                try {
                    // The remote service may be unset, and notifying it is skipped in that case.
                    if (service.remoteService != null) {
                        service.remoteService.notifyChanged();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
