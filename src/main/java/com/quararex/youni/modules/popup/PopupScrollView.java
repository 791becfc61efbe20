package com.quararex.youni.modules.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quararex.sdw.woa.util.DebugLogger;

public class PopupScrollView extends ScrollView {

	public PopupScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		DebugLogger.debug("PopupScrollView", "onLayout changed" + changed + " l = " + l + ", t = " + t + ", r = " + r + ", b = " + b);
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first child must exist and be a TextView; any other child type throws
		// ClassCastException here.
		TextView child = (TextView)getChildAt(0);
		// Measuring first gives the TextView its layout, so the line count read below matches the
		// current width.
		measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
		int childWidth = Math.max(0, child.getMeasuredWidth());
		int childHeight = Math.max(0, child.getMeasuredHeight());
		int w = childWidth + (this.getPaddingLeft() + this.getPaddingRight());
		int h = childHeight + (this.getPaddingTop() + this.getPaddingBottom());
        	int measuredWidth = Math.max(w, getSuggestedMinimumWidth());
        	int measuredHeight = Math.max(h, getSuggestedMinimumHeight());
        	
        	final Drawable drawable = getForeground();
        	if (drawable != null) {
            	measuredHeight = Math.max(measuredHeight, drawable.getMinimumHeight());
            	measuredWidth = Math.max(measuredWidth, drawable.getMinimumWidth());
        	}
        	
        	int childMeasuredHeight = child.getMeasuredHeight();
        	int lineCount = child.getLineCount();
        	
        	DebugLogger.debug("PopupScrollView", "childMeasuredWidth = " + child.getMeasuredWidth() + ", childMeasuredHeight = " + child.getMeasuredHeight() + ", lineCount = " + child.getLineCount());
        	
        	// Limit the visible height to five lines of text
        	if (child.getLineCount() > 5) {
        		// Assumes equal line heights and truncates, so 8 lines measuring 200 px give 200 *
        		// 5 / 8 = 125 px, enough for five lines while the rest scrolls.
        		childMeasuredHeight = childMeasuredHeight * 5 / lineCount;
        		DebugLogger.debug("PopupScrollView", "childMeasuredHeight = " + childMeasuredHeight);
        	}
        	
		// Width follows the child plus padding, and height follows the possibly capped child
		// height.
		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(childMeasuredHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		DebugLogger.debug("PopupScrollView", "w = " + w + ", h = " + h + ", oldw = " + oldw + ", oldh = " + oldh);
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
