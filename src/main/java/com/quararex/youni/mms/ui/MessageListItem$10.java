/*
 * Click listener that passes the outer item's message to its handleMessageClick method, reading
 * the field at click time rather than at construction.
 */
package com.quararex.youni.mms.ui;

import android.view.View;

final class MessageListItem$10 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    MessageListItem$10(MessageListItem this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        this$0.handleMessageClick(this$0.message);
    }
}
