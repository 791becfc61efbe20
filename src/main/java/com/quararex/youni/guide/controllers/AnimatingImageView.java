/*
 * Draws a background frame scaled to cover the whole view, can cross-fade it with the next frame,
 * and dims everything below a vertical offset supplied through onOffsetChanged. The constructor
 * decodes three frames, onDetachedFromWindow releases them and onAttachedToWindow decodes them
 * again from the stored resource ids. onMeasure derives one scale that onDraw applies to every
 * frame, and each offset update triggers a redraw so the dimmed band follows the caller.
 */
package com.quararex.youni.guide.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.youni.R;

public class AnimatingImageView extends View implements GuidePageController.OffsetListener{
    /**
     * Ids of the decoded frames, kept so onAttachedToWindow can decode them again after a detach
     * has released the bitmaps.
     */
    public int[] resourceIds;
    /**
     * Top edge of the dimmed band in view pixels; it is 0 until the first onOffsetChanged, so the
     * whole view is dimmed until then.
     */
    float offsetY;

    private Bitmap[] frames;
    private int frameIndex = 0;
    private Paint paint;
    private float fitScale;
    private Matrix matrix;
    /**
     * Opacity of the current frame, from 0 to 0xFF; below 0xFF the next frame shows through at the
     * complementary opacity.
     */
    private int alpha;
    private float frameScale;

    public AnimatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Frames are decoded here, and again in onAttachedToWindow after onDetachedFromWindow
        // released them. onMeasure reads frames[0].
        int ids[] = new int[3];
        ids[0] = R.drawable.bg_0;
        ids[1] = R.drawable.bg_1;
        ids[2] = R.drawable.bg_2;
        loadBitmaps(ids);

        paint = new Paint();
        paint.setFilterBitmap(true);
        matrix = new Matrix();
        alpha = 0xff;
        frameScale = 1;
        // Hardware layers exist only above API 10, so older devices keep software drawing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Scale so the frame covers the whole view
        float scaleX = 1F * width / frames[0].getWidth();
        float scaleY = 1F * height / frames[0].getHeight();
        // The larger ratio makes the frame cover the view and crops the other axis: a 1000x2000
        // view over a 500x500 frame gives 2 and 4, so 4 is used and the frame is drawn 2000 wide.
        fitScale = scaleX > scaleY ? scaleX : scaleY;
    }

    private void loadBitmaps(int[] resIds){
    	resourceIds = resIds;

		frames = new Bitmap[resIds.length];

		for (int i = 0; i < resIds.length; i++) {
			frames[i] = BitmapFactory.decodeResource(getResources(), resIds[i]);
		}
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        matrix.setScale(fitScale, fitScale);

        if (frames != null) {
            canvas.save();
            if (alpha != 0xFF) {
                // The two alphas add up to 0xFF, so the blend stays fully opaque: a current frame
                // at 0x40 puts the next frame at 0xBF.
                paint.setAlpha(0xFF - alpha);
                int nextIndex = 0;
                Bitmap nextBitmap = null;
                if (frames != null) {
                    nextIndex = frameIndex + 1;
                    // Wraps to the first frame after the last one.
                    if (nextIndex == frames.length)
                        nextIndex = 0;
                    nextBitmap = frames[nextIndex];
                }
                canvas.drawBitmap(nextBitmap, matrix, paint);
            }
            canvas.restore();

            // Draw current frame
            canvas.save();
            // Zooms only the current frame, about the view centre; the next frame beneath it stays
            // at the fit scale.
            canvas.scale(frameScale, frameScale, getWidth() / 2, getHeight() / 2);
            paint.setAlpha(alpha);
            Bitmap bitmap = null;
            if (frames != null)
                bitmap = frames[frameIndex];
            canvas.drawBitmap(bitmap, matrix, paint);
            canvas.restore();
        }

        // Dim the area below the offset
        paint.setColor(0x8f000000);
        // setColor also replaces the alpha left over from the frame draws, so the band is
        // translucent black whatever opacity the frames used; the next onDraw sets the alpha again
        // before drawing frames.
        canvas.drawRect(0, offsetY, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads only when a detach has released the frames, so the first attach after the
        // constructor keeps the bitmaps already decoded.
        if (frames == null && resourceIds != null) {
            loadBitmaps(resourceIds);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bitmap[] bitmaps = frames;
        // The field is cleared before recycling, so a later onDraw skips the frames instead of
        // drawing recycled bitmaps.
        frames = null;
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.length; i++) {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
    }

	/**
	 * Receives the content position from GuidePageController and redraws, so the dimmed band
	 * starts at that y.
	 */
	@Override
	public final void onOffsetChanged(float offset) {
		offsetY = offset;
		invalidate();
	}
}
