/*
 * Background service that hosts the desktop sprite. On creation it checks external storage on a
 * main-thread handler and retries every two seconds until it reports mounted. It then creates and
 * starts a SpriteDesktop, registers a ContactPhotoObserver and records the display orientation. A
 * configuration-change receiver compares the current orientation with that record and marks the
 * sprite layout dirty when it differs. onDestroy cancels any pending retry, stops the sprite,
 * unregisters the observer and unregisters the receiver.
 */
package com.quararex.youni.modules.sprite.desktop;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;

public class SpriteService extends Service {
    private SpriteDesktop spriteManager;
    private ContactPhotoObserver photoObserver;
    private Handler handler;
    /**
     * Stays 0 until the mount check succeeds; changes seen before then are ignored because
     * spriteManager is still null.
     */
    private int lastOrientation;
    
    private Runnable mountCheckTask = new Runnable() {
        @Override
        public final void run() {
            // "mounted" is the value of Environment.MEDIA_MOUNTED.
            if ("mounted".equals(Environment.getExternalStorageState())) {
                spriteManager = new SpriteDesktop(SpriteService.this.getApplicationContext());
                spriteManager.start();
                
                photoObserver = new ContactPhotoObserver(SpriteService.this.getApplicationContext());
                photoObserver.register();
                
                lastOrientation = ((WindowManager) SpriteService.this
                        .getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
            } else {
                // Reposts itself, so polling continues until storage mounts or onDestroy removes
                // the callback.
                handler.postDelayed(this, 2000L);
            }
        }
    };

    final BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            int orientation = ((WindowManager) SpriteService.this
                    .getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

            // The receiver fires on every configuration change, not only rotation, so this
            // comparison limits re-layout to real orientation changes after startup.
            if (orientation != lastOrientation && spriteManager != null) {
                spriteManager.markLayoutDirty();
                lastOrientation = orientation;
            }
        }
    };
    
    

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service runs only through startService.
        return null;
    }

    /**
     * sdCard准备OK后，才启动精灵
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        // Posting instead of calling directly makes the first check run after onCreate returns, on
        // the main looper the Handler was created on.
        handler.post(mountCheckTask);
        registerReceiver(orientationReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending retry first keeps a SpriteDesktop from being created after the
        // service is destroyed.
        handler.removeCallbacks(mountCheckTask);
        if (spriteManager != null) {
            spriteManager.stop();
            spriteManager = null;
        }
        if (photoObserver != null) {
            photoObserver.unregister();
            photoObserver = null;
        }
        if (orientationReceiver != null) {
            unregisterReceiver(orientationReceiver);
        }
    }

}
