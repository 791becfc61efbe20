/*
 * A TextView that paints a dark gray rounded block behind its text, spanning from progress/max of
 * its width to the right edge, then draws the text over it.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class ShareRewardtext extends TextView {

	private Paint paint;
	private int paintColor;

	// The max value of progress
	private float max;
	// The current progress
	private float progress;

	public ShareRewardtext(Context context, AttributeSet attrs) {
		super(context, attrs);

		// default value
		this.paint = new Paint();
		this.paintColor = Color.DKGRAY;

		paint.setColor(paintColor);

	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {

		Log.d("ShareRewardtext", "Paytext in ondraw");

		final int width = getRight() - getLeft();
		// Draw orientation:
		// ^
		// <-------|
		if (max == 0 && progress == 0) {
			// When both are 0 they become 1 and 0, so the division yields 0 and the block covers
			// the full width.
			max = 1;
			progress = 0;
		}
		// With width 300, progress 1 and max 3, progressBegin is 100 and the block spans 100 to
		// 300.
		int progressBegin = (int) (width * progress / max);
		RectF rectRounds = new RectF(progressBegin, 0, width,
				getBottom() - getTop());
		canvas.drawRoundRect(rectRounds, 4, 4, paint);
		// When more than 4 px remain, a 3 px strip paints over most of the block's rounded left
		// corners.
		if ((width - progressBegin) > 4) {
			Rect rect = new Rect(progressBegin, 0, progressBegin + 3,
					getBottom() - getTop());
			canvas.drawRect(rect, paint);
		}
		// The text is drawn last, so it sits on top of the block.
		super.onDraw(canvas);
	}

}
