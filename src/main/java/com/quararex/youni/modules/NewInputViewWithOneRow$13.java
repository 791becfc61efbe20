/*
 * Long-press handler for a grid of EmotionPackageInfo items. It picks a preview background from
 * the item's column, hides the tips, enables the ThreadGate and shows the shared preview anchored
 * to the pressed view.
 */
package com.quararex.youni.modules;

import android.view.View;
import android.widget.AdapterView;

import com.quararex.youni.R;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.utils.EmotionUtils;

import java.util.ArrayList;

final class NewInputViewWithOneRow$13 implements AdapterView.OnItemLongClickListener {
    private final ArrayList list;
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$13(NewInputViewWithOneRow row, ArrayList items) {
        this.inputView = row;
        this.list = items;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // A position outside the list returns false, which leaves the long press unconsumed.
        if (position >= this.list.size() || position < 0) {
            return false;
        }
        EmotionPackageInfo emotionPackage = (EmotionPackageInfo) this.list.get(position);
        // The grid is treated as four columns. Column 0 gets the left-edge background, column 3
        // the right-edge one, and the rest the middle one. For example, position 7 gives 7 % 4 =
        // 3, so it uses the right background.
        switch (position % 4) {
            case 0:
                emotionPackage.state = R.drawable.bg_emotion_preview_left;
                break;
            case 3:
                emotionPackage.state = R.drawable.bg_emotion_preview_right;
                break;
            default:
                emotionPackage.state = R.drawable.bg_emotion_preview_middle;
                break;
        }
        this.inputView.panelController.updateTipsForVisibility(false, 513);
        EmotionUtils.ThreadGate.getInstance().enable();
        EmotionUtils.showPreview(EmotionUtils.EmotionPreview.getInstance(this.inputView.context), emotionPackage, v);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
