/*
 * An EditText that carries an optional scheduled-send time in milliseconds, where -1 means no time
 * is set. Setting a time puts a transparent drawable above the text to reserve room, and onDraw
 * then paints the visible icon into that space using the transparent drawable's bounds. The view
 * listens to its own key events, so pressing delete with the cursor at position 0 clears the time
 * and removes the reserved space.
 */
package com.quararex.youni.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.quararex.youni.R;

public class InputText extends EditText implements View.OnKeyListener{
	private static final String TAG = InputText.class.getSimpleName();
	/**
	 * -1 is the "no time" value that setSendAtTimeMillis, onDraw and onKey all test against.
	 */
	protected long sendAtTimeMillis = -1L;
	Drawable sendAtTimeIcon;
	Drawable sendAtTimeTransparentIcon;
	public InputText(Context context, AttributeSet attrs) {
		super(context, attrs);
		sendAtTimeIcon = context.getResources().getDrawable(R.drawable.e_send_at_time);
		sendAtTimeTransparentIcon = context.getResources().getDrawable(R.drawable.e_send_at_time_transparent);
		setOnKeyListener(this);
	}
	
	public final long getSendAtTimeMillis() {
		return sendAtTimeMillis;
	}

	public final void setSendAtTimeMillis(long val) {
		// The transparent top drawable takes layout room and gets bounds from its intrinsic size;
		// onDraw copies those bounds for the visible icon.
		sendAtTimeMillis = val;
		if (sendAtTimeMillis != -1L)
			setCompoundDrawablesWithIntrinsicBounds(null, sendAtTimeTransparentIcon, null, null);
		else
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int scrollX = getScrollX();
        int scrollY = getScrollY();
        
        getRight();
        getLeft();
        getTop();
        getBottom();
        
        int compoundPaddingLeft = getCompoundPaddingLeft();
        getCompoundPaddingRight();
        getCompoundPaddingTop();
        getCompoundPaddingBottom();
        int top = getPaddingTop();
        //draw send_at_time icon if need
        if (sendAtTimeMillis != -1) {
        	canvas.save();
        	// Adding the scroll offsets keeps the icon fixed to the visible area; the paddings
        	// move the origin to where the top compound drawable sits.
        	canvas.translate(scrollX + compoundPaddingLeft, scrollY + top);
        	// The visible icon reuses the bounds assigned to the transparent drawable, so it
        	// covers exactly the reserved space.
        	sendAtTimeIcon.setBounds(sendAtTimeTransparentIcon.copyBounds());
    		sendAtTimeIcon.draw(canvas);
    		canvas.restore();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_DEL == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(sendAtTimeMillis != -1){
				int selectionStart =getSelectionStart();
				int selectionEnd= getSelectionEnd();
				// Only a collapsed cursor at 0 clears the time; a selection such as 0..3 is left
				// to delete text instead.
				if (0 == selectionStart && 0 == selectionEnd) {
					setSendAtTimeMillis(-1);
				}
			}
		}
		// Returning false lets the delete key still reach the normal editing handling.
		return false;
	}

}
