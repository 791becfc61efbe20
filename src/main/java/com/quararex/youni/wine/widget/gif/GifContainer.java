/*
 * ViewGroup that centres a single GifView; setGif records the GIF's pixel size and asks the child
 * to load the URL, and onMeasure sizes the child to that size or scales it down to fit.
 */
package com.quararex.youni.wine.widget.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

public final class GifContainer extends ViewGroup {
	private GifView gifView;
	private int gifWidth;
	private int gifHeight;
	
	public GifContainer(Context context) {
		super(context);
		gifView = new GifView(context);
		addView(gifView);
	}
	
	public final void setGif(String url, int width, int height) {
		gifWidth = width;
		gifHeight = height;
		gifView.requestLayout();
		gifView.loadGif(url);
	}
	
	public final void setBitmap(Bitmap bitmap) {
		gifView.setImageBitmap(bitmap);
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		final int x = (getMeasuredWidth() - gifView.getMeasuredWidth()) / 2;
		final int y = (getMeasuredHeight() - gifView.getMeasuredHeight()) / 2;
		gifView.layout(x, y, x + gifView.getMeasuredWidth(), y + gifView.getMeasuredHeight());
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Scale the gif down to fit while keeping its aspect ratio
		if (gifWidth > w || gifHeight > h) {
			// Compares aspect ratios: a 400x200 GIF in 300x300 has 2 > 1, so height becomes
			// 200*300/400 = 150 and the child is 300x150.
			float sw = gifWidth * 1.f / gifHeight;
			float ss = w * 1.f / h;
			if (sw > ss) {
				h = gifHeight * w / gifWidth;
			} else {
				w = gifWidth * h / gifHeight;
			}
			// OR-ing the size with EXACTLY forms the measure spec directly.
			gifView.measure(w | MeasureSpec.EXACTLY, h | MeasureSpec.EXACTLY);
		} else {
			gifView.measure(gifWidth | MeasureSpec.EXACTLY, gifHeight | MeasureSpec.EXACTLY);
		}
		
	}
}
