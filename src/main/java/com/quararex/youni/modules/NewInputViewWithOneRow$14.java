/*
 * Item click on the emotion package grid. When a listener is set, it returns the input to
 * NORMAL_MODE, hides the tips and reports the package's id, name, type and cover URL. With no
 * listener, a click does nothing.
 */
package com.quararex.youni.modules;

import android.view.View;
import android.widget.AdapterView;

import com.quararex.youni.emotion.EmotionPackageInfo;

import java.util.ArrayList;

final class NewInputViewWithOneRow$14 implements AdapterView.OnItemClickListener {
    private final ArrayList list;
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$14(NewInputViewWithOneRow row, ArrayList items) {
        this.inputView = row;
        this.list = items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside the list is ignored.
        if (position < this.list.size() && position >= 0) {
            EmotionPackageInfo emotionPackage = (EmotionPackageInfo) this.list.get(position);
            if (this.inputView.listener != null) {
                this.inputView.setMode(com.quararex.youni.modules.NewInputViewWithOneRow.InputMode.NORMAL_MODE);
                this.inputView.panelController.updateTipsForVisibility(false, 513);
                this.inputView.listener.onEmotionSelected(emotionPackage.emotionId, emotionPackage.emotionName, emotionPackage.type, emotionPackage.coverUrl);
            }
        }
    }
}
