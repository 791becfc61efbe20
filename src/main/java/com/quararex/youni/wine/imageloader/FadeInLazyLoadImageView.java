/*
 * Lazy-load image view that paints an extra icon over its image at the top-left corner, chosen by
 * setIconType. Each icon bitmap is decoded on the first draw that needs it and recycled when the
 * view leaves the window.
 */
package com.quararex.youni.wine.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.quararex.youni.R;

public class FadeInLazyLoadImageView extends BasicLazyLoadImageView {
	
	private int iconType = 0;
	private Bitmap largeIcon;
	private Bitmap smallIcon;
	private Paint paint;
	
	public FadeInLazyLoadImageView(Context context) {
		super(context);
	}

	public FadeInLazyLoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(largeIcon!=null) {
			// Fields are nulled after recycling, so a later draw decodes the icon again.
			largeIcon.recycle();
			largeIcon = null;
		}
		if(smallIcon!=null) {
			smallIcon.recycle();
			smallIcon =null;
		}
	}
	
	/**
	 * Redraws only on a real change; type 1 selects the small icon, 2 the large one, any other
	 * value draws none.
	 */
	public final void setIconType(int type) {
		if(iconType != type) {
			iconType = type;
			invalidate();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Bitmap icon = null;
		// 1: small icon, 2: large icon
		if(iconType == 1) {
			if(smallIcon == null) {
				smallIcon = BitmapFactory.decodeResource(getResources(), R.drawable.wine_small_icon_gif);
			}
			icon = smallIcon;
		}else if(iconType == 2) {
			if(largeIcon == null) {
				largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.wine_large_icon_gif);
			}
			icon = largeIcon;
		}
		
		if(icon != null) {
			if(paint==null) {
				paint = new Paint();
			}
			canvas.drawBitmap(icon, 0,0, paint);
		}
	}
}
