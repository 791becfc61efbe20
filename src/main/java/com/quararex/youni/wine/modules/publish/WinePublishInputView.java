/*
 * Text field that calls PublishActivity.canUseLocation before every pre-IME key event, then leaves
 * the event to InputText.
 */
package com.quararex.youni.wine.modules.publish;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.quararex.youni.views.InputText;

public class WinePublishInputView extends InputText {
	public WinePublishInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		getContext();
		PublishActivity.canUseLocation();
		return super.onKeyPreIme(keyCode, event);
	}
}
