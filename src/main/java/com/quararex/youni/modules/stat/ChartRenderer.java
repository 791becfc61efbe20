package com.quararex.youni.modules.stat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Vector;

/**
 * Draws the monthly message chart: for each month a pair of bars (the two series), the month
 * labels under them and a legend naming the series. Values come in month order, two per month;
 * labels are the month names followed by the two series names. The selected month (1-based) is
 * drawn in stronger colours.
 */
final class ChartRenderer {

	private static final int[] SERIES_COLORS = { 0xff4caf50, 0xff2196f3 };
	private static final int[] SELECTED_COLORS = { 0xff1b5e20, 0xff0d47a1 };

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float density = 1f;

	final void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	final void draw(Canvas canvas, int width, int height, Vector<Integer> values,
			Vector<String> labels, int selection) {
		if (values == null || values.isEmpty() || width <= 0 || height <= 0) {
			return;
		}
		int months = (values.size() + 1) / 2;
		int max = 1;
		for (Integer value : values) {
			max = Math.max(max, value == null ? 0 : value.intValue());
		}
		float textHeight = textPaint.getTextSize() * 1.5f;
		float chartTop = textHeight;
		float chartBottom = height - textHeight;
		float slot = width / (float) months;
		float barWidth = slot / 3;
		for (int month = 0; month < months; month++) {
			boolean selected = month + 1 == selection;
			for (int series = 0; series < 2; series++) {
				int index = month * 2 + series;
				if (index >= values.size()) {
					break;
				}
				int value = values.get(index) == null ? 0 : values.get(index).intValue();
				float left = month * slot + barWidth / 2 + series * barWidth;
				float top = chartBottom - (chartBottom - chartTop) * value / max;
				barPaint.setColor(selected ? SELECTED_COLORS[series] : SERIES_COLORS[series]);
				canvas.drawRect(left, top, left + barWidth, chartBottom, barPaint);
			}
			if (labels != null && month < labels.size()) {
				canvas.drawText(labels.get(month), month * slot + slot / 2, height - textHeight / 4, textPaint);
			}
		}
		// Legend: the two series names after the month names.
		if (labels != null) {
			for (int series = 0; series < 2; series++) {
				int index = months + series;
				if (index >= labels.size()) {
					break;
				}
				float x = width * (series + 1) / 3f;
				barPaint.setColor(SERIES_COLORS[series]);
				canvas.drawRect(x - 6 * density - textPaint.measureText(labels.get(index)) / 2, textHeight / 4,
						x - 2 * density - textPaint.measureText(labels.get(index)) / 2, textHeight * 3 / 4, barPaint);
				canvas.drawText(labels.get(index), x, textHeight * 3 / 4, textPaint);
			}
		}
	}
}
