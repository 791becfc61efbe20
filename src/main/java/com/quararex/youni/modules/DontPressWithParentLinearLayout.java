/*
 * A LinearLayout that will not take the pressed state while its parent is pressed, so pressing the
 * enclosing view does not highlight it; it can still be pressed on its own, and unpressing always
 * goes through.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DontPressWithParentLinearLayout extends LinearLayout {
    public DontPressWithParentLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public DontPressWithParentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DontPressWithParentLinearLayout(Context context) {
        super(context);
    }
    
    /**
     * getParent() is cast to View, so this layout needs a View parent whenever pressed is true; a
     * false value always reaches super so the state can clear.
     */
    @Override
    public void setPressed(boolean pressed) {
        // Ignore the pressed state passed down from a pressed parent
        if (pressed && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
