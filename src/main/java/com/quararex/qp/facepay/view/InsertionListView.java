package com.quararex.qp.facepay.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.quararex.qp.facepay.ui.ReceiptAdapter;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list that animates rows from their old places to their new ones when the cursor is swapped.
 */
public class InsertionListView extends DragDeleteListView{
	
	private Context context;
	private InsertionListener insertionListener;
	
	public InsertionListView(Context context) {
		super(context, null);
		init(context);
	}

	public InsertionListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		setDivider(null);
		this.context = context;
	}
	
	public final void swapCursor(Cursor cursor){
		final ReceiptAdapter adapter = (ReceiptAdapter)getListAdapter();
		// Row positions are keyed by item id before the swap, so rows that stay can be matched
		// after the relayout.
		final HashMap<Long, Rect> itemsRect = new HashMap<Long, Rect>();
		int firstPosition = getFirstVisiblePosition();	
		for (int i=0; i<getChildCount(); i++) {
			final View child = getChildAt(i);
			final long id = adapter.getItemId(firstPosition+i);
			final Rect rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			itemsRect.put(id, rect);
		}
		adapter.swapCursor(cursor);
		adapter.notifyDataSetChanged();		
		
		final ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			@Override
			public final boolean onPreDraw(){				
				// The listener removes itself at once, so the animation runs for the first frame
				// after the swap only.
				observer.removeOnPreDrawListener(this);
				final ArrayList<com.a.a.a_2> animations = new ArrayList<com.a.a.a_2>();
				final int newFirstPosition = getFirstVisiblePosition();
				for (int i=0; i<getChildCount(); i++) {					
					final View child = getChildAt(i);
					final long id = adapter.getItemId(newFirstPosition+i);		
					final Rect rect = itemsRect.get(id);
					final int newTop = child.getTop();
					(new StringBuilder(String.valueOf(i))).append("=").append(newTop).toString();
					DebugLog.log();
					// Rows that existed before slide from their old top; new rows come in from one
					// row height below, or above for the first child.
					if (rect != null) {
						final int oldTop = rect.top;
						com.a.a.j moveAnimator = com.a.a.j.a(child, "translationY",new float[]{
								oldTop-newTop, 0f});
						animations.add(moveAnimator);
					} else {
						int distance = child.getHeight() + getDividerHeight();
						if (i <= 0) {
							distance = -distance;
						}
						final com.a.a.j yAnimator = com.a.a.j.a(child, "translationY",new float[]{
								distance+child.getTop() - newTop, 0f});
						final com.a.a.j xAnimator = com.a.a.j.a(child, "translationX",new float[]{
								-child.getWidth(), 0f});
						// A new row at the first adapter position has its vertical offset reset
						// with a zero-length run and slides in from the left.
						if (newFirstPosition + i == 0) {
							yAnimator.b(0);
							yAnimator.a();
							animations.add(xAnimator);
						} else {
							animations.add(yAnimator);	
						}						
					}
					itemsRect.remove(id);
				}
				// The list is disabled for the 500 ms of the animation and enabled again in the
				// end callback.
				setEnabled(false);
				final com.a.a.c set = new com.a.a.c();
				set.b(500);
				set.a(animations);
				set.a(new com.a.a.b_2(){	
					@Override
					public final void b(com.a.a.a_2 animator) {
						setEnabled(true);
						invalidate();
					}						
				});
				set.a();
				itemsRect.clear();
				return true;
			}			
		});
	}
	
	public final void setInsertionListener(InsertionListener listener){
		insertionListener = listener;
	}
}
