package com.quararex.youni.main;

import android.content.Context;
import android.content.Intent;

import com.quararex.youni.AppContext;
import com.quararex.youni.modules.wifi.WifiAccessManager;

/**
 * First step of the main screen's start: checks the SIM card against the registered one (before
 * the start reads first_open), hands the one-time restore of local storage to
 * InitializeIntentService, binds ContactsService, whose first sync fills the contacts tab, and starts
 * the free Wi-Fi offer (WifiAccessManager).
 */
final class StartupHelper implements Runnable {

    @Override
    public void run() {
        new SimStateChecker().checkSimState();
        Context context = AppContextHolder.getContext();
        Intent intent = new Intent(context, InitializeIntentService.class);
        intent.setAction("ACTION_YOUNI_OPEN_INITIALIZE");
        context.startService(intent);
        AppContext.getInstance().getContactsService();
        WifiAccessManager.getInstance(context);
    }
}
