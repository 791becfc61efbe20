/*
 * A FrameLayout subclass built from layout XML through its (Context, AttributeSet) constructor; it
 * adds private touch-tracking fields and no behaviour of its own.
 */
package com.quararex.youni.modules.backpicture.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GestureFrameLayout extends FrameLayout {

	private int mode = 0;
	private PointF startPoint = new PointF();
	private float startDistanceX = 0;
	private float startDistanceY = 0;
	private PointF lastPoint = new PointF();

	public GestureFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
