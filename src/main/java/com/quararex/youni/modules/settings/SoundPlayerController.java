/*
 * Sends play or stop requests to YouniService as start-service intents. The intent action names
 * the request, and each call starts the service if it is not running.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.Intent;

import com.quararex.youni.services.YouniService;

public final class SoundPlayerController {

    public static void stopSoundPlayer(Context ctx) {
        Intent i = new Intent(ctx, YouniService.class);
        i.setAction("sound_player_stop");
        ctx.startService(i);
    }

    public static void playSound(Context ctx, int resid) {
        Intent i = new Intent(ctx, YouniService.class);
        i.setAction("sound_player_play");
        i.putExtra("duration", 0);
        ctx.startService(i);
    }

    public static void playChattingSound(Context ctx) {
        Intent i = new Intent(ctx, YouniService.class);
        // Differs from playSound only in its action and sends no extras.
        i.setAction("sound_player_play_chatting");
        ctx.startService(i);
    }
}
