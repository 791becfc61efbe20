package com.quararex.youni.modules.sprite.setting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Makes the square preview of a sprite portrait: the centre square of the source, scaled to
 * PREVIEW_SIZE pixels. The result is always a new bitmap, so the caller may recycle the source.
 */
public final class BitmapResizer {

    static final int PREVIEW_SIZE = 200;

    private BitmapResizer() {
    }

    public static Bitmap resize(Bitmap src) {
        int side = Math.min(src.getWidth(), src.getHeight());
        int left = (src.getWidth() - side) / 2;
        int top = (src.getHeight() - side) / 2;
        Bitmap out = Bitmap.createBitmap(PREVIEW_SIZE, PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, new Rect(left, top, left + side, top + side),
                new Rect(0, 0, PREVIEW_SIZE, PREVIEW_SIZE), paint);
        return out;
    }
}
