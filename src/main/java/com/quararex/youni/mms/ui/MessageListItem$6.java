package com.quararex.youni.mms.ui;

import android.view.View;

/**
 * Long press opens the view's context menu and returns whether it was shown.
 */
final class MessageListItem$6 implements View.OnLongClickListener {
    final /* synthetic */ MessageListItem this$0;

    MessageListItem$6(MessageListItem this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public boolean onLongClick(View v) {
        return v.showContextMenu();
    }
}
