/*
 * Shows an image stretched to fill a fixed 47dp square, whatever size the parent offers;
 * getIconSize recomputes that same size.
 */
package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.widget.ImageView;

import com.quararex.youni.modules.sprite.desktop.DisplayUtils;

public class SquareIcon extends ImageView {
    private int size;

    public SquareIcon(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        this.size = DisplayUtils.dpToPx(context, 47.0F);
    }

    @Override
    protected void onMeasure(int w, int h) {
        // The measure spec is ignored, so a parent's wrap or match sizes have no effect.
        setMeasuredDimension(this.size, this.size);
    }

    public final int getIconSize() {
        return DisplayUtils.dpToPx(getContext(), 47.0F);
    }
}
