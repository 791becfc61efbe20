/*
 * An ImageView whose height is always its given width divided by aspectRatio. The ratio comes from
 * index 0 of the image styleable and defaults to 1/2.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quararex.youni.R;

public class FixRateImageView extends ImageView{
	private float aspectRatio = 1/2f;
	public FixRateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.image);
		aspectRatio = arr.getFloat(0, 1/2f);
		arr.recycle();
	}

	public FixRateImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is forced to an exact size: a width of 300 gives 600 with ratio 0.5, or 150
		// with ratio 2, with the result truncated toward zero.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec)/aspectRatio), MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	
}
