package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

// 只有纵向移动超过阈值时才拦截触摸事件
public class MyScrollView extends ScrollView 
{
	private final static String TAG = MyScrollView.class.getSimpleName();
	
	public MyScrollView(final Context context) 
	{
		this(context, null);
	}

	public MyScrollView(final Context context, final AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public MyScrollView(final Context context, final AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
		// ViewConfiguration.getTouchSlop Distance a touch can wander before we think the 
		//user is scrolling in pixels Touch within this slop is treated as the same place
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Five times the system slop, so small vertical drifts go to the children, such as the tag
		// pager, instead of the scroll.
		touchSlop *= 5; //灵敏度扩大5倍
	}
	
	private float downY;
	private float touchSlop = 0;
		
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) 
	{
		switch (ev.getAction() & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			// Feeds the down event to the scroll logic so it has a starting point if a later move
			// is intercepted.
			super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			final float x2 = ev.getY();
			// Only vertical distance counts; sideways moves of any size are never intercepted.
			if (Math.abs(downY - x2) > touchSlop) 
			{
				// move exceed the touchslop. 
				try 
				{
					// Exceptions from the base touch handling are swallowed, so the gesture stays
					// with the child.
					return super.onTouchEvent(ev);
				} catch (final ArrayIndexOutOfBoundsException e) {
					return false;
				} catch (final IllegalArgumentException e) {
					return false;
				}
			} 
			else 
			{
				// if move within the touchslop, return false. 
				return false;
			}
		}

		return false;
	}

}
