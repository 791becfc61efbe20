package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.quararex.youni.activities.DesktopYouniDialogActivity;

public class BubbleEditText extends EditText {

    public BubbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Must be hosted directly in DesktopYouniDialogActivity, or this cast throws.
        DesktopYouniDialogActivity parent = (DesktopYouniDialogActivity) getContext();
        // The activity gets first chance at keys such as back before the IME handles them.
        if (parent.handleKeyPreIme(keyCode)) {
            return true;
        }
        
        return super.onKeyPreIme(keyCode, event);
    }
}
