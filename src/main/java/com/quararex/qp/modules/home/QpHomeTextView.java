/*
 * A TextView that, after its normal drawing, paints bold white text of its own centered across the
 * width. When a number is set, it draws the number just above the vertical middle and the label
 * just below it. Otherwise it draws only the label, roughly centered vertically. The label must be
 * set before the view first draws, because both branches of onDraw measure it.
 */
package com.quararex.qp.modules.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class QpHomeTextView extends TextView {

	private String number;
	private String label;
	private TextPaint textPaint;
	private float numberTextSize;
	private float labelTextSize;
	private Rect textBounds;
	
	/**
	 * Stored as a string so onDraw can measure and draw it directly, and invalidate schedules that
	 * redraw.
	 */
	public final void setNumber(final int number) {
		this.number = String.valueOf(number);
		invalidate();
	}
	
	/**
	 * Does not invalidate, so a changed label appears only at the next redraw.
	 */
	public final void setLabel(final String label) {
		this.label = label;
	}
	
	public QpHomeTextView(Context context) {
		super(context);
		init();
	}
	
	public QpHomeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public QpHomeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.WHITE);
		// Converts the fixed sizes to pixels; at density 2 the number is 60px and the label 40px.
		final float density = getResources().getDisplayMetrics().density;
		numberTextSize = density * 30;
		labelTextSize = density * 20;
		textBounds = new Rect();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float density = getResources().getDisplayMetrics().density;
		final float paddingBottom = density * 2;
		if (number != null) {
			textPaint.setTextSize(numberTextSize);
			textPaint.getTextBounds(number, 0, number.length(), textBounds);
			// The subtraction and the division by 2 are done in int before conversion to float, so
			// a width of 201 with text 50 wide gives an x of 75, not 75.5.
			final float numberX = (getMeasuredWidth() - (textBounds.right - textBounds.left)) / 2;
			// The baseline sits 4dp above the middle, so the number's glyphs rise above center.
			final float numberY = (getMeasuredHeight() >> 1) - paddingBottom * 2;
			canvas.drawText(number, numberX, numberY, textPaint);
			
			textPaint.setTextSize(labelTextSize);
			textPaint.getTextBounds(label, 0, label.length(), textBounds);
			final float labelX = (getMeasuredWidth() - (textBounds.right - textBounds.left)) / 2;
			// The label's baseline is pushed below the middle by its full measured height, so it
			// stays clear of the number above.
			final float labelY = (getMeasuredHeight() >> 1) + textBounds.bottom - textBounds.top;
			canvas.drawText(label, labelX, labelY, textPaint);
		}
		else {
			textPaint.setTextSize(labelTextSize);
			textPaint.getTextBounds(label, 0, label.length(), textBounds);
			final float labelX = (getMeasuredWidth() - (textBounds.right - textBounds.left)) / 2;
			// Moving the baseline down by half the text height places the label's glyphs about
			// evenly across the middle.
			final float labelY = (getMeasuredHeight() >> 1) + (textBounds.bottom - textBounds.top) / 2;
			canvas.drawText(label, labelX, labelY, textPaint);
		}
		
	}

}
