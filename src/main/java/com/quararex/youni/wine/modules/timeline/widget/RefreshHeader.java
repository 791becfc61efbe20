package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pull-down header of a RefreshableListView. Its visible height follows the pull; once the
 * whole content shows, releasing starts the refresh. The callback is told when the content
 * becomes ready to release, when loading starts and when the header is put back.
 */
public class RefreshHeader extends ViewGroup {
	RefreshableListView.HeaderCallback callback;
	protected final RefreshableListView listView;
	private int visibleHeight;
	private int contentHeight;
	private boolean ready;

	public RefreshHeader(Context context, RefreshableListView listView) {
		super(context);
		this.listView = listView;
	}

	private View content() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	private int measureContent() {
		View content = content();
		if (content == null) {
			return 0;
		}
		int width = listView.getWidth();
		content.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		contentHeight = content.getMeasuredHeight();
		return contentHeight;
	}

	public final void setVisibleHeight(int height) {
		visibleHeight = Math.max(0, height);
		requestLayout();
		boolean nowReady = visibleHeight >= measureContent() && visibleHeight > 0;
		if (nowReady != ready) {
			ready = nowReady;
			if (callback != null && content() != null) {
				callback.setContent(content(), ready);
			}
		}
	}

	public final boolean canRefresh() {
		return visibleHeight >= measureContent();
	}

	/** Shows the whole content, as for a refresh started from code. */
	public final void expand() {
		setVisibleHeight(measureContent());
	}

	/** Keeps the content shown while the task runs on its own thread. */
	public final void startRefreshing(Runnable task) {
		setVisibleHeight(measureContent());
		if (callback != null && content() != null) {
			callback.addContent(content());
		}
		new Thread(task).start();
	}

	/** Hides the header again after the delay, in milliseconds. */
	public final void restore(int delay) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				ready = false;
				visibleHeight = 0;
				requestLayout();
				if (callback != null && content() != null) {
					callback.removeContent(content());
				}
			}
		}, delay);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		setMeasuredDimension(width, visibleHeight);
	}

	/** The header shows the bottom of its content while partly pulled. */
	protected boolean alignBottom() {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int top = alignBottom() ? visibleHeight - child.getMeasuredHeight() : 0;
			child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
