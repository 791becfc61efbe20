/*
 * FrameLayout that always measures itself at exactly two thirds of the width its parent offers and
 * passes the height spec through unchanged.
 */
package com.quararex.youni.inbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixWidthFrameLayout extends FrameLayout {
	public FixWidthFrameLayout(Context context) {
		super(context);
	}

	public FixWidthFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixWidthFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer division truncates, so an offered width of 1000 gives exactly 666, whatever mode
		// the parent's width spec had.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(
						MeasureSpec.getSize(widthMeasureSpec) * 2 / 3,
						MeasureSpec.EXACTLY), heightMeasureSpec);
	}
}
