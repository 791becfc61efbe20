package com.quararex.youni.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one screen wide each, and shows one at a time. A horizontal
 * drag moves between them and snaps to the nearest screen (a fling goes to the next one). The
 * listeners hear which screen is shown after each change.
 */
public class DragableSpace extends ViewGroup {

	public interface OnScreenChangeListener {
		void onScreenChanged(int index);
	}

	public interface OnPageChangeListener {
		void onPageChanged(int page);
	}

	private static final int SNAP_VELOCITY = 500;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private int currentScreen;
	private float lastX;
	private float downX;
	private boolean dragging;
	private OnScreenChangeListener screenChangeListener;
	private OnPageChangeListener pageChangeListener;

	public DragableSpace(Context context) {
		this(context, null);
	}

	public DragableSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public final void setOnScreenChangeListener(OnScreenChangeListener listener) {
		screenChangeListener = listener;
	}

	public final void setOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	/** Whether a finger is dragging the screens right now. */
	public final boolean isDragging() {
		return dragging;
	}

	public final int getCurrentScreen() {
		return currentScreen;
	}

	/** Shows the screen at once, clamped to the screens there are. */
	public final void setCurrentScreen(int screen) {
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(currentScreen * getWidth(), 0);
		notifyScreen();
	}

	/** After screens were added or removed: keeps the current one in range and lays them out again. */
	public final void refreshScreens() {
		currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		requestLayout();
		scrollTo(currentScreen * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
		if (changed) {
			scrollTo(currentScreen * (r - l), 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (lastX - ev.getX());
			lastX = ev.getX();
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			scrollTo(Math.max(0, Math.min(maxX, getScrollX() + deltaX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			int target;
			if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
				target = currentScreen - 1;
			} else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
				target = currentScreen + 1;
			} else {
				int width = Math.max(1, getWidth());
				target = (getScrollX() + width / 2) / width;
			}
			snapToScreen(target);
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		boolean changed = screen != currentScreen;
		currentScreen = screen;
		int dx = screen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		invalidate();
		if (changed) {
			notifyScreen();
		}
	}

	private void notifyScreen() {
		if (screenChangeListener != null) {
			screenChangeListener.onScreenChanged(currentScreen);
		}
		if (pageChangeListener != null) {
			pageChangeListener.onPageChanged(currentScreen);
		}
	}
}
