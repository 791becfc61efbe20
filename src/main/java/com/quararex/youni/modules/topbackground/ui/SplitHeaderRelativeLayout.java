/*
 * Relative layout that draws a caller-supplied header bitmap behind its children, scaled uniformly
 * to its width. setHeaderBitmap stores the bitmap and invalidates so dispatchDraw repaints. A null
 * or recycled bitmap is skipped, and only the children draw.
 */
package com.quararex.youni.modules.topbackground.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SplitHeaderRelativeLayout extends RelativeLayout {
	
	   private Paint paint;
	   private Matrix matrix=new Matrix();
	   /**
	    * Turns on anti-aliasing and bitmap filtering for the scaled bitmap.
	    */
	   PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
		       Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	   private Bitmap headerBitmap;
	 
	   public SplitHeaderRelativeLayout(Context context, AttributeSet attrs) {
	      super(context, attrs);
	   }
	   
	   public final void setHeaderBitmap(Bitmap bitmap) {
		   headerBitmap = bitmap;
		   invalidate();
	   }
	   
	   @Override
	   protected void dispatchDraw(Canvas canvas) {

		   if (headerBitmap != null && !headerBitmap.isRecycled()) {
				// 图片宽度的放大比率
				float sx = getMeasuredWidth() * 1.f / headerBitmap.getWidth();
				// 图片高度的放大比率
				float sy = sx;
				matrix.setScale(sx, sy);
				// The filter is set on the shared canvas and not removed, so children drawn
				// afterwards use it too.
				canvas.setDrawFilter(drawFilter); 
				canvas.drawBitmap(headerBitmap, matrix, paint);
		   }
		   super.dispatchDraw(canvas);
	   }
	}
