/*
 * A LinearLayout that, on platform versions below API 14, asks for another redraw on every second
 * dispatchDraw pass while ContactsSettings.animationEnabled equals 1, and always draws its
 * children normally afterwards.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quararex.youni.modules.contacts.ContactsSettings;

public class AnimationFixedLinearLayout extends LinearLayout {
  int frameToggle = 0;

  public AnimationFixedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public AnimationFixedLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (Build.VERSION.SDK_INT < 14) {
	    // The toggle runs 1, 0, 1, 0 across passes, so postInvalidate fires only on the passes
	    // where it comes back to 0.
	    frameToggle = (frameToggle + 1) % 2;
	    if (frameToggle == 0) {
	    	if (ContactsSettings.animationEnabled == 1) {
	      postInvalidate();
	    }
	  }
	}
  super.dispatchDraw(canvas);
	}
}
