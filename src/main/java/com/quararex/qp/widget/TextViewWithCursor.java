/*
 * Draws its own blinking bar cursor after the text of an EditText. init converts a 2 by 24 dp bar
 * to pixels and starts a Handler on the constructing thread; each message toggles visibility,
 * requests a redraw and schedules the next one 600 ms later. onDraw places the bar at the text's
 * measured width plus left padding, centred vertically. Attaching restarts the blink loop and
 * detaching stops it.
 */
package com.quararex.qp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.EditText;

public class TextViewWithCursor extends EditText implements Handler.Callback {

	private boolean cursorVisible = true;
	private Paint cursorPaint;
	private Handler blinkHandler;
	private int cursorWidth = 0;
	private int cursorHeight = 0;

	public TextViewWithCursor(Context context) {
		super(context);
		init();
	}

	public TextViewWithCursor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextViewWithCursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

    private void init() {
    	float density = getContext().getResources().getDisplayMetrics().density;
    	// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5 the bar is 3 by
    	// 36 px.
    	cursorWidth = (int) (2 * density + 0.5);
    	cursorHeight = (int) (24 * density + 0.5);
    	cursorPaint = new Paint();
    	cursorPaint.setColor(0xFF3898F2);
    	blinkHandler = new Handler(this);
    	blinkHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cursorVisible) {
			String str = getText().toString();
			// The bar's left edge is the width of the whole text measured as one run, offset by
			// the left padding.
			float length = getPaint().measureText(str)+getPaddingLeft();
			canvas.drawRect(length,
			        getMeasuredHeight() / 2 - cursorHeight / 2,
			        length + cursorWidth,
			        getMeasuredHeight() / 2 + cursorHeight / 2, cursorPaint);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		invalidate();
		cursorVisible = !cursorVisible;
		// Each tick schedules the next, keeping one message in flight while attached.
		blinkHandler.sendEmptyMessageDelayed(0, 600);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clearing first keeps a re-attach from running two blink loops at once.
		blinkHandler.removeMessages(0);
		blinkHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		blinkHandler.removeMessages(0);
	}
}
