package com.quararex.youni.services;

import com.quararex.youni.AppContext;
import com.quararex.youni.modules.backup.ResultListener;

import java.util.LinkedList;

/**
 * Records the newest backup id held on the server.
 */
final class YouniService$15 implements ResultListener {
    final YouniService service;

    YouniService$15(YouniService service) {
        this.service = service;
    }

    @Override
    public final void onResult(int errorCode, Object obj) {
        LinkedList<Long> backupIds = (LinkedList) obj;
        // A null or empty list blanks the stored info.
        if (backupIds == null || backupIds.size() == 0) {
            AppContext.putPreference("key_sms_bs_last_backup_info_in_server", "");
            return;
        }
        long maxId = 0;
        for (int i = 0; i < backupIds.size(); i++) {
            long value = ((Long) backupIds.get(i)).longValue();
            if (value > maxId) {
                maxId = value;
            }
        }
        // The largest id is stored times 1000, e.g. 1700 becomes 1700000. The error code is not
        // checked.
        AppContext.putPreference("key_sms_bs_last_backup_info_in_server", String.valueOf(((long) 1000) * maxId));
    }

    @Override
    public final void onProgress(int i, int i2) {
    }
}
