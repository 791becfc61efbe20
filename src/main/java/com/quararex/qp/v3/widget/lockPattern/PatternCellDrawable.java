/*
 * Draws one pattern cell as three concentric ovals around a fixed centre: outer ring, kernel and
 * centre dot. It recolours all three together when the cell's state changes. Colours come from
 * stateColors, indexed by state and then by layer. Sizes come from radiusRatios multiplied by the
 * cell size.
 */
package com.quararex.qp.v3.widget.lockPattern;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import android.graphics.Point;

public final class PatternCellDrawable extends Drawable {
	protected Point center;
	protected float size;
	protected int state;
	protected ShapeDrawable[] layers;

	private static final int LAYER_RING = 0; //外圈
	public static final int LAYER_KERNEL = 1; //内核
	public static final int LAYER_DOT = 2; //中间小圆点

	/**
	 * Drawn in this order, largest first, so each smaller oval stays visible on top of the larger
	 * ones.
	 */
	public static final int[] drawOrder = new int[] { LAYER_RING,LAYER_KERNEL, LAYER_DOT, };

	public static final int STATE_UP = 0; //起始状态
	public static final int STATE_DOWN = 1; // 按下状态

	/**
	 * 各层颜色（不同状态下）
	 */
	public static final int[][] stateColors = { { 0xffa3b5be, 0xffd4e0e6, 0xffa3b5be }, // STATE_UP
			{ 0xff1f8fd2, 0xffe2f5ff, 0xff1f8fd2 }, // STATE_DOWN
	};

	/**
	 * 外圈：所占比例（大小），中间，小点
	 */
	public static final float[] radiusRatios = { 0.90f, 0.85f, 0.28f };

	//size 是图像大小，center 是位置
	public PatternCellDrawable(float size, Point center) {
		// Holds one layer per entry in drawOrder, indexed by the LAYER constants.
		this.layers = new ShapeDrawable[drawOrder.length];
		this.center = center;
		this.size = size;
		this.state = STATE_UP;
		initLayers(size, center);
	}

	/**
	 * 绘制
	 * 
	 * @param canvas
	 */
	@Override
	public final void draw(Canvas canvas) {
		for (int i = 0; i < drawOrder.length; i++) {
			layers[drawOrder[i]].draw(canvas);
		}
	}

	private void initLayers(float maxSize, Point center) {
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new ShapeDrawable(new OvalShape());
			Paint paint = layers[i].getPaint();
			paint.setColor(stateColors[STATE_UP][i]);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setFilterBitmap(true);
			// Example with size 75: ring 0.90*75/2 = 33.75 → 33, kernel 31.875 → 31, dot 10.5 →
			// 10.
			int radius = (int) (radiusRatios[i] * maxSize / 2);
			layers[i].setBounds(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
		}
	}

	/**
	 * state must be STATE_UP or STATE_DOWN, because stateColors has only those two rows. Any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	public final void setState(int state) {
		layers[0].getPaint().setColor(stateColors[state][0]);
		layers[1].getPaint().setColor(stateColors[state][1]);
		layers[2].getPaint().setColor(stateColors[state][2]);
		this.state = state;
	}

	public final Point getCenter() {
		return center;
	}

	@Override
	public final int getOpacity() {
		return android.graphics.PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setAlpha(int alpha) {
		// Alpha and the colour filter are passed to every layer so the cell changes as one unit.
		for (int i = 0; i < layers.length; i++) {
			layers[i].setAlpha(alpha);
		}
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter) {
		for (int i = 0; i < layers.length; i++) {
			layers[i].setColorFilter(colorFilter);
		}
	}
}
