/*
 * A TextView that acts as a checkable tab. Its checked flag adds state_checked to the drawable
 * state, so state-list backgrounds and colors react, and onDraw paints a white bar centered on the
 * bottom edge while it is checked. setChecked refreshes the drawable state and redraws.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class SearchRadioButton extends TextView implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	boolean checked;

	Paint indicatorPaint;

	int indicatorHeight;

	int indicatorWidth;

	public SearchRadioButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final float density = context.getResources().getDisplayMetrics().density;
		// The bar is 2 dp by 40 dp, rounded to the nearest pixel: at density 1.5 that gives 3 px
		// by 60 px.
		indicatorHeight = (int) (2 * density + 0.5f);
		indicatorWidth = (int) (40 * density + 0.5f);

		indicatorPaint = new Paint();
		indicatorPaint.setColor(0xffffffff);
	}

	@Override
	protected int[] onCreateDrawableState(final int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (isChecked()) {
			final int top = getMeasuredHeight() - indicatorHeight;
			// The bar is centered horizontally: a 200 px wide view with a 60 px bar draws from x
			// 70 to 130.
			final int left = (getMeasuredWidth() - indicatorWidth) / 2;
			canvas.drawRect(left, top, left + indicatorWidth, getMeasuredHeight(),
					indicatorPaint);
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(final boolean checked) {
		this.checked = checked;
		refreshDrawableState();
		invalidate();
	}

	@Override
	public void toggle() {
		checked = !checked;
	}

}
