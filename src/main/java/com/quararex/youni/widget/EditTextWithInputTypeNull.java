/*
 * An EditText that, when asked for InputType.TYPE_NULL on API 14 or later, sets input type 16 and
 * makes its text selectable instead. Any other type, and every type on older versions, is passed
 * through unchanged.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithInputTypeNull extends EditText {

	public EditTextWithInputTypeNull(Context context) {
		super(context);
	}

	public EditTextWithInputTypeNull(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextWithInputTypeNull(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setInputType(int type) {
		if (type == InputType.TYPE_NULL && Build.VERSION.SDK_INT >= 14) {
			super.setInputType(16);
			setTextIsSelectable(true);
		}
		else {
			super.setInputType(type);
		}
	}

}
