/*
 * Draws ViewPager pages with a cube-style turn while scrolling. The constructor reads rotation,
 * translation and offset settings from styled attributes, enables static transformations and
 * installs an internal PageListener, which forwards every callback to the listener given through
 * setOnPageChangeListener and records the current position and scroll fraction. Each scroll
 * callback requests a redraw, and dispatchDraw then rotates each child about its vertical centre
 * line by up to 45 degrees, shifts it along Z and fades it by that fraction. Touch handlers track
 * the active pointer's X and leave paging itself to ViewPager.
 */
package com.quararex.qp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quararex.qp.api3.SdkVersion;
import com.quararex.youni.R;

public class ViewPager3D extends ViewPager {

    @SuppressWarnings("unused")
    private static final String TAG = ViewPager.class.getSimpleName();

    /**
     * Builds the rotation and depth for one child at a time; only its resulting matrix is kept.
     */
    private final Camera camera = new Camera();
    private Matrix matrix = new Matrix();

    /**
     * Left page index as last reported by onPageScrolled.
     */
    private int currentPosition;
    /**
     * Fraction 0 to 1 of the scroll toward the next page; it is reset to 0 when scrolling goes
     * idle, which turns the 3D effect off.
     */
    private float positionOffset;
    private OnPageChangeListener pageListener;

    private float rotationFactor;
    private float translationFactor;
    private int offset;
    @SuppressWarnings("unused")
    private int duration;
    @SuppressWarnings("unused")
    private int maxDistance;
    @SuppressWarnings("unused")
    private boolean enabled;

    private float lastX;
    /**
     * Id of the pointer whose X is tracked; -1 after up or cancel stops move handling.
     */
    private int activePointerId;

    public ViewPager3D(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setStaticTransformationsEnabled(true);
        // Uses super's setter because this class's override only stores the caller's listener and
        // never registers it with ViewPager.
        super.setOnPageChangeListener(new PageListener());

        // Read by index into the ViewPager3D styleable; each default applies when its attribute is
        // absent, and the array is recycled right after.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPager3D);
        rotationFactor = a.getFloat(0, 2f);
        translationFactor = a.getFloat(2, 3f);
        offset = a.getInt(3, 100);
        duration = a.getInt(1, 150);
        maxDistance = a.getInt(4, 400);
        enabled = a.getBoolean(5, true);
        a.recycle();
    }

    @Override
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        // Stored for PageListener to forward to, so the 3D tracking keeps receiving scroll
        // callbacks.
        pageListener = listener;
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public final void onPageScrolled(final int position,
                                         final float positionOffset,
                                         final int positionOffsetPixels) {
            // The caller hears first; then the position and offset for drawing are stored and a
            // redraw is requested.
            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            currentPosition = position;
            ViewPager3D.this.positionOffset = positionOffset;
            invalidate();
        }

        @Override
        public final void onPageSelected(final int position) {
            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }
        }

        @Override
        public final void onPageScrollStateChanged(final int state) {
            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
            // A zero offset at rest makes dispatchDraw draw the pages flat.
            if (state == SCROLL_STATE_IDLE) {
                positionOffset = 0.0f;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Only records the starting pointer and X; whether to intercept is left to ViewPager.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                lastX = e.getX();
                activePointerId = MotionEventCompat.getPointerId(e, 0);
                break;
            }
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(e);
                final float x = MotionEventCompat.getX(e, index);
                lastX = x;
                activePointerId = MotionEventCompat.getPointerId(e, index);
                break;
            }
        }

        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // As in onInterceptTouchEvent, the action is masked here, so pointer-down and
        // pointer-up events carrying a pointer index in the upper bits reach their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        // 手指触摸，设置lastX
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                activePointerId = MotionEventCompat.getPointerId(event, 0);
            break;
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                final float x = MotionEventCompat.getX(event, index);
                lastX = x;
                activePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Moves arriving after up or cancel skip the tracking.
                if (activePointerId != -1) {
                    int pointIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                    float x;
                    try {
                        x = MotionEventCompat.getX(event, pointIndex);
                    } catch (final ArrayIndexOutOfBoundsException e) {
                        // If reading the tracked pointer's X throws, the method returns false and
                        // ViewPager never sees this move.
                        return handled;
                    }
                    float deltaX = lastX - x;
                    float oldScrollX = getScrollX();
                    float scrollX = oldScrollX + deltaX;
                    int width = getWidth();
                    int margin = getPageMargin();
                    int lastItem = getAdapter().getCount() - 1;
                    int currentItem = getCurrentItem();
                    int widthWithMargin = width + margin;
                    float leftBound = Math.max(0, (currentItem - 1) * widthWithMargin);
                    float rightBound = Math.min(currentItem + 1, lastItem) * widthWithMargin;

                    // At rest lastX is not advanced, so deltas keep measuring from touch down or
                    // from the last point recorded while scrolling.
                    if (positionOffset == 0) {
                        break;
                    }
                    lastX = x;
                }

                break;
            case MotionEventCompat.ACTION_POINTER_UP: {
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                if (pointerId == activePointerId) {
                    // When the tracked finger lifts, tracking moves to index 1 if it was index 0,
                    // otherwise to index 0.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastX = event.getX(newPointerIndex);
                    activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
        }
        // Apart from the early return above, every event still reaches ViewPager, which does the
        // paging.
        if (super.onTouchEvent(event)) {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View v = getChildAt(i);
            if (v.getWidth() >= 0) {

                final long drawingTime = getDrawingTime();
                // Children not yet laid out are skipped, which also keeps the division below from
                // dividing by zero.
                if (v.getWidth() != 0) {
                    matrix.reset();
                    canvas.save();

                    // When the adapter reports no usable position, it is taken from the left edge:
                    // an 800 px page at left 1600 is position 2.
                    int position = getAdapter().getItemPosition(v);
                    if (position == PagerAdapter.POSITION_NONE
                            || position == PagerAdapter.POSITION_UNCHANGED) {
                        // invalid view index
                        position = v.getLeft() / v.getWidth();
                    }

                    // Rotation pivot: horizontal centre in the pager's coordinates and half the
                    // child's height; integer division drops an odd half pixel.
                    final float viewCenterX = v.getLeft() + v.getWidth() / 2;
                    final int viewCenterY = v.getHeight() / 2;

                    // At rest matrix stays identity and the child draws unchanged.
                    if (positionOffset > 0) {
                        final float degrees;
                        float translate;
                        // Incoming page: at offset 0.25 it turns -33.75 degrees and draws at alpha
                        // 0.25; angle and depth shrink to zero as the offset reaches 1.
                        if (position > currentPosition) {
                            degrees = -45.0f * (1 - positionOffset);
                            translate = -v.getWidth() * (1 - positionOffset) / 4.0f;
                            // View alpha exists only from Honeycomb, so older devices get the turn
                            // without the fade.
                            if (SdkVersion.isHoneycombOrLater()) {
                                v.setAlpha(positionOffset);
                            }
                        } else {
                            // Outgoing page: at offset 0.6 it turns 27 degrees and draws at alpha
                            // 0.4, reaching 45 degrees and transparent at 1.
                            degrees = 45.0f * positionOffset;
                            translate = -v.getWidth() * positionOffset / 4.0f;
                            if (SdkVersion.isHoneycombOrLater()) {
                                v.setAlpha(1.0f - positionOffset);
                            }
                        }

                        // Integer division: for an 800 px page the limit is -100, so offset 0.25
                        // on the incoming side gives -150, which becomes -100.
                        if (translate < -v.getWidth() / 8) {
                            // cap the cube offset
                            translate = -v.getWidth() / 8;
                        }

                        // Transform.
                        matrix.reset();
                        // save and restore keep rotations from piling up across children.
                        camera.save();
                        camera.rotateY(degrees);
                        camera.translate(0f, 0f, translate);
                        camera.getMatrix(matrix);
                        camera.restore();

                        // Pre-translating to the centre and post-translating back makes the camera
                        // turn the child about its own vertical centre line.
                        matrix.preTranslate(-viewCenterX, -viewCenterY);
                        matrix.postTranslate(viewCenterX, viewCenterY);
                    }
                    // Applied between canvas save and restore, so each transform affects only this
                    // child.
                    canvas.concat(matrix);
                    drawChild(canvas, v, drawingTime);

                    canvas.restore();
                }
            }
        }
    }

}
