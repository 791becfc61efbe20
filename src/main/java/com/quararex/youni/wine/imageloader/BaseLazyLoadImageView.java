/*
 * Image view that requests images from ImageLoader by url and records which url is on screen.
 * loadUrl stores the request in pendingUrl; the loader later calls offerBitmap, and subclasses
 * accept by calling showBitmap, which sets loadedUrl.
 */
package com.quararex.youni.wine.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class BaseLazyLoadImageView extends ImageView {

	protected String loadedUrl;
	protected String pendingUrl;
	
	public BaseLazyLoadImageView(Context context) {
		super(context);
	}

	public BaseLazyLoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public abstract void showPlaceholder();
	public abstract boolean offerBitmap(Bitmap bitmap, String url);
	
	protected void loadUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("the url can not be NULL");
		}
		
		if (url.equals(loadedUrl)) {
			return;
		}
		
		pendingUrl = url;
		ImageLoader.getInstance().loadInto(this, url);
	}
	
	public final void showBitmap(Bitmap bitmap, String url) {
		super.setImageBitmap(bitmap);
		loadedUrl = url;
		
		ProgressTracker.getInstance().setProgress(url, 1.0f);
	}
	
	public final void showDrawable(Drawable drawable, String url) {
		super.setImageDrawable(drawable);
		// Content without a url clears loadedUrl, so a later loadUrl of the previous url is not
		// skipped.
		loadedUrl = null;
	}
	
	public final void showResource(int resId, String url) {
		super.setImageResource(resId);
		loadedUrl = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// A recycled bitmap cannot be drawn, so the view clears loadedUrl and requests pendingUrl
		// again; loadUrl throws if pendingUrl is empty.
		if (drawable!=null &&
				drawable instanceof BitmapDrawable && 
				((BitmapDrawable)drawable).getBitmap().isRecycled()) {
			loadedUrl = null;
			loadUrl(pendingUrl);
			return;
		} else {
			super.onDraw(canvas);
		}
	}
}
