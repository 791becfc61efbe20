package com.quararex.qp.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * The pull-to-refresh header of RefreshableListView: as tall as the user pulls it, ready to
 * refresh once it shows its whole content, and held open while the refresh runs.
 */
public class RefreshHeader extends LinearLayout {
	RefreshableListView.PullListener pullListener;
	private final RefreshableListView list;
	private boolean over;

	public RefreshHeader(Context context, RefreshableListView list) {
		super(context);
		this.list = list;
		setOrientation(VERTICAL);
		setGravity(Gravity.BOTTOM);
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	/** The height that shows the whole header content. */
	private int readyHeight() {
		if (getChildCount() == 0) {
			return 0;
		}
		View content = getChildAt(0);
		content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return content.getMeasuredHeight();
	}

	public final boolean isReady() {
		int ready = readyHeight();
		return ready > 0 && getLayoutParams().height >= ready;
	}

	/** Follows the pull; tells the listener when the pull passes or falls back under ready. */
	public final void updateHeight(int height) {
		applyHeight(Math.max(0, height));
		boolean nowOver = isReady();
		if (nowOver != over && pullListener != null) {
			pullListener.onPullMove(this, nowOver);
		}
		over = nowOver;
	}

	/** Closing the header (height 0) ends the pull and lets the list take touches again. */
	public final void setHeaderHeight(int height) {
		applyHeight(height);
		if (height == 0) {
			over = false;
			if (pullListener != null) {
				pullListener.onPullEnd(this);
			}
			list.setState(0);
		}
	}

	/** Opens the header fully, as a pull released over ready leaves it. */
	public final void finishRefresh() {
		applyHeight(readyHeight());
		over = true;
	}

	/** Shows the loading state and runs the refresh off the UI thread. */
	public final void refresh(Runnable task) {
		applyHeight(readyHeight());
		if (pullListener != null) {
			pullListener.onPullStart(this);
		}
		new Thread(task).start();
	}

	private void applyHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = height;
		setLayoutParams(lp);
	}
}
