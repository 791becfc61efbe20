package com.quararex.youni.modules.sprite.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Fires the listener only on every other setImageDrawable call, starting with the first.
 */
public class ActionKnownImageView extends ImageView {
    
    private boolean flipped = false;
    DrawableSetListener listener;
    
    public interface DrawableSetListener {
        void onDrawableSet();
    }

    public ActionKnownImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionKnownImageView(Context context) {
        super(context);
    }
    
    public final void setDrawableSetListener(DrawableSetListener l) {
        listener = l;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        
        if (!flipped)
            if (listener != null)
                listener.onDrawableSet();
        // Flips on every call, so calls 1, 3, 5 notify and calls 2, 4 do not.
        flipped = !flipped;
    }       
}
