/*
 * Draws an image, then paints over it in one fixed colour. It covers a full-height strip along the
 * right edge and the areas outside quarter-circle arcs at the top-left and bottom-left corners, so
 * the image shows rounded left corners. Sizes are set once in the constructor from density-scaled
 * defaults, and the paint, rectangles and path are reused on every draw.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quararex.youni.R;

public class CardImageView extends ImageView {
    int stripWidth = 10;
    private int cornerWidth = 6;
    private int cornerHeight = 6;
    private Paint paint;
    private RectF cornerRect;
    private Rect stripRect;

    Path path;

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
            // Attribute index 2 supplies the strip width already in pixels; without it, the 10
            // default is scaled, giving 20px at density 2.
            stripWidth = a.getDimensionPixelSize(2,
                    (int) (stripWidth * context.getResources().getDisplayMetrics().density));
            a.recycle();
        } else {
            float wd = context.getResources().getDisplayMetrics().density;
            stripWidth = (int) (stripWidth * wd);
        }
        float wd = context.getResources().getDisplayMetrics().density;
        // The corner radii are always density-scaled, so 6 becomes 12px at density 2.
        cornerWidth = (int) (cornerWidth * wd);
        cornerHeight = (int) (cornerHeight * wd);

        paint = new Paint();
        paint.setColor(Color.parseColor("#fdf9e8"));
        stripRect = new Rect(0, 0, 1, 1);
        cornerRect = new RectF(0, 0, 1, 1);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so that the strip and corners cover it.
        super.onDraw(canvas);

        // strip
        stripRect.set(getWidth() - stripWidth, 0, getWidth(), getHeight());
        canvas.drawRect(stripRect, paint);
        // corner
        path.reset();
        path.moveTo(0, cornerHeight);
        path.lineTo(0, 0);
        path.lineTo(cornerWidth, 0);
        cornerRect.set(0, 0, cornerWidth * 2, cornerHeight * 2);
        // The arc runs counter-clockwise from the top of the oval to its left point, enclosing the
        // region between the square corner and the curve.
        path.arcTo(cornerRect, -90, -90);
        path.close();
        canvas.drawPath(path, paint);
        // corner 2
        path.reset();
        path.moveTo(0, getHeight() - cornerHeight);
        path.lineTo(0, getHeight());
        path.lineTo(cornerWidth, getHeight());
        cornerRect.set(0, getHeight() - cornerHeight * 2, cornerWidth * 2, getHeight());
        // This arc starts at the oval's bottom point and sweeps clockwise to its left point,
        // mirroring the top corner.
        path.arcTo(cornerRect, 90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable d = (BitmapDrawable) drawable;
            // The bitmap is rewrapped with this view's resources; drawables of any other kind pass
            // through unchanged.
            BitmapDrawable nd = new BitmapDrawable(getResources(), d.getBitmap());
            super.setImageDrawable(nd);
        } else {
            super.setImageDrawable(drawable);
        }
    }
}
