package com.quararex.youni.services;

import com.quararex.youni.modules.h.SmsStatUpdater;

/**
 * Drops one pending SMS sync. When the count reaches 0, it stops the app monitor and syncs the
 * send stats.
 */
final class YouniService$4 implements Runnable {
    final YouniService service;

    YouniService$4(YouniService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        synchronized (service) {
            service.syncSmsCount = Integer.valueOf(service.syncSmsCount.intValue() - 1);
            if (service.syncSmsCount.intValue() <= 0) {
                // The count is clamped at 0 so that extra calls never leave it negative.
                service.syncSmsCount = Integer.valueOf(0);
                YouniService.stopAppMonitor(service, service.getApplicationContext());
                SmsStatUpdater.getInstance().syncSendStats();
            }
        }
    }
}
