/*
 * Click counterpart of the long-press handler for a page of 20 built-in emotion cells. A tap on
 * the delete cell sends one delete key press to the edit text. Transparent padding cells are
 * ignored. Any other cell's text, at index page * 20 + position, is passed to access$3200, and
 * then the tips are hidden.
 */
package com.quararex.youni.modules;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.quararex.youni.utils.EmotionManager;

import java.util.ArrayList;

final class NewInputViewWithOneRow$17 implements AdapterView.OnItemClickListener {
    private final ArrayList list;
    private final int page;
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$17(NewInputViewWithOneRow row, ArrayList items, int pageIndex) {
        this.inputView = row;
        this.list = items;
        this.page = pageIndex;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        long t;
        if (position < this.list.size() && position >= 0) {
            if (position == this.list.size() - 1 || (position + 1) % 20 == 0) {
                t = System.currentTimeMillis();
                // A synthetic KEYCODE_DEL down event with event and down time both set to now and
                // a repeat count of 0. The edit text handles it like a backspace press, removing
                // one character or one span.
                this.inputView.editText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
                return;
            }
            if (((Integer) this.list.get(position)).intValue() == android.R.color.transparent) {
                return;
            }
            NewInputViewWithOneRow.access$3200(this.inputView, EmotionManager.getEmotionText((this.page * 20) + position));
            this.inputView.panelController.updateTipsForVisibility(false, 513);
        }
    }
}
