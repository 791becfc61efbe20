/*
 * BitmapLoader callback for MoreGridAdapter. When a bitmap arrives, it finds the ImageView in the
 * container whose tag equals the URL and posts the image to the UI thread, but only while the
 * activity is not finishing. The adapter's context must be an Activity for the casts to succeed.
 */
package com.quararex.youni.modules;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quararex.youni.modules.plugin.BitmapLoader;

final class NewInputViewWithOneRow$MoreGridAdapter$1 implements BitmapLoader.BitmapCallback {
    final NewInputViewWithOneRow.MoreGridAdapter adapter;
    private final ViewGroup container;

    NewInputViewWithOneRow$MoreGridAdapter$1(NewInputViewWithOneRow.MoreGridAdapter newInputViewWithOneRow$MoreGridAdapter, ViewGroup _container) {
        this.adapter = newInputViewWithOneRow$MoreGridAdapter;
        this.container = _container;
    }

    @Override
    public final void onBitmapLoaded(String url, Bitmap bitmap) {
        try {
            if (this.container != null && bitmap != null) {
                // The lookup goes by tag, not by a stored view reference. A recycled cell whose
                // tag now holds another URL is not found, so it never receives this image.
                ImageView iv = (ImageView) this.container.findViewWithTag(url);
                if (iv != null && this.adapter.inputView.context != null && !((Activity) this.adapter.inputView.context).isFinishing()) {
                    ((Activity) this.adapter.inputView.context).runOnUiThread(new NewInputViewWithOneRow$MoreGridAdapter$1$1(this, iv, bitmap));
                }
            }
        } catch (Exception e) {
        }
    }
}
