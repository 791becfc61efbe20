/*
 * A TextView subclass that passes each of its three constructors straight to TextView and adds no
 * behaviour of its own.
 */
package com.quararex.qp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoFitTextView extends TextView
{

    public AutoFitTextView(Context context)
    {
        super(context);
    }

    public AutoFitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
