/*
 * A TextView whose isFocused always returns true, so any TextView behaviour tied to focus, such as
 * a marquee, acts as if the view had focus.
 */
package com.quararex.youni.modules.playimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
	public MarqueeTextView(Context paramContext, AttributeSet paramAttributeSet,
			int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
	}

	public MarqueeTextView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	public MarqueeTextView(Context paramContext) {
		super(paramContext);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
