package com.quararex.qp.facepay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows are deleted by swiping them away; the swipe is watched by a
 * SwipeTouchListener and the deletion is left to the OnItemDeleteListener.
 */
public class DragDeleteListView extends ListView {

	public interface OnItemDeleteListener {
		void onItemDelete(int position);
	}

	private OnItemDeleteListener deleteListener;
	private SwipeTouchListener swipeListener;

	public DragDeleteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setOnItemDeleteListener(OnItemDeleteListener listener) {
		deleteListener = listener;
	}

	public final void setSwipeListener(SwipeTouchListener listener) {
		swipeListener = listener;
	}

	/** The adapter set on the list, without the header wrapper. */
	public final ListAdapter getListAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	/** Called when a row was swiped away. */
	final void deleteItem(int position) {
		if (deleteListener != null) {
			deleteListener.onItemDelete(position);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
		// A horizontal swipe in progress keeps the touches from the list's own scrolling.
		if (swipeListener != null && swipeListener.isSwiping()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
