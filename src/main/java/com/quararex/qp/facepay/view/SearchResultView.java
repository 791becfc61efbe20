/*
 * Shows search results as a pool of ResultItem children: five are placed by hand around the screen
 * and the rest form a staggered two-column trail below it. setResults binds payees to items, hides
 * leftover items and queues new or reused ones, which then load one at a time because each
 * finished load calls onItemLoaded to start the next. Measure and layout both rely on the width
 * and height captured on the first measure pass.
 */
package com.quararex.qp.facepay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.quararex.qp.facepay.model.Payee;

import java.util.ArrayList;

public class SearchResultView extends ViewGroup implements ResultItem.ResultItemListener {
	
	/**
	 * results holds the shown data, itemViews is the pool of children by index, and idleItems is
	 * the queue of items waiting to load.
	 */
	private ArrayList<Payee> results = new ArrayList<Payee>();
	private ArrayList<ResultItem> itemViews = new ArrayList<ResultItem>();
	private ArrayList<ResultItem> idleItems = new ArrayList<ResultItem>();
	private boolean loading;
	private float density;
	private int width, height, itemSize;
	private ScrollView scrollView;
	private Scroller scroller;
	
	public SearchResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		itemSize = (int)(200 * density);
		scroller = new Scroller(getContext());
	}

	public final void setScrollView(ScrollView scrollView2) {
		scrollView = scrollView2;
	}
	
	public final void setResults(ArrayList<Payee> payees) {
		results.clear();
		results.addAll(payees);
		final int size = payees.size();
		
		ResultItem item = null;
		for (int i=0; i<size; i++) {			
			item = obtainItem(i);
			item.bind(results.get(i));
		}
		// Extra pooled items are hidden with GONE and dropped from the load queue, but stay
		// children for later reuse.
		if (itemViews.size() > size) {
			for (int i=size; i<itemViews.size(); i++) {				
				item = itemViews.get(i);													
				item.setVisibility(GONE);				
				idleItems.remove(item);
			}
		}
		
		requestLayout();
		loadNext();
	}
	
	private ResultItem obtainItem(int index) {
		ResultItem item = null;
		// New items join the pool and the load queue while hidden. A reused GONE item is queued
		// again, but one already VISIBLE or INVISIBLE is returned without being queued.
		if (index >= itemViews.size()) {
			item = new ResultItem(getContext());
			itemViews.add(item);
			addView(item);
			idleItems.add(item);
			item.setVisibility(INVISIBLE);
		} else {
			item = itemViews.get(index);
			if (item.getVisibility() == GONE) {
				idleItems.add(item);
				item.setVisibility(INVISIBLE);
			}
		}
		return item;
	}
	
	private void loadNext() {
		// The loading flag allows one load at a time; onItemLoaded clears it and pulls the next
		// item.
		if (!idleItems.isEmpty() && !loading) {
			loading = true;
			ResultItem item = idleItems.remove(0);
			item.setVisibility(VISIBLE);
			item.setListener(this);
			item.load();
		}
	}

	@Override
	public final void onItemLoaded() {
		loading = false;
		loadNext();		
	}
	
	@Override
	public void computeScroll() {
		// Scrolls the attached ScrollView to the scroller's current Y on each frame, so
		// setScrollView must be called before the scroller runs.
		if (scroller.computeScrollOffset()) {
			scrollView.scrollTo(0, scroller.getCurrY());
			postInvalidate();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int size = results.size();
		final int centerx = width;
		final int centery = height;
		int x, y;
		View view = null;
		// Each item is centered on (x, y), using its measured size and the width and height from
		// the first measure.
		for (int i=0; i<size; i++) {
			view = obtainItem(i);
			
			if (i == 0) {
				x = centerx >> 1;
				y = (int)((centery >> 1)-30*density);
			} else if (i == 1) {
				x = (int)((centerx >> 2)-15*density);
				y = (int)((centery >> 2)-10*density);
			} else if (i == 2) {
				x = (centerx >> 2) + (centerx >> 1);
				y = (int)((centery >> 2)-50*density);
			} else if (i == 3) {
				x = (centerx >> 2) + (centerx >> 1);
				y = (int)((centery >> 1)+(centery >> 2)-40*density);
			} else if (i == 4) {
				x = (int)((centerx >> 2)+10*density);
				y = (int)((centery >> 1)+(centery >> 2)+10*density);
			} else {
				// From the sixth item on, odd indexes fill a right column at whole rows and even
				// indexes a left column half a row lower. For example, i = 5 and i = 7 sit at
				// height and height plus one row, and i = 6 at height plus half a row.
				int count = i - 4;
				if (i%2 == 1) {
					x = (int) ((centerx >> 1)+(centerx >> 2)-15*density);
					y = centery+ (count/2)*view.getMeasuredHeight();
				} else {
					x = (int) ((centerx >> 2)+8*density);
					y = centery+ (view.getMeasuredHeight() >> 1) +
							(count-1)/2*view.getMeasuredHeight();
				}				
			}
			l = x-(view.getMeasuredWidth()>>1);
			r = x+(view.getMeasuredWidth()>>1);
			t = y-(view.getMeasuredHeight()>>1);
			b = y+(view.getMeasuredHeight()>>1);
			view.layout(l, t, r, b);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The first pass only records the size and returns without measuring the items.
		if (width == 0 || height == 0) {
			width = getMeasuredWidth();
			height = getMeasuredHeight();
			return;
		}
		final int size = results.size();
		View view = null;
		final int is = itemSize;
		for (int i=0; i<size; i++) {
			view = itemViews.get(i);
			// itemSize is passed as a raw measure spec, so its mode bits are zero (UNSPECIFIED).
			view.measure(is, is);
		}
		
		int needHeight = 0;
		// Each result past five adds half an item plus 5 dp. For example, at density 2 nine
		// results add 4 × 210 = 840 px.
		if (size > 5) {
			needHeight = (int)((size-5)*((itemSize>>1)+5*density));
		}
		if (needHeight > 0) {
			setMeasuredDimension(width, height+needHeight);
		}
	}

}
