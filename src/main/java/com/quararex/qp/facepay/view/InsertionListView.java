/*
 * Swaps a new cursor into the list and animates each row from where it was to where it lands.
 * swapCursor records the bounds of every visible row by item id and swaps the adapter's data. On
 * the next pre-draw it matches rows by id, builds translation animations, and plays them together
 * for 500 ms with the list disabled.
 */
package com.quararex.qp.facepay.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.quararex.qp.facepay.ui.ReceiptAdapter;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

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
	
	/**
	 * The list adapter must be a ReceiptAdapter. Ids are read by position before and after the
	 * swap, so rows are matched by id, not by position.
	 */
	public final void swapCursor(Cursor cursor){
		final ReceiptAdapter adapter = (ReceiptAdapter)getListAdapter();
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
				// Removed first so the animations are built only once, for the first frame after
				// the data change.
				observer.removeOnPreDrawListener(this);
				final ArrayList<Animator> animations = new ArrayList<Animator>();
				final int newFirstPosition = getFirstVisiblePosition();
				for (int i=0; i<getChildCount(); i++) {					
					final View child = getChildAt(i);
					final long id = adapter.getItemId(newFirstPosition+i);		
					final Rect rect = itemsRect.get(id);
					final int newTop = child.getTop();
					(new StringBuilder(String.valueOf(i))).append("=").append(newTop).toString();
					DebugLog.log();
					if (rect != null) {
						// A row that was visible before starts at its old top. For example, an old
						// top of 120 and a new top of 240 start it at -120 and slide it to 0.
						final int oldTop = rect.top;
						ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(child, "translationY",new float[]{
								oldTop-newTop, 0f});
						animations.add(moveAnimator);
					} else {
						// A new row starts one row height plus divider below its place, or above
						// it when it is the first visible child.
						int distance = child.getHeight() + getDividerHeight();
						if (i <= 0) {
							distance = -distance;
						}
						final ObjectAnimator yAnimator = ObjectAnimator.ofFloat(child, "translationY",new float[]{
								distance+child.getTop() - newTop, 0f});
						final ObjectAnimator xAnimator = ObjectAnimator.ofFloat(child, "translationX",new float[]{
								-child.getWidth(), 0f});
						// The very first item of the list jumps straight into place and slides in
						// from the left by its own width instead.
						if (newFirstPosition + i == 0) {
							yAnimator.setDuration(0);
							yAnimator.start();
							animations.add(xAnimator);
						} else {
							animations.add(yAnimator);	
						}						
					}
					// Removing the id means a repeated id matches only its first row.
					itemsRect.remove(id);
				}
				// Touches stay disabled until the set ends.
				setEnabled(false);
				final AnimatorSet set = new AnimatorSet();
				set.setDuration(500);
				set.playTogether(animations);
				set.addListener(new AnimatorListenerAdapter(){	
					@Override
					public final void onAnimationEnd(Animator animator) {
						setEnabled(true);
						invalidate();
					}						
				});
				set.start();
				itemsRect.clear();
				// Returning true lets this frame draw with the starting translations.
				return true;
			}			
		});
	}
	
	public final void setInsertionListener(InsertionListener listener){
		insertionListener = listener;
	}
}
