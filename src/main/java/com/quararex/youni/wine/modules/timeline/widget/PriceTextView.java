/*
 * A TextView whose setText override only passes the text and buffer type to TextView unchanged.
 */
package com.quararex.youni.wine.modules.timeline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PriceTextView extends TextView
{
    public PriceTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        super.setText(text, type);
    }
}
