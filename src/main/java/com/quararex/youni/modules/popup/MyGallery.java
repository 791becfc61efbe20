/*
 * Gallery variant that moves at most one item per fling and takes the touch stream from its
 * children once its own touch handling consumes a move.
 */
package com.quararex.youni.modules.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {
    
    public MyGallery(Context context) { 
        this(context, null); 
    }
    
    public MyGallery(Context context, AttributeSet attrs) { 
        this(context, attrs, 0); 
    }
     
    public MyGallery(Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle);
    }
    
    @Override 
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
        // A fling to the right maps to DPAD_LEFT and any other direction, including zero
        // horizontal travel, maps to DPAD_RIGHT. Velocity is ignored, and returning true without
        // calling super means the stock fling never runs.
        boolean isRight = (e2.getX() > e1.getX()) ? true : false;     
         
        if (isRight) { 
            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,null); 
        } else { 
            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,null); 
        }
        return true; 
    }
    
    @Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {  
        final int action = ev.getAction();  
        switch (action & MotionEvent.ACTION_MASK) {
        // DOWN is fed to the gallery's own touch handling so it can track the gesture, but the
        // final false leaves the event with the child.
        case MotionEvent.ACTION_DOWN: {    
            super.onTouchEvent(ev);
            break;
        }  
        case MotionEvent.ACTION_MOVE: {
            // The move is intercepted exactly when the gallery's touch handling reports it
            // consumed; UP and other actions never intercept.
            return super.onTouchEvent(ev);
        }
        case MotionEvent.ACTION_UP:{
            break;
        }
        }
        
        return false; 
        
    }  
}
