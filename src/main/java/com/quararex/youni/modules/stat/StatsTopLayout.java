/*
 * Paints a resource bitmap behind the layout's children before they draw. The bitmap is scaled to
 * cover the measured area while keeping its aspect ratio.
 */
package com.quararex.youni.modules.stat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quararex.youni.R;

public class StatsTopLayout extends RelativeLayout {
	
	private Bitmap background;

	public StatsTopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		        	
        background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.stats_top_bg);
	}
	
	@Override 
	protected void dispatchDraw(Canvas canvas)
	{
		if(background!=null && getMeasuredHeight()>0)
		{
			int bw = background.getWidth();
			int bh = background.getHeight();
			int lw = getMeasuredWidth();
			int lh = getMeasuredHeight();
			// Clamping the bitmap height to the layout height also shrinks the source rectangle,
			// so only the top of a taller bitmap is sampled.
			bh = bh>lh?lh:bh;
			int w = bw;
			int h = bh;
			// Scale the background to cover the layout while keeping its aspect ratio
			if(lw*bh>lh*bw)
			{
				// Example: a 100x50 bitmap in a 200x50 layout gives 10000 > 5000, so the width is
				// matched and h = 200*50/100 = 100.
				h = (lw*bh)/bw;
				w = lw;
				
			}
			else
			{
				h = lh;
				w = (lh*bw)/bh;
			}
			
			Rect src;
			Rect dst;
			src = new Rect(0, 0, bw, bh);
			dst = new Rect(0, 0, w, h);
			canvas.drawBitmap(background, src, dst, null);
		}	
		super.dispatchDraw(canvas);
	}


}
