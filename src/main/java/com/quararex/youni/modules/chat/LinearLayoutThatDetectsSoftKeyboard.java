/*
 * A LinearLayout that, on every measure pass, estimates whether the soft keyboard is showing and
 * tells an optional listener before measuring normally. The estimate compares the height offered
 * to this layout with the screen height minus the status bar.
 */
package com.quararex.youni.modules.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
	
	public LinearLayoutThatDetectsSoftKeyboard(Context context) {
		super(context);
	}

	public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public interface SoftKeyboardListener {
		public void onVisibilityChanged(boolean visible);
	}
	
	private SoftKeyboardListener listener;
	
	public final void setListener(SoftKeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int changedHeight = (MeasureSpec.getSize(heightMeasureSpec));
		
		// The context must be an Activity; any other context makes this cast throw.
		Activity activity = (Activity) getContext();
        
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        // Example: screen 1280, visible-frame top 50 and offered height 900 give a gap of 330. At
        // density 2 the threshold is 160, so the listener gets true.
        int diffHeight = screenHeight - statusBarHeight - changedHeight;
        if(listener != null) {
        	int kbHeight = (int) (80 * this.getResources().getDisplayMetrics().density);
        	// Called on every measure, not only on changes, so the listener may see the same value
        	// many times.
        	listener.onVisibilityChanged(diffHeight >= kbHeight);
        }
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
