/*
 * Handles taps on the "more" grid: for a position inside the list it hides the panel with code
 * 516, saves the chat list position, tells the listener the more panel closed, and then hands the
 * tapped item to the input view.
 */
package com.quararex.youni.modules;

import android.view.View;
import android.widget.AdapterView;

import com.quararex.youni.modules.chat.ChatHelper;

import java.util.ArrayList;

final class NewInputViewWithOneRow$19 implements AdapterView.OnItemClickListener {
    private final ArrayList list;
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$19(NewInputViewWithOneRow row, ArrayList items) {
        this.inputView = row;
        this.list = items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Positions outside the list are ignored.
        if (position < this.list.size() && position >= 0) {
            // Hide, save the chat position and notify the listener, all before the item is
            // handled.
            this.inputView.panelController.updateTipsForVisibility(false, 516);
            // Each list entry must be an InputItem; any other type makes this cast throw
            // ClassCastException.
            NewInputViewWithOneRow.InputItem item = (NewInputViewWithOneRow.InputItem) this.list.get(position);
            ChatHelper.saveChatListPosition();
            if (this.inputView.listener != null) {
                this.inputView.listener.onMoreDismissed();
            }
            NewInputViewWithOneRow.access$4100(this.inputView, item);
        }
    }
}
