package com.quararex.youni.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.quararex.youni.widget.wheel.adapter.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel: shows the current item in the middle with its neighbours above and below.
 * Dragging moves the current item one step per item height, a tap picks the item under the
 * finger. Cyclic wheels wrap around at both ends.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean cyclic = false;

	private final List<OnWheelChangedListener> changedListeners = new LinkedList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickedListeners = new LinkedList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> scrollListeners = new LinkedList<OnWheelScrollListener>();

	private float lastY;
	private float dragged;
	private boolean scrolling;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildItems();
		}

		@Override
		public void onInvalidated() {
			rebuildItems();
		}
	};

	public WheelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public final void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		rebuildItems();
	}

	public final WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public final void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		rebuildItems();
	}

	public final int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps on a cyclic wheel and is ignored otherwise.
	 */
	public final void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			currentItem = index;
			rebuildItems();
			for (OnWheelChangedListener listener : changedListeners) {
				listener.onChanged();
			}
		}
	}

	/**
	 * Moves to the item; there is no animation, the wheel lands on it at once.
	 */
	public final void selectItem(int index, boolean animated) {
		setCurrentItem(index);
	}

	public final void addChangedListener(OnWheelChangedListener listener) {
		changedListeners.add(listener);
	}

	public final void addClickedListener(OnWheelClickedListener listener) {
		clickedListeners.add(listener);
	}

	public final void addScrollListener(OnWheelScrollListener listener) {
		scrollListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/** The adapter index shown in row {@code row}, or -1 for an empty row. */
	private int indexOfRow(int row) {
		int count = getItemsCount();
		int index = currentItem - VISIBLE_ITEMS / 2 + row;
		if (count == 0) {
			return -1;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return -1;
			}
			index = ((index % count) + count) % count;
		}
		return index;
	}

	private void rebuildItems() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		for (int row = 0; row < VISIBLE_ITEMS; row++) {
			int index = indexOfRow(row);
			View item = index >= 0 ? viewAdapter.getItemView(index, null, this)
					: viewAdapter.getEmptyItemView(null, this);
			if (item == null) {
				item = new View(getContext());
			}
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		}
	}

	private int getItemHeight() {
		int height = getHeight() / VISIBLE_ITEMS;
		return height > 0 ? height : 1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragged = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float delta = event.getY() - lastY;
			lastY = event.getY();
			dragged += delta;
			int itemHeight = getItemHeight();
			if (!scrolling && Math.abs(dragged) >= itemHeight / 2f) {
				scrolling = true;
				for (OnWheelScrollListener listener : scrollListeners) {
					listener.onScrollingStarted();
				}
			}
			// Dragging down shows earlier items, dragging up later ones.
			while (Math.abs(dragged) >= itemHeight) {
				int step = dragged > 0 ? -1 : 1;
				dragged += step * itemHeight;
				setCurrentItem(currentItem + step);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : scrollListeners) {
					listener.onScrollingFinished();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int row = (int) (event.getY() / getItemHeight());
				int index = indexOfRow(Math.max(0, Math.min(VISIBLE_ITEMS - 1, row)));
				if (index >= 0) {
					for (OnWheelClickedListener listener : clickedListeners) {
						listener.onItemClicked(this, index);
					}
				}
			}
			break;
		}
		return true;
	}
}
