/*
 * Draws a horizontally centred row of same-size bitmaps, one per dot, and the dot at selectedIndex
 * uses the second image. setDots must run before measuring or drawing, because it loads the
 * bitmaps and sets the dot size and the view's height. Both bitmaps are recycled when the view is
 * detached.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsView extends View {
	private int dotCount = 5;
	private int dotWidth;
	private int dotHeight;
	private int dotSpacing;
	private Bitmap dotOnBitmap;
	private Bitmap dotOffBitmap; 
	private Paint paint = new Paint();
	private int selectedIndex = 0;
	
	public DotsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final void setDots(int count, int selectedIndex, int dotSpacing,
			int imageId, int selectedImageId) {
		this.dotCount = count;
		this.selectedIndex = selectedIndex;
		// Converts dp to pixels, rounding to nearest; for example, 4 dp at density 1.5 gives 6.5,
		// which becomes 6.
		this.dotSpacing = (int) (getContext().getResources().getDisplayMetrics().density * dotSpacing + 0.5f);
		dotOnBitmap = BitmapFactory.decodeResource(getContext().getResources(),
				imageId);
		dotOffBitmap = BitmapFactory.decodeResource(getContext().getResources(),
				selectedImageId);
		// Both images are laid out using the first image's size.
		dotWidth = dotOnBitmap.getWidth();
		dotHeight = dotOnBitmap.getHeight();
	}
	
	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		invalidate();
	}
	
	public final void setDotCount(int count) {
		this.dotCount = count;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the width the parent offers, but fixes the height to one dot.
		setMeasuredDimension(getMeasuredWidth(), dotHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // The left margin that centres the row; for example, a width of 200 with 5 dots 10 wide
        // and spacing 6 gives (200 - 50 - 24) / 2 = 63.
        int pad = (getMeasuredWidth() - dotCount * dotWidth - (dotCount - 1) * dotSpacing) >> 1;
        for (int i = 0; i < dotCount; i++) {
            canvas.drawBitmap(selectedIndex == i ? dotOffBitmap : dotOnBitmap, pad + i * dotWidth + i * dotSpacing, 0f, paint);
        }
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (dotOnBitmap != null) {
			dotOnBitmap.recycle();
		}
		if (dotOffBitmap != null) {
			dotOffBitmap.recycle();
		}
	}
}
