/*
 * Renders a recipient as an image inside text. The constructor inflates a TextView from
 * recipient_view and holds it in a FrameLayout whose drawing cache is turned on. setEllipsizedText
 * sets the chip's text, and getDrawable measures, lays out and snapshots the container into a
 * BitmapDrawable each time it is called. Because the snapshot shows whatever text is current,
 * setEllipsizedText must run before the span is drawn. getSize adjusts the line's font metrics so
 * the chip sits vertically centred around text of the size given at construction.
 */
package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quararex.youni.R;

public class RecipientSpan extends DynamicDrawableSpan {
	/**
	 * Mode 0 is MeasureSpec.UNSPECIFIED, so measuring with it lets the container take the natural
	 * size of its content.
	 */
	private static final int unspecifiedMeasureSpec = android.view.View.MeasureSpec
			.makeMeasureSpec(0, 0);
	private final FrameLayout container;
	private final Resources resources;
	private float textSize;
	private TextView textView;

	public RecipientSpan(Context context, float textSize, boolean selected) {
		textView = (TextView) LayoutInflater.from(context).inflate(
				R.layout.recipient_view, null);

		// A selected chip gets the pressed background and white text. An unselected chip keeps the
		// layout's own styling.
		if (selected) {
			textView.setBackgroundResource(R.drawable.bg_newchat_body_clicked);
			textView.setTextColor(Color.parseColor("#ffffff"));
		}

		container = new FrameLayout(context);
		container.addView(textView);
		// getDrawable turns this cache into the bitmap.
		container.setDrawingCacheEnabled(true);
		this.textSize = textSize;
		resources = context.getResources();
	}

	/**
	 * When max is positive and the text is wider than max pixels, characters are dropped from the
	 * end until the remaining prefix fits in max minus the width of "...". For example, with a max
	 * of 100 and "..." 12 px wide, the prefix must be at most 88 px. Widths use the TextView's own
	 * text size. If no prefix fits, the result is just "...".
	 */
	public final void setEllipsizedText(String text, int max) {
		String text2 = text;
		if (max > 0) {
			Paint paint = new Paint();
			paint.setTextSize(textView.getTextSize());
			if (paint.measureText(text) > (float) max) {
				float ellipsisWidth = paint.measureText("...");
				int i = text.length();
				// The pre-decrement means the first width measured is already one character
				// shorter than the full text.
				while (i > 0 && paint.measureText(text, 0, --i) > (float) max
						- ellipsisWidth)
					;
				if (i < text.length())
					text2 = text.substring(0, i) + "...";
			}
		}
		textView.setText(text2);
	}

	@Override
	public Drawable getDrawable() {
		container.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);
		container.layout(0, 0, container.getMeasuredWidth(),
				container.getMeasuredHeight());
		Drawable drawable = new BitmapDrawable(resources,
				container.getDrawingCache());
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		return drawable;
	}

	@Override
	public int getSize(Paint paint, CharSequence charsequence, int start,
			int end, android.graphics.Paint.FontMetricsInt fontmetricsInt) {
		int i = super.getSize(paint, charsequence, start, end, fontmetricsInt);
		if (fontmetricsInt != null && container.getChildAt(0) instanceof TextView) {
			Paint paint1 = new Paint();
			paint1.setTextSize(textSize);
			android.graphics.Paint.FontMetricsInt fontmetricsint1 = paint1
					.getFontMetricsInt();
			// f is half the gap between the line's descent-to-top height and the chip font's
			// bottom-to-top height. Padding the chip font by f on each side makes the reported
			// metrics as tall as the line. For example, with a line height of 40 and a chip height
			// of 30, f is 5, so a chip top of -28 becomes -33 and a chip bottom of 2 becomes
			// (int)(2 + 5 + 0.5) = 7.
			float f = (float) (fontmetricsInt.descent - fontmetricsInt.top - (fontmetricsint1.bottom - fontmetricsint1.top)) / (float) 2;
			fontmetricsInt.bottom = (int) ((float) fontmetricsint1.bottom + f + 0.5F);
			fontmetricsInt.descent = fontmetricsInt.bottom;
			fontmetricsInt.top = (int) ((float) fontmetricsint1.top - f);
			fontmetricsInt.ascent = fontmetricsInt.top;
		}
		return i;
	}
}
