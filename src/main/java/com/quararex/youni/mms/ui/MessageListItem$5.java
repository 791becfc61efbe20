/*
 * Clickable span that sends a message with what code 14 to the outer item's handler when the span
 * is tapped.
 */
package com.quararex.youni.mms.ui;

import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.View;

final class MessageListItem$5 extends ClickableSpan {
    final /* synthetic */ MessageListItem this$0;

    MessageListItem$5(MessageListItem this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View widget) {
        // With no handler set, the tap is ignored.
        if (this$0.handler != null) {
            // obtainMessage ties the message to this handler, so sendToTarget delivers it there.
            Message localMessage = this$0.handler.obtainMessage();
            localMessage.what = 14;
            localMessage.sendToTarget();
        }
    }
}
