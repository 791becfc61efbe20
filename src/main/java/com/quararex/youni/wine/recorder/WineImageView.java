/*
 * Shows a bitmap through a matrix that must keep a square crop window fully covered, lets the user
 * drag and pinch it, and cuts the window out as a 480 by 480 bitmap. setImageBitmap sets the
 * window geometry and a centered starting matrix. The touch listener installed in the constructor
 * then drives onTranslate and onScale, which try a copy of mImageMatrix and keep it only when
 * judge returns 0. cropImage needs setImageBitmap to have run first.
 */
package com.quararex.youni.wine.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;

import com.quararex.youni.R;

public class WineImageView extends ImageView implements
		WineImageTouchListener.WineImageTouchResponser {
	private final static String LOG_TAG = WineImageView.class.getSimpleName();
	private final static boolean DEBUG = false;

	private float mScaleMin = 1.0f;

	private int mLeftTranslateMax = 0;
	private int mTopTranslateMax = 0;
	private int mImageSize = 0;

	private Matrix mImageMatrix;

	private Bitmap mBitmap;
	private int mBitmapWidth = 0;
	private int mBitmapHeight = 0;

	public WineImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);

		WineImageTouchListener listener = new WineImageTouchListener();
		listener.setTouchResponser(this);
		setOnTouchListener(listener);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();
		mImageMatrix = calcInitialImageMatrix();
		setImageMatrix(mImageMatrix);
		super.setImageBitmap(bitmap);
	}

	private Matrix calcInitialImageMatrix() {
		Matrix matrix = new Matrix();
		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		mTopTranslateMax = getResources().getDimensionPixelSize(R.dimen.wine_record_top_mask_height);
		mLeftTranslateMax = getResources().getDimensionPixelSize(R.dimen.wine_record_padding_horizontal);
		mImageSize = dm.widthPixels - mLeftTranslateMax * 2;
		// Taking the larger ratio makes the shorter side fill the square: a 2000x1500 bitmap with
		// a 1000 px square gives max(0.5, 0.667) = 0.667, so it shows at about 1333x1000.
		mScaleMin = Math.max((float)mImageSize / mBitmapWidth, (float)mImageSize / mBitmapHeight);
		
		int scaledW = (int) (mBitmapWidth * ((mBitmapWidth > 480 && mBitmapHeight > 480) ? mScaleMin : mScaleMin) + .5);
		int scaledH = (int) (mBitmapHeight * ((mBitmapWidth > 480 && mBitmapHeight > 480) ? mScaleMin : mScaleMin) + .5);
		// The translation centers the image horizontally on the screen and vertically on the
		// square: on a 1080 px screen, (1080 - 1333) / 2 is -126 in integer division, and a scaled
		// height equal to the square leaves a y offset of exactly the top edge.
		matrix.postScale(((mBitmapWidth > 480 && mBitmapHeight > 480) ? mScaleMin : mScaleMin), ((mBitmapWidth > 480 && mBitmapHeight > 480) ? mScaleMin : mScaleMin));
		matrix.postTranslate((dm.widthPixels - scaledW) / 2, mTopTranslateMax
				- (scaledH - mImageSize) / 2);
		return matrix;
	}

	@Override
	public void onFirstFingerDown() {
		mImageMatrix = getImageMatrix();
	}

	@Override
	public void onSecondFingerDown() {

	}

	@Override
	public void onFirstFingerUp() {

	}

	@Override
	public void onTranslate(float dx, float dy) {

		// Work on a copy so a rejected move leaves the shown matrix unchanged.
		Matrix m = new Matrix(mImageMatrix);

		m.postTranslate(dx, 0);
		float[] v = new float[9];
		m.getValues(v);
		int retX = judge(v);
		if (retX == 0) {
			mImageMatrix = m;
			setImageMatrix(mImageMatrix);
			invalidate();
		}

		// This builds on the matrix kept after the X step, so a rejected dx does not block dy.
		m = new Matrix(mImageMatrix);
		m.postTranslate(0, dy);
		m.getValues(v);
		int retY = judge(v);
		if (retY == 0) {
			mImageMatrix = m;
			setImageMatrix(mImageMatrix);
			invalidate();
		}
	}

	@Override
	public void onScale(float scaleX, float scaleY) {
		
		float scale = (scaleX + scaleY) / 2;
		
		Matrix m = new Matrix(mImageMatrix);

		// Scaling about the square's center keeps the zoom on the crop window, and a zoom-out that
		// would pull an edge inside the window is rejected by judge.
		m.postScale(scale, scale, (mImageSize / 2 + mLeftTranslateMax),
				(mImageSize / 2 + mTopTranslateMax));

		float[] v = new float[9];
		
		m.getValues(v);

		int ret = judge(v);
		if (ret == 0) {
			mImageMatrix = m;
			setImageMatrix(mImageMatrix);
			invalidate();
		}
	}

	/**
	 * Returns 0 if the image still covers the crop area, 1 if it leaves it
	 * horizontally, 2 if it leaves it vertically.
	 */
	private int judge(float[] v) {
		int ret = 0;
		// v[0], v[1] and v[2] form the x row of the matrix, so the second term is the x of the
		// bitmap's last pixel column; adding 0.5 rounds the left translation before it is compared
		// with the window's left edge.
		if (0.5f + v[2] > mLeftTranslateMax
				|| v[0] * (mBitmapWidth - 1) + v[1] * (mBitmapHeight - 1) + v[2] < (mImageSize + mLeftTranslateMax - 1)) {
			ret = 1;
		} else if (0.5f + v[5] > mTopTranslateMax
				|| v[3] * (mBitmapWidth - 1) + v[4] * (mBitmapHeight - 1) + v[5] < (mImageSize + mTopTranslateMax - 1)) {
			ret = 2;
		}
		return ret;
	}

	public Bitmap cropImage() {
		Matrix m = new Matrix(mImageMatrix);
		float scale = 480f / mImageSize;
		m.postScale(scale, scale);
		Bitmap tempBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmapWidth, mBitmapHeight, m, true);
		int x = 0;
		int y = 0;
		int w = 480;
		int h = 480;
		float [] data = new float[9];
		m.getValues(data);
		// createBitmap places the transformed bounds at the origin and drops the translation, so
		// the window's left in tempBitmap is its scaled screen position minus the scaled
		// translation: with scale 0.48, 40 * 0.48 - (-126 * 0.48) gives about 79.
		x = (int) ((mLeftTranslateMax) * scale - data[2]);
		y = (int) ((mTopTranslateMax) * scale - data[5]);

		if (tempBitmap.getWidth() - x < 480)
			x = tempBitmap.getWidth() - 480;

		if (tempBitmap.getHeight() - y < 480)
			y = tempBitmap.getHeight() - 480;

		Bitmap bitmap = Bitmap.createBitmap(tempBitmap, x, y, w, h);
		// createBitmap may return its source when the region is the whole bitmap, so only a
		// distinct temporary is recycled.
		if (tempBitmap != bitmap)
			tempBitmap.recycle();

		return bitmap;
	}
}
