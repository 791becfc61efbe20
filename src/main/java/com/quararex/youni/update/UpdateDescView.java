package com.quararex.youni.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 支持显示更新详情视图
 * 
 * @see UpdateDescriptionActivity.ZipPagerAdapter
 * @see UpdateDescriptionActivity
 *
 */
public class UpdateDescView extends View {

	private Paint paint;
	private Matrix matrix;
	private Bitmap bitmap;

	public UpdateDescView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		matrix = new Matrix();
	}

	/**
	 * 设置当前初始图片
	 * @param bitmap
	 */
	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int viewWidth = getMeasuredWidth();
		// Width ratio only, so height follows the aspect ratio: a 360px-wide view and a 720px
		// bitmap give scale 0.5. A null bitmap, such as a failed zip decode, draws nothing.
		if (bitmap == null) {
			return;
		}
		float scale = viewWidth * 1.0f / bitmap.getWidth();
		matrix.setScale(scale, scale);
		canvas.drawBitmap(bitmap, matrix, paint);
	}
}
