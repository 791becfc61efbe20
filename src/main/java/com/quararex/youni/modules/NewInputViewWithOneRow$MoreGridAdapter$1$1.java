/*
 * Runnable that sets a loaded bitmap on an ImageView. It keeps both as fields so a loader callback
 * can hand them to the UI thread through runOnUiThread.
 */
package com.quararex.youni.modules;

import android.graphics.Bitmap;
import android.widget.ImageView;

final class NewInputViewWithOneRow$MoreGridAdapter$1$1 implements Runnable {
    private final ImageView imageView;
    private final Bitmap bitmap;
    final NewInputViewWithOneRow$MoreGridAdapter$1 outer;

    NewInputViewWithOneRow$MoreGridAdapter$1$1(NewInputViewWithOneRow$MoreGridAdapter$1 o, ImageView iv, Bitmap _bitmap) {
        this.outer = o;
        this.imageView = iv;
        this.bitmap = _bitmap;
    }

    @Override
    public final void run() {
        this.imageView.setImageBitmap(this.bitmap);
    }
}
