/*
 * A GridView subclass whose three constructors only forward to GridView, so it behaves exactly
 * like a plain GridView under its own type.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FriendsGridView extends GridView {

    public FriendsGridView(Context context) {
        super(context);
    }

    public FriendsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
