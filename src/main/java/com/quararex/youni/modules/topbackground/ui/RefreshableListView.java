/*
 * Extends a ListView with a pull-down header that the user drags open to start a refresh.
 * dispatchTouchEvent drives a state machine in headerState: a down or move with the list at its
 * top sets 1, a downward move past the touch slop sets 2 and resizes the HeaderView, and release
 * picks the next state from vertical velocity. updateHeaderState then collapses the header or sets
 * forceRefresh, and posts the matching RefreshListener callback after the header's reported delay.
 * While forceRefresh is set, the gesture detector turns single taps into item clicks.
 */
package com.quararex.youni.modules.topbackground.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.utils.DebugLog;

/**
 * A ListView that supports refresh action.
 */
public class RefreshableListView extends ListView {

	private static final String TAG = RefreshableListView.class.getSimpleName();

	protected HeaderView headerView;
	// 0: idle, 1: list at the top, 2: dragging the header
	protected int headerState;
	/**
	 * Must be set before the header is tapped or expanded; of its users only the collapse path
	 * tests it for null.
	 */
	RefreshListener listener;
	/**
	 * True while the header is held open after an expand; it changes how moves are filtered and
	 * enables tap-to-click in onSingleTapUp.
	 */
	protected boolean forceRefresh = false;
    private VelocityTracker velocityTracker;
    /**
     * y of the active pointer at the previous event, used to compute per-move deltas.
     */
    private float lastY;
    /**
     * y at ACTION_DOWN, for the total-travel check while forceRefresh is set.
     */
    private float downY;
    private long downTime;
    /**
     * Id of the pointer whose movement drives the header; reset to INVALID_POINTER_ID on release.
     */
    private int activePointerId;
    private GestureDetector gestureDetector;
    
    private View closeView;
    private int touchSlop;
    
    /**
     * Set when a down lands on a header still in drag state; the rest of that gesture bypasses the
     * state machine.
     */
    private boolean intercepting;
    /**
     * Horizontal band, in pixels, where single taps are not turned into item clicks.
     */
    private int minTapX, maxTapX;
    
    public static interface RefreshListener {
    	
    	void onRefreshStarted();
    	
    	void onRefreshFinished();
    	
    	void onHeaderTextClick();
    	
    	void onHeaderTap();
    	
    	void onCloseClick();
    	
    }
    
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public final boolean onDown(MotionEvent e) {
			return false;
		}
    	
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}

		@Override
		public final void onLongPress(MotionEvent e) {
			
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public final void onShowPress(MotionEvent e) {

		}

		// Returns false on every path, so the detector never consumes the event; the click is done
		// as a side effect.
		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			// simulate item click
			if (! forceRefresh) {
				return false;
			}
			// At density 1.5, taps between 21 and 90 pixels from the left edge are left alone.
			if (e.getX() > minTapX && e.getX() < maxTapX) {
				return false;
			}
			int position = pointToPosition((int)e.getX(), (int)e.getY());
			Object obj = getItemAtPosition(position);
			// ignore taps on the trailing button of draft items
			if (obj != null && obj instanceof ConversationInfo && ((ConversationInfo) obj).draft) {
				int screenWidth = getResources().getDisplayMetrics().widthPixels;
	    		// b is 55 dp in pixels, so at density 2 a tap right of screenWidth minus 110 on a
	    		// draft row does not click.
	    		int b = (int) (55 * getResources().getDisplayMetrics().density);
				if (e.getX() > screenWidth-b) {
					return false;
				}
			}
			// A null view and id 0 are passed, so the list's item click listener fires for the row
			// under the tap.
			performItemClick(null, position, 0);
			return false;
		}
    	
    };
	
    public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public final void setRefreshListener(RefreshListener l) {
		this.listener = l;
	}

	/**
	 * Inflates closet_head, using headerView only to build layout params, since attach is false.
	 * It then sizes the content, adds it to headerView and wires its text and close buttons to the
	 * listener.
	 */
	public final void addHeader(int layoutId) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View header = inflater.inflate(R.layout.closet_head, headerView, false);
		
		// 13/32 of screen width minus 50 dp: a 1080-pixel screen at density 3 gives 14040/32 = 438
		// minus 150, so 288 pixels.
		int h = (int) ((getResources().getDisplayMetrics().widthPixels*13/32) - 50*getResources().getDisplayMetrics().density);
		// Params are set only for a RelativeLayout root; another root type keeps what inflate gave
		// it.
		if(header instanceof RelativeLayout) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
			((RelativeLayout) header).setLayoutParams(params);
		}
		View btn = header.findViewById(R.id.header_text);
		  
		headerView.addView(header);
		// Each button is optional in the layout; a missing id leaves it unwired.
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onHeaderTextClick();
				}
			});
		}
		
		// Kept so setCloseVisible can toggle it; it stays null if the header lacks this id, and
		// setCloseVisible then does nothing.
		closeView = header.findViewById(R.id.header_close);
		if (closeView != null) {
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onCloseClick();
				}
			});
		}
	}

	public final void setCloseVisible(boolean visible) {
		if (closeView != null) {
			if (visible) {
				closeView.setVisibility(View.VISIBLE);
			} else {
				// GONE, unlike INVISIBLE, frees the close button's space in the header layout.
				closeView.setVisibility(View.GONE);
			}
		}
		
	}
	
    /**
     * Shared by both constructors; headerView must exist before addHeader runs, because addHeader
     * adds into it.
     */
    private void init() {
    	Context context = getContext();
		headerView = new HeaderView(context, this);
		// Added as a non-selectable header row, so it sits above every item and scrolls with them.
		addHeaderView(headerView, null, false);
		headerState = 0;
    	// The system's scaled minimum movement, in pixels, before a move counts as a drag.
    	touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onHeaderTap();
			}
		});
		// The int cast is applied after the multiply, so density 1.5 gives 21.
		minTapX = (int) (context.getResources().getDisplayMetrics().density * 14);
		maxTapX = (int) (context.getResources().getDisplayMetrics().density * 60);
    }

	public final void expandHeader() {
		updateHeaderState(1);
	}

	public final void collapseHeader() {
		updateHeaderState(0);
	}

	// 1: expand, 0: collapse, 2: let the header decide
	private void updateHeaderState(int state) {
		// State 2 resolves to expand or collapse from headerView.canExpand().
		if (state == 2) {
			state = headerView.canExpand() ? 1 : 0;
		}
		if(state==1){
			forceRefresh = true;
			String message = "force update down!!!!" + forceRefresh;
			DebugLog.log();
			// Expand animates nothing here; it sets forceRefresh and delays onRefreshStarted by
			// the header's reported expand duration.
			long delay = headerView.getExpandDuration();
			postDelayed(new Runnable() {
			     public void run() {
						listener.onRefreshStarted();
			    }
			}, delay);
		}else if(state==0){
			// The return value of animateTo becomes the delay before onRefreshFinished.
			long delay = headerView.animateTo(0);
			forceRefresh = false;
			String message = "force update up!!!!" + forceRefresh;
			DebugLog.log();
			if(listener!=null){
				postDelayed(new Runnable() {
				     public void run() {
							listener.onRefreshFinished();
				    }
				}, delay);
			}
		}
	}
	
	/**
	 * Feeds every event to the velocity tracker and gesture detector first, then either drives the
	 * header state machine or hands the event to the list. Returning result, which is true,
	 * without calling super consumes the event, so the list neither scrolls nor clicks.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Created lazily; the tracker is recycled on detach and obtained again here on the next
		// touch.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), gestureListener);
		}
		if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);
        gestureDetector.onTouchEvent(ev);

		final int action = ev.getAction();
		
		boolean result = true;
		final int actionCode = action & MotionEvent.ACTION_MASK;
		// While intercepting, moves are dropped, and the other events go straight to ListView
		// dispatch, letting the header's own views handle the down and up.
		if (intercepting) {
			if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL) {
				intercepting = false;
				// swallow a release that lands below the header
				if (ev.getY() > headerView.getHeight()) {
					return result;
				}
			}
			if (actionCode == MotionEvent.ACTION_MOVE) {
				return false;
			}
			result = super.dispatchTouchEvent(ev);
			return result;
		}
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN: {
			downY = ev.getY();
			// A down on a header still in drag state starts intercepting instead of a new drag.
			if (headerState == 2 && ev.getY() < headerView.getHeight()) {
				intercepting = true;
				return super.dispatchTouchEvent(ev);
			}
			activePointerId = PointerCompat.getPointerId(ev, 0);
			
			final float y = ev.getY();
			lastY = y;
			// Sets headerState to 1 when the first row is flush with the top, arming a pull.
			checkAtTop();
			downTime = ev.getDownTime();
		}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are ignored once release has reset the active pointer.
			if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
				if (headerState == 0) {
					checkAtTop();
				}
				final int activePointerIndex = PointerCompat.findPointerIndex(ev, activePointerId);
				final float y;
				if (activePointerIndex < 0) {
					// the active pointer is missing from this event; use its primary y
					y = ev.getY();
				} else {
					y = PointerCompat.getY(ev, activePointerIndex);
				}
				// State 1 decides whether this move starts a drag: a downward step of at least
				// touchSlop enters state 2, and any other step drops back to idle.
				if (headerState == 1) {
					int dy = (int) (y - lastY);
					lastY = y;
					// With the header held open, a step within touchSlop is consumed as jitter
					// while total travel from downY stays at or below 2*touchSlop. With touchSlop
					// 16, a 10-pixel step after 30 pixels of travel is swallowed, and any larger
					// move starts a drag.
					if (forceRefresh) {
						
						final long currentTime = ev.getDownTime();
						if(Math.abs(dy) <= touchSlop && !(Math.abs(ev.getY() - downY) > 2*touchSlop)){
							ev.setAction(MotionEvent.ACTION_CANCEL);
							return result;
						}
						headerState = 2;
						// The cancel ends the list's own handling of the gesture, so it does not
						// scroll or press a row while the header is dragged.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);
						return result;
					}
					if (dy > 0 && Math.abs(dy) >= touchSlop) {
						headerState = 2;
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);
					} else {
						headerState = 0;
					}
				}
				if (headerState == 2) {
					int dy = (int) (y - lastY);
					lastY = y;
					// The header grows by 5/9 of finger travel with integer division: dy 18 adds
					// 10 pixels, dy 1 adds 0, and dy -9 subtracts 5.
					int height = headerView.getCurrentHeight() + 5 * dy / 9;
					
					headerView.setHeight(height);
					return result;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			final int upPointerId = activePointerId;
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			if (headerState == 2) {
                final VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(1000);
                // The pointer id saved before activePointerId was reset is what gets passed here.
                final int initialVelocity = (int)VelocityTrackerCompat2.getYVelocity(velocityTracker, upPointerId);
				int state;
				// Velocity is in pixels per second after computeCurrentVelocity(1000): 300 gives
				// state 2 and lets the header decide, 800 expands, and -800 collapses. A header
				// stretched past its max height always gives state 2.
				if (Math.abs(initialVelocity) < 400
						|| headerView.getCurrentHeight() > headerView.getMaxHeight()) {
					state = 2;
				} else {
					state = initialVelocity > 0 ? 1 : 0;
				}
				updateHeaderState(state);
				ev.setAction(MotionEvent.ACTION_CANCEL);
				// The release reaches the list as a cancel, so it does not register a click.
				return super.dispatchTouchEvent(ev);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			final int index = PointerCompat.getActionPointerIndex(ev);
			final float y = PointerCompat.getY(ev, index);
			// lastY moves to the new finger, so the next delta starts from its position instead of
			// jumping.
			lastY = y;
			activePointerId = PointerCompat.getPointerId(ev, index);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			final int index = PointerCompat.getActionPointerIndex(ev);
			final int pointerId = PointerCompat.getPointerId(ev, index);
			if (pointerId == activePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = index == 0 ? 1 : 0;
				// lastY moves to the remaining pointer so the next delta does not jump by the
				// distance between fingers.
				lastY = PointerCompat.getY(ev, newPointerIndex);
				activePointerId = PointerCompat.getPointerId(ev, newPointerIndex);
			}
			break;
		}
		}
		// Events that fall through the switch reach the ListView normally.
		result = false;
		try {
			result = super.dispatchTouchEvent(ev);
		} catch (ArrayIndexOutOfBoundsException e) { // the list may throw here; treat as not handled
			
		}
		return result;
	}
	
	final void setHeaderState(int state) {
		this.headerState = state;
	}
	
	/**
	 * Callers ignore the return value and rely on the side effect; an empty list returns true
	 * without changing headerState.
	 */
	private boolean checkAtTop() {
		if (getChildCount() == 0) return true; // an empty list counts as being at the top
		
		final int firstVisiblePosition = getFirstVisiblePosition();
		boolean atTop = getChildAt(0).getTop() == 0 && firstVisiblePosition == 0;
		if (atTop) {
			headerState = 1;
		}
		return atTop;
	}

	public final boolean isHeaderHidden() {
		return headerView.getHeight() == 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Returns the tracker to its pool; dispatchTouchEvent obtains a fresh one if touches
		// arrive after reattach.
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		super.onDetachedFromWindow();
	}
}
