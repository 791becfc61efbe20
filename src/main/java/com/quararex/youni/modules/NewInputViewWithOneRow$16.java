/*
 * Long-press handler for one page of the built-in emotion grid, which has 20 cells per page. The
 * list's last cell and every twentieth cell act as delete, and a long press on them clears the
 * whole edit text. A cell holding android.R.color.transparent is padding and is not consumed. Any
 * other cell becomes an EmotionPackageInfo, which goes to the listener's onEmotionLongPressed; the
 * press is consumed even when no listener is set.
 */
package com.quararex.youni.modules;

import android.view.View;
import android.widget.AdapterView;

import com.quararex.youni.R;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.utils.EmotionManager;

import java.util.ArrayList;

final class NewInputViewWithOneRow$16 implements AdapterView.OnItemLongClickListener {
    private final ArrayList list;
    private final int page;
    final NewInputViewWithOneRow inputView;

    NewInputViewWithOneRow$16(NewInputViewWithOneRow row, ArrayList items, int pageIndex) {
        this.inputView = row;
        this.list = items;
        this.page = pageIndex;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // The delete cell sits at positions 19, 39 and so on, or at the end of a short list. A
        // long press on it empties the field, while a tap deletes a single character.
        if (position == this.list.size() - 1 || (position + 1) % 20 == 0) {
            this.inputView.editText.setText("");
            return true;
        } else if (((Integer) this.list.get(position)).intValue() == android.R.color.transparent) {
            return false;
        } else {
            EmotionPackageInfo info = new EmotionPackageInfo();
            // version carries the Integer stored in the list for this cell.
            info.version = Integer.valueOf(((Integer) this.list.get(position)).intValue());
            // The preview background here assumes five columns. For example, position 9 gives 9 %
            // 5 = 4, so it uses the right-edge background.
            switch (position % 5) {
                case 0:
                    info.state = R.drawable.bg_emotion_preview_left;
                    break;
                case 4:
                    info.state = R.drawable.bg_emotion_preview_right;
                    break;
                default:
                    info.state = R.drawable.bg_emotion_preview_middle;
                    break;
            }
            // The global emotion index is page * 20 + position, so page 2, position 3 reads entry
            // 43. The square brackets around the text are stripped for the description.
            info.description = EmotionManager.getEmotionText((this.page * 20) + position).replaceAll("\\[|\\]", "");
            if (this.inputView.listener != null) {
                this.inputView.listener.onEmotionLongPressed(info, v);
            }
            return true;
        }
    }
}
