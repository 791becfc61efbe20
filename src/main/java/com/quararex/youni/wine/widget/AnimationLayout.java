/*
 * Cross-fades between child views 1 and 2 of this FrameLayout, filling the incoming child through
 * PageAdapter.bindView with the current WineResource and a running page index. bindItem drives it:
 * it hides the layout when the adapter reports no social items, otherwise binds and, for mixed
 * items, posts autoScrollTask 3000 ms ahead. showingFirst picks which child is outgoing and flips
 * after each animated switch. At least three children are expected, since attaching reads child 2.
 */
package com.quararex.youni.wine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.AnimatorSet;
import com.quararex.youni.wine.model.WineResource;

public class AnimationLayout extends FrameLayout {
	public static interface PageAdapter {
		boolean hasSocialItems(WineResource resource);
		
		boolean hasMixedSocialItems(WineResource resource);
		
		boolean isItemChanged(WineResource now, WineResource next);
		
		void bindView(View view, int index, WineResource resource);
	}
	
	public static interface PageSource {
		int getScrollState();
	}
	
	private PageSource pageSource;

	public void setPageSource(PageSource pageSource) {
		this.pageSource = pageSource;
	}

	/**
	 * Grows by one on every bind; reset to 0 after an unchanged item is rebound.
	 */
	private int pageIndex;
	/**
	 * False at start, so child 2 is the outgoing (shown) page and child 1 the incoming one; true
	 * swaps the roles.
	 */
	private boolean showingFirst;
	private PageAdapter adapter;
	private WineResource currentItem;
	
	private boolean autoScrollPending;
	private AnimatorSet scheduler;
	
	// Switches to the next page every 3 seconds while the page source is idle
	Runnable autoScrollTask = new Runnable() {
		@Override
		public void run() {
			if (getVisibility() == View.VISIBLE) {
				if (pageSource != null && pageSource.getScrollState() == 0) {
					switchPage(true);
				}
				
				// Re-posted even while the user is scrolling, so the switch is retried 3 s later.
				postDelayed(this, 3000);
			}
		}
	};

	public AnimationLayout(Context context) {
		super(context);
	}
	
	public AnimationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AnimationLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Hides the incoming child so only the outgoing one shows at first.
		getIncomingView().setVisibility(View.GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (scheduler != null) {
			scheduler.cancel();
		}
		
		stopAutoScroll();
		
		super.onDetachedFromWindow();
	}

	private void stopAutoScroll() {
		autoScrollPending = false;
		removeCallbacks(autoScrollTask);
	}

	/**
	 * Example with showingFirst false: child 1 is bound and faded in over 500 ms, child 2 is faded
	 * out and gone, then showingFirst becomes true.
	 */
	private void switchPage(boolean animation) {
		if (adapter == null) {
			return;
		}
		
		// Without animation the shown child is rebound in place and showingFirst is left alone.
		if (!animation) {
			adapter.bindView(getOutgoingView(), pageIndex++, currentItem);
			return;
		}
		
		adapter.bindView(getIncomingView(), pageIndex++, currentItem);

		AlphaAnimation out = new AlphaAnimation(1, 0);
		out.setDuration(500);
		
		View wv = getOutgoingView();
		
		if (wv == null) {
			return;
		}
		
		wv.setAnimation(out);
		wv.setVisibility(View.GONE);

		wv = getIncomingView();
		
		if (wv == null) {
			return;
		}

		AlphaAnimation in = new AlphaAnimation(0, 1);
		in.setDuration(500);
		wv.setAnimation(in);
		wv.setVisibility(View.VISIBLE);
		
		showingFirst = !showingFirst;
	}

	private View getOutgoingView() {
		return showingFirst ? getChildAt(1) : getChildAt(2);
	}

	private View getIncomingView() {
		return showingFirst ? getChildAt(2) : getChildAt(1);
	}
	
	public final void bindItem(PageAdapter adapter, WineResource item) {
		this.adapter = adapter;
		
		boolean pageAviliable = adapter.hasSocialItems(item);
		
		if (!pageAviliable) {
			setVisibility(View.GONE);
			removeCallbacks(autoScrollTask);
		} else {
			setVisibility(View.VISIBLE);

			// Compares against the previous item, which is null on the first call.
			boolean same = !adapter.isItemChanged(currentItem, item);
			
			currentItem = item;

			if (same) {
				switchPage(false);
				pageIndex = 0;
			} else {
				switchPage(true);
			}

			if (pageAviliable && adapter.hasMixedSocialItems(item)) {
				if (getVisibility() == VISIBLE || !autoScrollPending) {
					autoScrollPending = true;
					// Removing first keeps a single pending post.
					removeCallbacks(autoScrollTask);
					postDelayed(autoScrollTask, 3000);
				}
			} else {
				stopAutoScroll();
			}
		}
	}
	
}
