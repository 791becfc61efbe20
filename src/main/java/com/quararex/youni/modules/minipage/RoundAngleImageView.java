/*
 * Image view that draws itself with rounded top corners. On each draw it renders the normal image
 * into an offscreen bitmap the size of the view. It then erases the corner areas outside a
 * quarter-ellipse of the configured radii and copies the result onto the real canvas. Radii come
 * from layout attributes, or default to 10 scaled by screen density when the view is built without
 * attributes.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.quararex.youni.R;

public class RoundAngleImageView extends android.widget.ImageView {
	public RoundAngleImageView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs , defStyle);
        initAttrs(context, attrs);
    }

	private Paint cornerPaint;
	private Paint bitmapPaint;
	private int radiusX = 10;
    private int radiusY = 10;

	private void initAttrs(Context context, AttributeSet attrs){
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
            // Attribute indexes 0 and 1 hold the x and y radii; an attribute that is left out
            // keeps 10 as raw, unscaled pixels.
            radiusX = a.getDimensionPixelSize(0, radiusX);
            radiusY = a.getDimensionPixelSize(1, radiusY);
            a.recycle();
        } else {
            // Without attributes, 10 dp is converted to pixels and truncated to int, e.g. density
            // 1.5 gives 15.
            float density = context.getResources().getDisplayMetrics().density;
            radiusX *= density;
            radiusY *= density;
        }
        cornerPaint = new Paint();
        cornerPaint.setColor(0xffffffff);
        cornerPaint.setAntiAlias(true);
        // DST_OUT erases the destination wherever this paint draws, so only its full alpha matters
        // and the white colour never shows. Antialiasing softens the arc edge.
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

	@Override
	public void draw(Canvas canvas){
        Bitmap bitmap = null;
		try{
			// ARGB_8888 gives the bitmap an alpha channel, so the erased corners end up
			// transparent.
			bitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
			if(bitmap != null){
	            Canvas bitmapCanvas = new Canvas(bitmap);
	            super.draw(bitmapCanvas);

	            Path path1 = new Path();
	            // Top-left cut: from (0, rY) up to the corner and across to (rX, 0), then an arc
	            // running counter-clockwise from the top of the ellipse to its left side,
	            // enclosing the area outside the curve.
	            path1.moveTo(0, radiusY);
	            path1.lineTo(0, 0);
	            path1.lineTo(radiusX, 0);
	            RectF oval1 = new RectF(0, 0, 2*radiusX, 2*radiusY);
	            path1.arcTo(oval1, -90, -90);
	            path1.close();
	            bitmapCanvas.drawPath(path1, cornerPaint);

	            Path path2 = new Path();
	            // Top-right cut mirrors the first, arcing clockwise from (w - rX, 0) to (w, rY).
	            path2.moveTo(getWidth(), radiusY);
	            path2.lineTo(getWidth(), 0);
	            path2.lineTo(getWidth()-radiusX, 0);
	            RectF oval2 = new RectF(getWidth()-2*radiusX, 0, getWidth(), radiusY*2+0);
	            path2.arcTo(oval2, -90, 90);
	            path2.close();
	            bitmapCanvas.drawPath(path2, cornerPaint);

	            //left bottom
	            Path path3 = new Path();
	            path3.moveTo(0, getHeight());
	            path3.lineTo(0, getHeight());
	            path3.close();
	            bitmapCanvas.drawPath(path3, cornerPaint);

	            //right bottom
	            Path path4 = new Path();
	            path4.moveTo(getWidth(), getHeight());
	            path4.lineTo(getWidth(),getHeight());
	            path4.close();
	            bitmapCanvas.drawPath(path4, cornerPaint);

	            //把裁剪后的bitmap画入
	            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			}
		}catch(OutOfMemoryError e){
			// If the bitmap cannot be allocated, the error is logged and nothing is drawn for this
			// frame.
			e.printStackTrace();
		}finally{
			if(bitmap != null && !canvas.isHardwareAccelerated()){
				// A software canvas has finished with the pixels by the time this runs; a hardware
				// canvas only records the draw, so there the bitmap is left to the garbage collector.
				bitmap.recycle();
			}
		}		
	} 
}
