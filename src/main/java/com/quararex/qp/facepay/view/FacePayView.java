/*
 * Runs a vertical swipe control that moves a ring between three resting places: the middle (select
 * pay), the top (paying) and the bottom (select receipt). Touches are handled only in the middle
 * state. A vertical drag past the touch slop fades the ring and wave animations and drags the
 * ring, and a release or a tap sends it through animateTo to one of the three places. The end of
 * that slide reports the top and bottom outcomes to a PayStateListener, or restarts the idle
 * animations in the middle. ringAnimator.position, in pixels from the top, is the value all of
 * this reads and writes.
 */
package com.quararex.qp.facepay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.quararex.youni.R;

public class FacePayView extends View {

	/**
	 * slideUp, slideDown and settleMiddle switch state to the destination before the slide starts,
	 * so the slide's end handler reads where it landed.
	 */
	private static final int STATE_SELECT_PAY = 0;
	private static final int STATE_PAYING = 1;
	private static final int STATE_SELECT_RECEIPT = 2;

	private VelocityTracker velocityTracker;
	private float downX, downY;

	private RingAnimator ringAnimator;
	private WaveAnimator waveAnimator;
	private ValueAnimator fadeAnimator;
	private boolean pendingHide = false;

	/**
	 * dragging is 1 while the ring follows the finger. dragDirection is -1 before the slop is
	 * crossed, 0 once it is crossed but no direction is chosen, then FLING_UP or FLING_DOWN.
	 */
	private int touchSlop, activePointerId = -1, dragging = 0, state = STATE_SELECT_PAY;
	private int maxFlingVelocity, dragDirection = -1;
	private int viewWidth, viewHeight;
	private PaintFlagsDrawFilter drawFilter;
	private float density;
	
	private PayStateListener stateListener;
	
	private TextPaint textPaint;
	private String payText, receiptText;
	private float payTextX, payTextY, receiptTextX, receiptTextY;
	
	public final int getState() {
		return state;
	}

	public FacePayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setLayerType exists only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		final ViewConfiguration vc = ViewConfiguration.get(getContext());
		touchSlop = vc.getScaledTouchSlop();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// Adds anti-aliasing to every paint drawn while onDraw has this filter set.
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);
		density = getResources().getDisplayMetrics().density;
		ringAnimator = new RingAnimator(this, density);
		waveAnimator = new WaveAnimator(this, density);
		
		textPaint = new TextPaint();
		textPaint.setTextSize(18 * density);
	}

	/**
	 * Only the paying and select-receipt states move the ring; select-pay only changes the field.
	 * The move is posted, so it runs later on the UI thread and reads viewHeight at that time.
	 */
	public final void setState(final int state) {
		this.state = state;
		if (state == STATE_PAYING) {
			post(new Runnable() {
				@Override
				public final void run() {
					stopAnimators();
					ringAnimator.position = 0;
					ringAnimator.applyPosition();
					invalidate();
				}
			});
		} else if (state == STATE_SELECT_RECEIPT) {
			post(new Runnable() {
				@Override
				public final void run() {
					stopAnimators();
					ringAnimator.position = viewHeight;
					ringAnimator.applyPosition();
					invalidate();
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Sizes and text positions are taken once, from the first measure pass with a nonzero
		// size.
		if (viewWidth == 0 || viewHeight == 0) {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
						
			viewWidth = w;
			viewHeight = h;
			ringAnimator.setSize(w, h);
			waveAnimator.setSize(w, h);
			
			payText = getResources().getString(R.string.facepay_select_pay_text);
			float payTextWidth = textPaint.measureText(payText);
			payTextX = (viewWidth - payTextWidth)/2;
			// The pay text sits 60 dp below the three-quarter line and the receipt text 60 dp
			// above the quarter line. For example, height 800 at density 2 gives baselines at 720
			// and 80.
			payTextY = (viewHeight >> 1) + (viewHeight >> 2) + 60 * density;
			
			receiptText = getResources().getString(R.string.facepay_select_receipt_text);
			float receiptTextWidth = textPaint.measureText(receiptText);
			receiptTextX = (viewWidth - receiptTextWidth)/2;
			receiptTextY = (viewHeight >> 2) - 60 * density;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(drawFilter);
		ringAnimator.draw(canvas);
		waveAnimator.draw(canvas);
		
		// The labels show only while the ring waits in the middle.
		if (state == STATE_SELECT_PAY) {
			canvas.save();
			textPaint.setColor(0xFFFFFFFF);	
			canvas.drawText(payText, payTextX, payTextY, textPaint);
			textPaint.setColor(0xFF3898F2);
			canvas.drawText(receiptText, receiptTextX, receiptTextY, textPaint);
			canvas.restore();
		}
	}

	

	public final void startAnimators() {
		// The idle animations are not restarted while the ring is being dragged.
		if (state == STATE_SELECT_PAY && dragging != 1) {
			ringAnimator.start();
			waveAnimator.start();
		}		
	}

	public final void stopAnimators() {
		ringAnimator.stop();
		waveAnimator.stop();
	}
	
	/**
	 * Reuses an existing fade, restarting it if it is running; otherwise builds a one-second fade
	 * from 1 to 0 that scales both animators.
	 */
	private void startFade() {
    	// Cleared here so that only a slide ending during this fade asks for the restart.
    	pendingHide = false;
        if (fadeAnimator != null) {
        	fadeAnimator.start();
        } else {
        	fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        	fadeAnimator.setDuration(1000);
        	fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

				@Override
				public final void onAnimationUpdate(ValueAnimator animation) {
					final float value = (Float)animation.getAnimatedValue();
					ringAnimator.setFraction(value);
					waveAnimator.setFraction(value);
					invalidate();
				}
        	});
	        fadeAnimator.addListener(new Animator.AnimatorListener() {        	        	
				@Override
				public final void onAnimationCancel(Animator animation) {
									
				}
				@Override
				public final void onAnimationRepeat(Animator animation) {
				}
				@Override
				public final void onAnimationEnd(Animator animation) {								
					ringAnimator.onFadeEnd();
					waveAnimator.onFadeEnd();
					// Set by a slide that settled in the middle while this fade was still running.
					if (pendingHide) {
						startAnimators();
					}
				}
				@Override
				public final void onAnimationStart(Animator animation) {
					ringAnimator.onFadeStart();
					waveAnimator.onFadeStart();
				}
	        });
	        fadeAnimator.start();
        }
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Outside the middle state, touches get the default handling.
		if (state != STATE_SELECT_PAY) {
			return super.onTouchEvent(ev);	
		}
		
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		final int action = (ev.getAction() & MotionEvent.ACTION_MASK);
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			final float downx = ev.getX();
			final float downy = ev.getY();
			downX = downx;
			downY = downy;
			activePointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_MOVE: {
			final int pointerIndex = ev.findPointerIndex(activePointerId);
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);
			if (dragging == 1) {
				float dy = y - downY;
				// dy comes from the last move, since downY is updated on every move. A drag begun
				// in the bottom half cannot push the ring below the middle, and one begun in the
				// top half cannot push it above the middle.
				if (dragDirection == FLING_UP) {
					if (dy > 0 && ringAnimator.position+dy > (viewHeight >> 1)) {
						dy = 0;
					}
				} else {
					if (dy < 0 && ringAnimator.position+dy < (viewHeight >> 1)) {
						dy = 0;
					}
				}
				downY = y;
				if (dy != 0) {
					ringAnimator.moveBy(dy);						
				}
			} else {
				final int dx = (int)Math.abs(x - downX);
				final int dy = (int)Math.abs(y - downY);
				final boolean ydrag = dy > touchSlop;
				final boolean xdrag = dx > touchSlop;	
				// The slop is measured from the down point, on each axis separately.
				if (dragDirection == -1 && (ydrag || xdrag)) {
					dragDirection = 0;
				}
				if (ydrag && !xdrag) {
					if (dragDirection == 0) {
						// The direction comes from the half the touch began in: the bottom half
						// drags up and the top half drags down.
						if (downY >= (viewHeight >> 1)) {
							dragDirection = FLING_UP;
						} else {
							dragDirection = FLING_DOWN;
						}
					}
					if (dragDirection == FLING_UP) {
						// Movement against the chosen direction moves the anchor, so the slop must
						// be crossed again the right way before dragging starts.
						if (y > downY) {
							downX = x;
							downY = y;														
						}
						else {
							dragging = 1;
							startFade();
						}						
					} else {
						if (y < downY) {
							downX = x;
							downY = y;	
						} else {							
							dragging = 1;
							startFade();
						}						
					}	
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (dragging == 1) {
				// Beyond 50 dp from the middle, the drop side decides. Within that band, a fling
				// faster than 1000 px/s in the drag direction also counts, but only when the ring
				// sits on or past the middle on that side. For example, at density 2 with height
				// 1000, a position of 400 or less slides up.
				final float threshold = 50 * density;
				final int center = (viewHeight >> 1);
				if (ringAnimator.position <= center - threshold) {
					slideUp();
				} else if (ringAnimator.position >= center + threshold) {
					slideDown();
				} else {
					final VelocityTracker vt = velocityTracker;
					// Velocity is in pixels per second, capped at the system maximum; negative
					// means upward.
					vt.computeCurrentVelocity(1000, maxFlingVelocity);
					final int velocityY = (int)vt.getYVelocity();
					if (dragDirection == FLING_DOWN && velocityY > 1000) {
						if (ringAnimator.position >= center) {
							slideDown();	
						} else {
							settleMiddle();
						}
					} else if (dragDirection == FLING_UP && velocityY < -1000) {
						if (ringAnimator.position <= center) {
							slideUp();
						} else {							
							settleMiddle();
						}
					} else {
						settleMiddle();
					}
				}
			} else if (dragDirection == -1) {
				final int index = ev.findPointerIndex(activePointerId);
				final float y = ev.getY(index);
				if (y < ringAnimator.position) {
					startFade();
					slideDown();
				} else {
					startFade();
					slideUp();
				}				
			}
			// falls through to reset the touch state
		case MotionEvent.ACTION_CANCEL:
			// Resets the gesture and returns the tracker to the pool for the next touch.
			dragging = 0;
			dragDirection = -1;
			activePointerId = -1;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
					MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == activePointerId) {
				// The remaining pointer takes over: index 1 if index 0 lifted, otherwise index 0,
				// with a fresh anchor and cleared velocity.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				downX = ev.getX(newPointerIndex);
				downY = ev.getY(newPointerIndex);
				activePointerId = ev.getPointerId(newPointerIndex);
				if (velocityTracker != null) {
					velocityTracker.clear();
				}
			}
			break;
		}
		return true;
	}

	private static final int FLING_UP = 1;
	private static final int FLING_DOWN = 2;
	private ValueAnimator fling;
	private void slideUp() {
		state = STATE_PAYING;
		animateTo(0);
	}

	private void slideDown() {
		state = STATE_SELECT_RECEIPT;
		animateTo(viewHeight);
	}
	
	public final void settleMiddle() {
		state = STATE_SELECT_PAY;
		animateTo(viewHeight >> 1);
	}

	/**
	 * Duration scales with distance, so half the height takes one second. For example, height 1000
	 * moving from 300 to 0 gives 600 ms.
	 */
	private void animateTo(final int ey) {
		int distance = 0;
		final int sy = ringAnimator.position;
		distance = ey - sy;
		final int duration = Math.abs(distance) * 1000 / (viewHeight >> 1);
		// A running slide is redirected from the current position and keeps its listeners;
		// otherwise a new animator is built.
		if (fling == null || !fling.isRunning()) {
			fling = ValueAnimator.ofInt(new int[]{sy, sy+distance});
			fling.setDuration(duration);
			fling.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

				@Override
				public final void onAnimationUpdate(ValueAnimator animation) {
					final int y = (Integer)animation.getAnimatedValue();
					ringAnimator.position = y;
					invalidate();
				}						
			});
			fling.addListener(new Animator.AnimatorListener() {

				@Override
				public final void onAnimationCancel(Animator animation) {
					
				}

				@Override
				public final void onAnimationRepeat(Animator animation) {
				}

				@Override
				public final void onAnimationEnd(Animator animation) {
					// The state set before the slide picks the outcome. The middle restarts the
					// idle animations, deferred through pendingHide while the fade still runs; the
					// bottom calls onHide and the top calls onShow.
					if (state == STATE_SELECT_PAY) {
						if (fadeAnimator != null && fadeAnimator.isRunning()) {  
							pendingHide = true;							
						} else {
							post(new Runnable(){
								@Override
								public final void run() {
									startAnimators();
								}
							});
						}						
					} else if (state == STATE_SELECT_RECEIPT) {
						if (stateListener != null){
							stateListener.onHide();
						}
					} else if (state == STATE_PAYING) {
						if (stateListener != null){
							stateListener.onShow();
						}
					}
				}

				@Override
				public final void onAnimationStart(Animator animation) {
					
				}
	        });
			fling.start();	
		} else {
			fling.setIntValues(new int[]{sy, sy+distance});
			fling.setDuration(duration);
			fling.start();
		}
	}
	
	/**
	 * After a cancel, the next animateTo builds a fresh animator.
	 */
	public final void cancelFling() {
		if (fling!= null && fling.isRunning()) {
			fling.cancel();
			fling = null;
		}
	}
	
	public final void setStateListener(PayStateListener listener) {
		stateListener = listener;
	}
	
	public interface PayStateListener {
		public void onHide();
		public void onShow();
	}
}
