/*
 * Long-click listener that tries the outer item's handleLongPress for the captured message first
 * and falls back to the item's context menu.
 */
package com.quararex.youni.mms.ui;

import android.view.View;

final class MessageListItem$38 implements View.OnLongClickListener {
    final /* synthetic */ MessageListItem this$0;

    private final MessageItem message;

    MessageListItem$38(MessageListItem this$0, MessageItem message) {
        super();
        this.this$0 = this$0;
        this.message = message;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled;
        // A true result from handleLongPress makes the listener return true without touching the
        // menu.
        if (this$0.handleLongPress(message)) {
            handled = true;
        } else {
            try {
                // showContextMenu is called on the list item, not on the pressed view.
                handled = this$0.showContextMenu();
            } catch (NullPointerException e) {
                // A NullPointerException here is printed and turned into a not-handled result.
                e.printStackTrace();
                handled = false;
            }
        }
        return handled;
    }
}
