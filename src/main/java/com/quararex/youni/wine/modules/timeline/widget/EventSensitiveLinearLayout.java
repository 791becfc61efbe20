/*
 * A LinearLayout that swallows every touch event while touch is disabled, so neither it nor its
 * children react.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class EventSensitiveLinearLayout extends LinearLayout {
	boolean touchEnabled = true;
	public EventSensitiveLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			// Reporting the event as handled keeps it from reaching the children and the rest of
			// this layout's touch handling.
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
}
