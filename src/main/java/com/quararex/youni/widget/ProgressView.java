/*
 * Fills the view with light grey. When progress is positive, it also covers the left progress
 * fraction of the width in color and writes the count, formatted through a string resource, in
 * white text 12 × density pixels tall inside the filled part.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.youni.R;

public class ProgressView extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint textPaint = new TextPaint();
	private int count;
	private int color;
	private float progress;
	private Rect textBounds = new Rect();

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(0xffeaeaea);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

		if (progress > 0) {
			paint.setColor(color);

			// Progress is a fraction of the width; for example, 0.5 on 400 px fills 200.
			float x = progress * getWidth();
			canvas.drawRect(0, 0, x, getHeight(), paint);

			String countStr = getContext().getString(
					R.string.settings_sms_over_num, count);
			textPaint.setColor(0xffffffff);
			float density = getContext().getResources().getDisplayMetrics().density;
			textPaint.setTextSize(12 * density);
			textPaint.getTextBounds(countStr, 0, countStr.length(),
					textBounds);

			int textWidth = textBounds.right - textBounds.left;
			int textHeight = textBounds.bottom - textBounds.top;
			float pad = 6 * density;
			// The text is right-aligned in the fill with a margin of pad, and falls back to pad
			// from the left when the fill is narrower than the text plus two pads; at density 2,
			// text 60 wide gives x 128 for a fill of 200 and x 12 for a fill of 80.
			int textX = x < 2 * pad + textWidth ? (int) pad : (int) (x - textWidth
					- pad);

			// This baseline centres the text vertically; for example, a height of 40 and text 16
			// tall give 12 + 16 = 28.
			canvas.drawText(countStr, textX,
					((getHeight() - textHeight) >> 1) + textHeight, textPaint);
		}
	}

}
