package com.quararex.youni.mms.ui;

import android.view.View;

/**
 * Click listener that routes the item's current message to the card-click handling.
 */
final class MessageListItem$7 implements View.OnClickListener {
    final /* synthetic */ MessageListItem this$0;

    MessageListItem$7(MessageListItem this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        this$0.handleCardClick(this$0.message);
    }
}
