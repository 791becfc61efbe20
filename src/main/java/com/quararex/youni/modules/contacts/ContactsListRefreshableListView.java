/*
 * ListView with a pull-down header: a drag from the top of the list resizes a
 * ContactsListHeaderView, and on release the header either animates open or collapses.
 * dispatchTouchEvent runs a small state machine (normal, ready, pull). checkFirstViewTop moves to
 * ready when the first row sits at the very top, and a downward drag past the touch slop moves to
 * pull. On release, speed or header height picks the final state through applyState. While the
 * header is open, taps beside the content band click the row under them via the gesture listener.
 * headerView must be assigned before a pull starts, since the pull and release steps call into it.
 */
package com.quararex.youni.modules.contacts;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class ContactsListRefreshableListView extends ListView{

	
	private static final String TAG = ContactsListRefreshableListView.class.getSimpleName();
	private VelocityTracker velocityTracker;
	// 0 normal, 1 ready, 2 pull
	protected int state;
	RefreshListener listener;
	private float downY;
	private long downTime;
    private int activePointerId;
    /**
     * True after a down lands inside a header left in pull state; until the next up or cancel,
     * moves are dropped and other events go straight to the list.
     */
    private boolean pulling;
    private float lastY;
    /**
     * True while the header is open; it is set and cleared only in applyState.
     */
    protected boolean headerShowing = false;
	protected ContactsListHeaderView headerView;
    private GestureDetector gestureDetector;
    private int touchSlop;
    /**
     * Horizontal band, in view coordinates, where taps on an open header are left alone.
     */
    private int contentLeft;
    private int contentRight;
	
	public ContactsListRefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
    /**
     * Resolves the requested state and animates the header. 2 means decide by height, with
     * shouldTriggerRefresh choosing open (1) or closed (0). 1 animates to full header height and
     * marks the header showing; 0 animates to zero and marks it hidden. The state field itself is
     * not changed here, so after a release it stays at 2.
     */
    private void applyState(int newState) {
        int to;

        if (newState == 2) {
            if (headerView.shouldTriggerRefresh()) {
                to = 1;
            } else {
                // set sts_normal state
                to = 0;
            }
        } else {
            to = newState;
        }

        if (to == 1) {
        	headerShowing = true;
        	Log.i(TAG, "force update down!!!!" + headerShowing);
            long delay = headerView.animateToHeaderHeight();

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        RefreshListener current = listener;
                    }
                }
            }, delay);
        } else if (to == 0) {
            long delay = headerView.animateToZero(0);
            headerShowing = false;
            Log.i(TAG, "force update up!!!!" + headerShowing);

            if (listener != null) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RefreshListener current = listener;
                    }
                }, delay);
            }
        }
    }
    

    public interface RefreshListener {
    }
	
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only taps made while the header is open are handled; those outside the content band
            // perform an item click at the tapped row.
            if (!headerShowing) {
                return false;
            }

            if (e.getX() > contentLeft && e.getX() < contentRight) {
                // taps between contentLeft and contentRight are ignored
            } else {
                int currentFirstVisibleItem = pointToPosition((int) e.getX(), (int) e.getY());
                getItemAtPosition(currentFirstVisibleItem);
                performItemClick(null,currentFirstVisibleItem, 0);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector and velocity tracker are created lazily on the first event and then fed
        // every event, including ones that are swallowed later.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(
                    getContext(), gestureListener);
        }
        boolean consumed = false;
        
        
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        
        gestureDetector.onTouchEvent(ev);
         
        final int action = ev.getAction();
        final int maskAction = action & MotionEvent.ACTION_MASK;
        // In pulling mode an up or cancel below the header's bottom edge is swallowed; moves are
        // never passed on, and everything else reaches the list.
        if(pulling){
            if (maskAction == MotionEvent.ACTION_UP || maskAction == MotionEvent.ACTION_CANCEL)
            {
                pulling = false;
                float offset = ev.getY();
                if(offset > headerView.getHeight())
                	return true;
            }
            if(maskAction == MotionEvent.ACTION_MOVE)
            {
            	consumed = false;
            }
            else
            	consumed = super.dispatchTouchEvent(ev);
        }else{
            Log.w(TAG, "action type:"+maskAction);
            switch(maskAction)
            {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    // A down inside a header left in pull state switches to pulling mode instead
                    // of starting a new drag.
                    if(state == 2 && ev.getY() < headerView.getHeight()){
                        pulling = true;
                        return super.dispatchTouchEvent(ev);
                    }
                    activePointerId = MotionEventCompat.getPointerId(ev, 0);
                    lastY = ev.getY();    
                    // Marks the list ready when its first row is flush with the top, so a
                    // following downward drag can start a pull.
                    checkFirstViewTop();
                    downTime = ev.getDownTime();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    final int index = MotionEventCompat.getActionIndex(ev);
                    lastY = MotionEventCompat.getY(ev, index);
                    activePointerId = MotionEventCompat.getPointerId(ev, index);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    final int index = MotionEventCompat.getActionIndex(ev);
                    if (MotionEventCompat.getPointerId(ev, index) == activePointerId) {
                        // the active pointer went up, continue with another one
                        final int newIndex = index == 0 ? 1 : 0;
                        lastY = MotionEventCompat.getY(ev, newIndex);
                        activePointerId = MotionEventCompat.getPointerId(ev, newIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: 
                {
                	// activePointerId is -1 between an up or cancel and the next down, so such
                	// moves go to the list untouched.
                	if(activePointerId == -1){
                		break;
                	}
                    if(state == 0){
                        checkFirstViewTop();
                    }
                    float y;
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                    // If the tracked pointer is no longer in the event, the primary pointer's y is
                    // used instead.
                    if(pointerIndex < 0){
                        y = ev.getY();
                    }else{
                        y = MotionEventCompat.getY(ev, pointerIndex);
                    }

                    if(state == 1){
                        int deltaY = (int)(y - lastY);
                        lastY = y;
                        
                        Log.i(TAG, "y:" + deltaY + " " + touchSlop);
                        if(headerShowing)
                        {
                        	Log.i(TAG, "judge mIsHeadShowing true in move");
                        	
                    		long inteval = ev.getDownTime() - downTime;
                    		Log.i(TAG, "inteval:" + inteval);
                    		// With the header open, a small move is swallowed as a cancel without
                    		// reaching the list: the step must be within the slop and the total
                    		// travel since down within twice the slop. For example, with a slop of
                    		// 8, a 5 px step after 12 px of total travel stays here.
                    		if(Math.abs(deltaY) <= touchSlop && // delat y小于移动判断阈值
                    				!(Math.abs(ev.getY() - downY) > (touchSlop<<1)))
                    		{
                    			ev.setAction(MotionEvent.ACTION_CANCEL);
                    	        Log.i(TAG, "mState changed to: STATE_NORMAL");
                        		return true;
                    		}
                    		else
                        	{
                    			Log.i(TAG, "inteval:" + inteval + " MAGIC_LONG_PRESSED_OR_PULL_TIMEOUT160");
                        		// A larger move on an open header starts a pull, and the list gets
                        		// a cancel so it drops its own press or scroll.
                        		state = 2;
                                
                                Log.i(TAG, "mState changed to: STATE_PULL, cancel is dispatched");
                                
                                ev.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(ev);
                                return true;
                        	}
                        }
                        else
                        {
                        	Log.i(TAG, "judge mIsHeadShowing false in move");
                        	
                        	// With the header closed, only a downward step of at least the slop
                        	// starts a pull. Anything else returns to normal, so a later move
                        	// needs checkFirstViewTop to re-arm.
                        	if(deltaY > 0 && Math.abs(deltaY) >= touchSlop)
                            {
                                state = 2;
                                
                                Log.i(TAG, "mState changed to: STATE_PULL, cancel is dispatched");
                                
                                ev.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(ev);
                            }
                            else
                            {
                                state = 0;
                                
                                Log.i(TAG, "mState changed to: STATE_NORMAL");
                            }
                        }
                    }
                    
                    if(state == 2){
                        int deltaY = (int)(y - lastY);
                        float oldLastY = lastY;
                        lastY = y;

                        int headerHeight = headerView.getCurrentHeight();
                        
                        Log.i(TAG, " y, deltaY, mLastY, headerHeight: " + y + " " + deltaY + " " + oldLastY + " " + headerHeight );

                        // The header follows the finger at 5/9 of its travel, using integer math:
                        // an 18 px step grows it by 10 px, and a -9 px step shrinks it by 5.
                        headerHeight += deltaY * 5 / 9;
                        
                        Log.i(TAG, "set header height: " + headerHeight);
                        
                        headerView.setCurrentHeight(headerHeight);
                        // Pull moves are consumed here and never reach the list.
                        return true;

                    }
                }
                break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // The pointer id is kept for the velocity read, then reset.
                    final int releasedPointerId = activePointerId;
                    activePointerId = -1;
                    if(state == 2){
                        int initialVelocity;

                        // Velocity is in pixels per second for the pointer that was released. It
                        // is zeroed when the header is taller than its child, so an overstretched
                        // header is settled by height, not speed.
                        velocityTracker.computeCurrentVelocity(1000);
                        initialVelocity = (int)VelocityTrackerCompat.getYVelocity(velocityTracker, releasedPointerId);
                        initialVelocity = headerView.getCurrentHeight() > headerView.getChildHeight() ? 0 : initialVelocity;
                        int newState;
                        if(Math.abs(initialVelocity) < 400)
                        {
                            // slow release: the header height decides
                            newState = 2;
                        }
                        else
                        {
                        	// A fast release follows its direction: +900 px/s opens the header (1)
                        	// and -900 px/s closes it (0).
                        	if(initialVelocity > 0)
                        		newState = 1;
                        	else
                        		newState = 0;
                        }            
                        applyState(newState);
                        // The release is turned into a cancel for the list, so the drag is not
                        // taken as a tap or fling.
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        return super.dispatchTouchEvent(ev);
                    }
                    break;
                default:
                    break;
            }
            consumed = false;
            // An ArrayIndexOutOfBoundsException from the list's own handling is dropped, and the
            // event is reported as not consumed.
            try
            {
            	consumed = super.dispatchTouchEvent(ev);
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
            	
            }
        }
        return consumed;
	}
	
    /**
     * Lets the owner reset the state machine, using the same 0/1/2 values as the state field.
     */
    final void setState(int newState) {
        state = newState;
    }
    
    /**
     * Returns true when there are no children or when row 0 is fully shown at the top. Only the
     * second case sets state to ready (1), whatever the state was before.
     */
    private boolean checkFirstViewTop() {
        boolean consumed = true;
        if (getChildCount() != 0) {
            int firstItemPos = getFirstVisiblePosition();
            final boolean isCompletelyVisible = firstItemPos == 0
                    && getChildAt(0).getTop() == 0;
            if (isCompletelyVisible) {
                state = 1;
                
                Log.i(TAG, "mState changed to in checkFirstViewTop: STATE_READY");
            }
            consumed = isCompletelyVisible;
        }
        return consumed;
    }
    
}
