/*
 * Shows a one-time dialog about the T9 keypad and stores which keyboard mode the user picks.
 * showT9Tip waits 300 ms, skips an Activity that is finishing, and uses string preferences in
 * AppContext to decide whether the tip has already been shown. The switch methods show a toast,
 * write the mode to a separate preference and log an event through EventLogger.
 */
package com.quararex.youni.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.stats.EventLogger;

public final class T9TipHelper {
    public interface T9TipListener {
        void onSwitchSelected();
    }

    public static void showT9Tip(final Context context,
            final T9TipListener listener) {
        // new Handler() binds to the calling thread's Looper, so showT9Tip must be called from a
        // thread that has one, and the run happens 300 ms later on that thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public final void run() {
                if ((context instanceof Activity)
                        && ((Activity) context).isFinishing()) {
                    return;
                }

                // A stored "1" is rewritten once to "-1" and the shown flag is reset to "0", so
                // the tip appears one more time after that change. parseInt throws if a stored
                // value is not an integer.
                if (Integer.parseInt(AppContext.getPreference("pref_normal_keyboard", "1")) == 1) {
                    AppContext.putPreference("pref_normal_keyboard", "-1");
                    AppContext.putPreference("pref_t9_tip_shown", "0");
                }

                if (Integer.parseInt(AppContext.getPreference("pref_t9_tip_shown", "0")) == 0) {
                    // The flag is set before the dialog is built, so the tip does not appear again
                    // even if the dialog is dismissed without pressing a button.
                    AppContext.putPreference("pref_t9_tip_shown", "1");
                    new YNAlertDialog.Builder(context).setMessage(R.string.t9_tip_title)
                            .setTitle(R.string.t9_tip_message)
                            .setPositiveButton(R.string.t9_tip_btn_i_know, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    EventLogger.logEvent(context, "t9_dialog_btn_use_t9", null);
                                }
                            })
                            .setNegativeButton(R.string.t9_tip_btn_detail, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // listener must be non-null, and only this button calls it.
                                    listener.onSwitchSelected();
                                    EventLogger.logEvent(context, "t9_dialog_btn_switch", null);
                                }
                            }).create().show();
                }
            }

        }, 300);
    }

    public static void switchToT9(Context context) {
        Toast.makeText(context, R.string.t9_tip_switched_to_t9, Toast.LENGTH_SHORT).show();
        setKeyboardMode(0);
        EventLogger.logEvent(context, "change_to_t9", null);
    }

    public static void switchToNormalKeyboard(Context context) {
        Toast.makeText(context, R.string.t9_tip_switched_to_normal, Toast.LENGTH_SHORT).show();
        setKeyboardMode(1);
        EventLogger.logEvent(context, "change_to_normal_keyboard", null);
    }

    /**
     * Defaults to 0, which is the value switchToT9 writes; switchToNormalKeyboard writes 1.
     */
    public static int getKeyboardMode() {
        return Integer.parseInt(AppContext.getPreference("pref_normal_keyboard_2",
                String.valueOf(0)));
    }

    private static void setKeyboardMode(int mode) {
        AppContext.putPreference("pref_normal_keyboard_2", String.valueOf(mode));
    }

}
