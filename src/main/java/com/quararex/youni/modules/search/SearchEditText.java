/*
 * EditText that lets an optional listener handle keys before the input method sees them.
 */
package com.quararex.youni.modules.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.quararex.youni.widget.EditTextWithInputTypeNull;

public class SearchEditText extends EditTextWithInputTypeNull {

    private KeyPreImeListener listener;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface KeyPreImeListener {
        boolean handleKeyPreIme(int keyCode, KeyEvent event);
    }

    public final void setListener(KeyPreImeListener l) {
        this.listener = l;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // If the listener returns true, the key counts as consumed and the superclass is skipped.
        // With no listener, or a false result, the default pre-IME handling runs.
        return (listener != null && listener.handleKeyPreIme(
                keyCode, event)) ? true :
                (super.onKeyPreIme(keyCode, event));
    }
}
