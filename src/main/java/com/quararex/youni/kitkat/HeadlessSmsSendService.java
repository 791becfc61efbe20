/*
 * A service that cannot be bound, since onBind always returns null.
 */
package com.quararex.youni.kitkat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
