/*
 * RelativeLayout that always answers false to hasFocusable, so it reports no focusable content
 * whatever its children hold.
 */
package com.quararex.youni.wine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NotFocusableRelativeLayout extends RelativeLayout {

	public NotFocusableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean hasFocusable() {
		return false;
	}

}
