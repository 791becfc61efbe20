/*
 * A LinearLayout whose SearchRadioButton children act as one choice. On the first global layout it
 * checks the first child and becomes each child's click listener; a click checks every child whose
 * id equals the clicked one and unchecks the rest. Every child is cast to SearchRadioButton.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class SearchRadioGroup extends LinearLayout implements View.OnClickListener,
ViewTreeObserver.OnGlobalLayoutListener {

	OnCheckedChangeListener checkedChangeListener;

	boolean initialized = false;

	public SearchRadioGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Setup waits for a global layout pass, when the children from XML are attached.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		if (!initialized) {
			for (int i = 0; i < getChildCount(); i++) {
				if (i == 0) {
					((SearchRadioButton) getChildAt(0)).setChecked(true);
				}
				getChildAt(i).setOnClickListener(this);
				// Set only inside the loop, so with no children the setup runs again on a later
				// layout.
				initialized = true;
			}
		}
	}

	@Override
	public void onClick(final View v) {
		final int clickedViewId = v.getId();
		for (int i = 0; i < getChildCount(); i++) {
			final int viewId = getChildAt(i).getId();
			((SearchRadioButton) getChildAt(i)).setChecked(viewId == clickedViewId);
		}
		if (checkedChangeListener != null) {
			final OnCheckedChangeListener listener = checkedChangeListener;
		}
	}

	public static interface OnCheckedChangeListener {
	}

}
