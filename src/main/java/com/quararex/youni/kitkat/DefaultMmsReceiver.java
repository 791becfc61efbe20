/*
 * Receives broadcasts and drops them, since onReceive has an empty body.
 */
package com.quararex.youni.kitkat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DefaultMmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
