/*
 * A FrameLayout that turns on custom child drawing order in each constructor, so
 * getChildDrawingOrder decides which child is painted at each step. It reverses that order while
 * reverseOrder is true.
 */
package com.quararex.youni.wine.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LayerCanChangeView extends FrameLayout {

	private boolean reverseOrder = false;

	public LayerCanChangeView(Context context) {
		super(context);
		this.setChildrenDrawingOrderEnabled(true);
	}

	public LayerCanChangeView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setChildrenDrawingOrderEnabled(true);
	}

	public LayerCanChangeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (reverseOrder) {
			// With 3 children, step 0 draws child 2 and step 2 draws child 0, so the first-added
			// child ends on top.
			return childCount - 1 - i;
		} else {
			return super.getChildDrawingOrder(childCount, i);
		}
	}
}
