/*
 * Dismisses the shared EmotionPreview when a finger lifts off the view. It returns false, so the
 * view's own touch handling still runs.
 */
package com.quararex.youni.modules;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionUtils;

final class NewInputViewWithOneRow$11 implements View.OnTouchListener {
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$11(NewInputViewWithOneRow row) {
        this.inputView = row;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action;
        // getActionMasked exists only from API level 8, so older devices fall back to getAction.
        if (Build.VERSION.SDK_INT < 8) {
            action = event.getAction();
        } else {
            action = event.getActionMasked();
        }
        if (action == MotionEvent.ACTION_UP) {
            DebugLog.log();
            EmotionUtils.EmotionPreview.getInstance(this.inputView.context).dismiss();
        }
        return false;
    }
}
