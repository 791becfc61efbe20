/*
 * Calls onPanelDismissed on the input view's listener when a finger lifts, if a listener is set.
 * It returns false so the touch still reaches the view's own handling. The action is read masked
 * on API 8 and above.
 */
package com.quararex.youni.modules;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.quararex.youni.utils.DebugLog;

final class NewInputViewWithOneRow$15 implements View.OnTouchListener {
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$15(NewInputViewWithOneRow row) {
        this.inputView = row;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action;
        if (Build.VERSION.SDK_INT < 8) {
            action = event.getAction();
        } else {
            action = event.getActionMasked();
        }
        if (action == MotionEvent.ACTION_UP) {
            DebugLog.log();
            if (this.inputView.listener != null) {
                this.inputView.listener.onPanelDismissed();
            }
        }
        return false;
    }
}
