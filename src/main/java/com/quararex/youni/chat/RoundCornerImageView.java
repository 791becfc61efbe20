/*
 * Draws its image into an off-screen bitmap the size of the view, cuts a wedge out of each enabled
 * corner, and copies the result to the screen canvas. Each wedge is the region between the corner
 * point and a quarter-ellipse with radii cornerRadiusX and cornerRadiusY. It is painted with a
 * SRC_OUT transfer mode, so opaque image pixels there become transparent. setCorners chooses which
 * corners get the wedge, and the constructor turns all four on.
 */
package com.quararex.youni.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quararex.youni.R;

public class RoundCornerImageView extends ImageView {

    /**
     * Read from the styled attribute at index 2 as a pixel size, or scaled by display density when
     * no attributes are given.
     */
    int cornerRadius = 10;

    private boolean roundTopLeft, roundTopRight, roundBottomLeft, roundBottomRight;

    private int cornerRadiusX = 6;

    private int cornerRadiusY = 6;

    private Paint cornerPaint;

    Path cornerPath;

    private RectF cornerRect;

    private Paint bitmapPaint;

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundAngleImageView);
            cornerRadius = attributes.getDimensionPixelSize(2, cornerRadius);
            attributes.recycle();
        } else {
            cornerRadius = (int) (context.getResources().getDisplayMetrics().density * cornerRadius);
        }

        float density = context.getResources().getDisplayMetrics().density;
        // Corner radii are about 6.67 dp; at density 3.0 this gives (int) 20.00001 = 20 pixels.
        cornerRadiusX = (int) (density * 6.66667);
        cornerRadiusY = (int) (density * 6.66667);

        // Initialize cornerPaint object.
        cornerPaint = new Paint();
        cornerPaint.setColor(Color.parseColor("#fdf9e8"));
        // With SRC_OUT, the paint colour is kept only where the bitmap was transparent, and pixels
        // the image covered are cleared, so the wedge outside the arc is erased from the image.
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        cornerRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

        // Initialize cornerPath object.
        cornerPath = new Path();

        setCorners(true, true, true, true);

        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero-sized view cannot back a bitmap, so nothing is drawn.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        Bitmap roundBitmap = null;
        try {
            // Create an empty bitmap object using getWidth() and getHeight()
            // get dimensions of the view.
            roundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            if (roundBitmap == null) {
                return;
            }
            // Create a new canvas using our bitmap as main image. We will draw
            // all actual
            // content here.
            Canvas canvasBitmap = new Canvas(roundBitmap);

            // ImageView draws its drawable onto the off-screen bitmap rather than the screen, so
            // the corners can be erased before display.
            super.onDraw(canvasBitmap);

            if (roundTopLeft) {
                cornerPath.reset();
                cornerPath.moveTo(0.0f, cornerRadiusY);
                cornerPath.lineTo(0.0f, 0.0f);
                cornerPath.lineTo(cornerRadiusX, 0.0f);
                cornerRect.set(0.0f, 0.0f, cornerRadiusX * 2.0f, cornerRadiusY * 2.0f);
                // The oval spans the top-left 2rx by 2ry box. Starting at -90 degrees, its top at
                // (rx, 0), and sweeping -90 reaches its left point (0, ry), which closes the wedge
                // outside the arc.
                cornerPath.arcTo(cornerRect, -90.0f, -90.0f);
                cornerPath.close();
                canvasBitmap.drawPath(cornerPath, cornerPaint);
            }

            if (roundBottomLeft) {
                cornerPath.reset();
                cornerPath.moveTo(0.0f, getHeight() - cornerRadiusY);
                cornerPath.lineTo(0.0f, getHeight());
                cornerPath.lineTo(cornerRadiusX, getHeight());
                cornerRect.set(0.0f, getHeight() - cornerRadiusY * 2.0f, cornerRadiusX * 2.0f,
                        getHeight());
                // Starts at the oval's bottom (rx, height) and sweeps clockwise to its left point.
                cornerPath.arcTo(cornerRect, 90.0f, 90.0f);
                cornerPath.close();
                canvasBitmap.drawPath(cornerPath, cornerPaint);
            }

            if (roundTopRight) {
                cornerPath.reset();
                cornerPath.moveTo(getWidth(), cornerRadiusY);
                cornerPath.lineTo(getWidth(), 0.0f);
                cornerPath.lineTo(getWidth() - cornerRadiusX, 0.0f);
                cornerRect.set(getWidth() - cornerRadiusX * 2.0f, 0.0f, getWidth(),
                        0.0f + cornerRadiusY * 2.0f);
                // From the top at -90 degrees, a positive sweep of 90 reaches the oval's right
                // point (width, ry).
                cornerPath.arcTo(cornerRect, -90.0f, 90.0f);
                cornerPath.close();
                canvasBitmap.drawPath(cornerPath, cornerPaint);
            }

            if (roundBottomRight) {
                cornerPath.reset();
                cornerPath.moveTo(getWidth(), getHeight());
                cornerPath.lineTo(getWidth(), getHeight());
                cornerPath.lineTo(getWidth(), getHeight());
                cornerRect.set(getWidth() - cornerRadiusX * 2.0f, getHeight() - cornerRadiusY
                        * 2.0f, getWidth(), getHeight());
                cornerPath.arcTo(cornerRect, 0.0f, 90.0f);
                cornerPath.close();
                canvasBitmap.drawPath(cornerPath, cornerPaint);
            }

            canvas.drawBitmap(roundBitmap, 0, 0, bitmapPaint);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } finally {
            if (roundBitmap != null) {
                // A new bitmap is made on every draw, so recycling frees its pixel memory right
                // after each frame instead of waiting for garbage collection.
                roundBitmap.recycle();
            }
        }
    }

    public final void setCorners(boolean topLeft, boolean topRight, boolean bottomLeft,
            boolean bottomRight) {

        roundTopLeft = roundTopRight = true;
        roundBottomLeft = bottomLeft;
        roundBottomRight = bottomRight;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            // Only the bitmap is carried over into a new BitmapDrawable built with this view's
            // resources, which sets its density from them.
            BitmapDrawable drawable2 = new BitmapDrawable(this.getResources(),
                    ((BitmapDrawable) drawable).getBitmap());
            super.setImageDrawable(drawable2);
        } else {
            super.setImageDrawable(drawable);
        }

    }
}
