/*
 * Receives broadcasts and discards every delivered intent, because onReceive performs no work.
 */
package com.quararex.youni.kitkat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DefaultSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // do nothing
    }

}
