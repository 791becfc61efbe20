/*
 * Lays out six clickable tiles in a grid of four columns by two rows; each tile is a FrameLayout
 * holding a centered white label with an icon. onMeasure sets the height to 3/8 of the width,
 * derives the cell size, measures each tile to its column and row span and gives it a gradient
 * background. onLayout then places each tile from the static column and row index tables. The
 * tables are indexed by child position and hold six entries, matching the six tiles initViews
 * adds.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quararex.youni.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SocialActionView extends ViewGroup implements View.OnClickListener {

	TextView[] labels;

	/**
	 * Gap between tiles and the top inset, 2.5 dp; padding is the 9 dp left and right inset.
	 */
	private int spacing;

	private int padding;

	private float cellWidth;

	private float cellHeight;

	private OnActionClickListener listener;

	/**
	 * Per-tile spans by child index. Row 0 holds tile 0 (columns 0–1) and tile 1 (column 2), row 1
	 * holds tiles 2–4 (columns 0–2), and tile 5 fills both rows of column 3.
	 */
	static final int[] columnSpans = { 2, 1, 1, 1, 1, 1 };

	static final int[] rowSpans = { 1, 1, 1, 1, 1, 2 };

	static final int[] columnIndex = { 0, 2, 0, 1, 2, 3 };

	static final int[] rowIndex = { 0, 0, 1, 1, 1, 0 };

	static final int[] backgroundColors = { 0xff0000ff, 0xff00ff00, 0xffff0000,
			0xffffff00, 0xffff00ff, 0xff00ffff };

	/**
	 * Top and bottom colors of each tile's vertical gradient, by child index.
	 */
	static final int[][] gradientColors = { { 0xff365eab, 0xff30559a },
			{ 0xfff1b040, 0xffd99e3a }, { 0xff964c93, 0xff874484 },
			{ 0xff00ce9b, 0xff00b98b }, { 0xff00bcc7, 0xff00a9b3 },
			{ 0xff0094d2, 0xff0085bd } };

	static final int[] iconResIds = { R.drawable.wine_ic_action_post,
			R.drawable.wine_ic_action_donate, R.drawable.wine_ic_action_dine,
			R.drawable.wine_ic_action_gift, R.drawable.wine_ic_action_pathfinder,
			R.drawable.wine_ic_action_trade };

	public SocialActionView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initViews();

	}

	private void initViews() {
		final float density = getResources().getDisplayMetrics().density;
		spacing = (int) (2.5f * density + 0.5f);
		padding = (int) (9 * density + 0.5f);

		labels = new TextView[6];
		// The social_actions array must hold at least six strings; string i labels tile i.
		final String[] texts = getResources().getStringArray(R.array.social_actions);
		for (int i = 0; i < 6; i++) {
			labels[i] = new TextView(getContext());
			labels[i].setTextColor(0xffffffff);
			labels[i].setGravity(Gravity.CENTER);

			labels[i].setText(texts[i]);
			// Tile 0, the wide one, puts its icon left of the text; every other tile puts it
			// above.
			if (i == 0) {
				labels[i].setCompoundDrawablesWithIntrinsicBounds(iconResIds[i], 0, 0, 0);
				labels[i].setCompoundDrawablePadding(spacing);
			} else {
				labels[i].setCompoundDrawablesWithIntrinsicBounds(0, iconResIds[i], 0, 0);
			}
			final FrameLayout cell = new FrameLayout(getContext());
			final FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
					ViewGroup.MarginLayoutParams.WRAP_CONTENT,
					ViewGroup.MarginLayoutParams.WRAP_CONTENT);
			frameLayoutParams.gravity = Gravity.CENTER;
			// The tag holds the tile index, which onClick reads back.
			cell.setTag(i);
			cell.addView(labels[i], frameLayoutParams);
			cell.setClickable(true);
			cell.setOnClickListener(this);
			addView(cell);
		}

	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r,
			final int b) {
		// Tiles are repositioned only when this view's bounds changed.
		if (changed) {
			final int left = padding;
			final int top = spacing;
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View v = getChildAt(i);
				// With padding 14, cellWidth 190 and spacing 4, column 2 starts at 14 + 380 + 8 =
				// 402.
				final int locationLeft = (int) (left + columnIndex[i] * cellWidth + columnIndex[i]
						* spacing);
				final int locationTop = (int) (top + rowIndex[i] * cellHeight + rowIndex[i]
						* spacing);
				v.layout(locationLeft, locationTop,
						locationLeft + v.getMeasuredWidth(),
						locationTop + v.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// 3:8
		final int height = (int) (width * 0.375f);
		setMeasuredDimension(width, height);

		// Four columns share the width minus both paddings and three gaps; two rows share the
		// height minus three gaps. With width 800, padding 14 and spacing 4: (800 − 28 − 12)/4 =
		// 190 and (300 − 12)/2 = 144.
		final float cellWidth = (width - padding * 2 - 3 * spacing) / 4.0f;
		final float cellHeight = (height - 3 * spacing) / 2.0f;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = getChildAt(i);
			// A two-column tile also covers the gap between its columns: 2·190 + 4 = 384.
			final int viewWidth = (int) (columnSpans[i] * cellWidth + (columnSpans[i] - 1)
					* spacing);
			final int viewHeight = (int) (rowSpans[i] * cellHeight + (rowSpans[i] - 1)
					* spacing);
			// For non-negative sizes, OR-ing with EXACTLY builds the same spec as makeMeasureSpec.
			v.measure(viewWidth | MeasureSpec.EXACTLY, viewHeight | MeasureSpec.EXACTLY);

			v.setBackgroundColor(backgroundColors[i]);
			// The background is rebuilt on every measure with the current tile height; API levels
			// below JELLY_BEAN use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.setBackgroundDrawable(buildBackground(gradientColors[i], viewHeight));
			} else {
				v.setBackground(buildBackground(gradientColors[i], viewHeight));
			}
		}
	}

	private static Drawable buildBackground(final int[] gradientColors, final int height) {
		// The normal state shows the gradient plus a 1 px translucent white line at the top.
		// Pressed adds a translucent black overlay over the whole tile. An inset of height − 1
		// (143 for a 144 px tile) confines the white layer to the top row.
		final StateListDrawable stateListDrawable = new StateListDrawable();
		final GradientDrawable normalBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
		final ColorDrawable normalLayerColor = new ColorDrawable(0x26ffffff);
		final LayerDrawable normalDrawable = new LayerDrawable(new Drawable[] {
				normalBackground, normalLayerColor });
		normalDrawable.setLayerInset(1, 0, 0, 0, height - 1);

		final GradientDrawable pressedBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
		final ColorDrawable layer0 = new ColorDrawable(0x26ffffff);
		final ColorDrawable layer1 = new ColorDrawable(0x33000000);
		final LayerDrawable pressedDrawabLayerDrawable = new LayerDrawable(
				new Drawable[] { pressedBackground, layer0, layer1 });
		pressedDrawabLayerDrawable.setLayerInset(1, 0, 0, 0, height - 1);

		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				pressedDrawabLayerDrawable);

		// The empty state set matches any state, so it must come after the pressed entry, because
		// StateListDrawable uses the first match.
		stateListDrawable.addState(new int[] {}, normalDrawable);
		return stateListDrawable;
	}

	@Override
	public void onClick(final View v) {
		if (listener != null) {
			// The index comes from the tag set in initViews.
			final int index = (Integer) v.getTag();
			switch (index) {
			case 0: {
				final OnActionClickListener actionListener = listener;
				break;
			}
			case 1: {
				final OnActionClickListener actionListener = listener;
				break;
			}
			case 2: {
				final OnActionClickListener actionListener = listener;
				break;
			}
			case 3: {
				final OnActionClickListener actionListener = listener;
				break;
			}
			case 4: {
				final OnActionClickListener actionListener = listener;
				break;
			}
			case 5: {
				final OnActionClickListener actionListener = listener;
				break;
			}
			default:
				break;
			}
		}
	}

	public static interface OnActionClickListener {
	}

}
