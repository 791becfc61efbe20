/*
 * ViewPager for the contacts list header that pages sideways only once the linked
 * PullToOpenListView reports its header open. While the header is closed, move events are neither
 * intercepted nor handled as paging, so drags stay with the list. Without a linked list it behaves
 * as a plain ViewPager. Every touch event is logged.
 */
package com.quararex.youni.modules.contacts;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ContactsListHeaderViewPager extends ViewPager {

    private int touchSlop;
    private PullToOpenListView listView;
    private static final String TAG = ContactsListHeaderViewPager.class.getSimpleName();
    
    public ContactsListHeaderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

	public ContactsListHeaderViewPager(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	public final void setListView(PullToOpenListView listView)
	{
		this.listView = listView;
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	Log.d(TAG, "dispatchTouchEvent ev :" + ev.toString());
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	Log.d(TAG, "viewpager ev :" + event.toString());
        final int action = event.getActionMasked();
        final float x = event.getX();
        final float y = event.getY();
        boolean handled = false;

        switch (action) {
	        // A move with the header open, or with no list set, falls through to the default case
	        // and uses ViewPager's own interception.
	        case MotionEvent.ACTION_MOVE:
	        	if(listView != null && !listView.isHeaderOpened())
	        	{
	        		handled = false;
	        		break;
	        	}
	        default:
	        	 handled = super.onInterceptTouchEvent(event);
	        	 break;	
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getActionMasked();
        
        Log.d(TAG, "onTouchEvent touch :" + action);
        // Returning true swallows the move, so the pager does not scroll while the header is
        // closed.
        if(action == MotionEvent.ACTION_MOVE && listView != null && !listView.isHeaderOpened())
        {
            return true;
        }
    	
    	return super.onTouchEvent(event);
    }
}
