/*
 * Runnable passed to agreeMemberWithCallback by MessageListItem$35. It hides the agree button and
 * shows the status text with the group_agreed string.
 */
package com.quararex.youni.mms.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.youni.R;

final class MessageListItem$35$1 implements Runnable {
    final /* synthetic */ MessageListItem$35 this$1;

    private final Button button;
    private final TextView textView;

    MessageListItem$35$1(MessageListItem$35 this$1, Button button, TextView textView) {
        super();
        this.this$1 = this$1;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public void run() {
        // Hiding the button keeps the same request from being agreed again from this row.
        button.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.group_agreed);
    }
}
