package com.quararex.qp.facepay.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Slides a row of a DragDeleteListView sideways with the finger; a row let go more than half its
 * width away is deleted, a shorter one slides back.
 */
public class SwipeTouchListener implements View.OnTouchListener {
	private final DragDeleteListView list;
	private final int slideViewId;
	private final int touchSlop;
	private float downX, downY;
	private int position = -1;
	private View row;
	private boolean swiping;

	/**
	 * slideViewId names the child of each row that slides; 0 slides the whole row.
	 */
	public SwipeTouchListener(DragDeleteListView list, int slideViewId) {
		this.list = list;
		this.slideViewId = slideViewId;
		this.touchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
	}

	final boolean isSwiping() {
		return swiping;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			position = list.pointToPosition((int) downX, (int) downY);
			row = null;
			if (position != DragDeleteListView.INVALID_POSITION) {
				View child = list.getChildAt(position - list.getFirstVisiblePosition());
				row = (child != null && slideViewId != 0) ? child.findViewById(slideViewId) : child;
			}
			swiping = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (row == null) {
				return false;
			}
			float dx = event.getX() - downX;
			if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
				swiping = true;
			}
			if (swiping) {
				row.setTranslationX(dx);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasSwiping = swiping;
			swiping = false;
			if (row != null && wasSwiping) {
				View swiped = row;
				row = null;
				if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.abs(event.getX() - downX) > swiped.getWidth() / 2) {
					swiped.setTranslationX(0);
					list.deleteItem(position);
				} else {
					swiped.animate().translationX(0).setDuration(200).start();
				}
				return true;
			}
			row = null;
			return false;
		}
		return false;
	}
}
