/*
 * Draws the image as a circle, centre-cropped to fill it, with a stroked ring around it. Each
 * setImage* call turns its input into a Bitmap and calls updateShader. updateShader rebuilds the
 * BitmapShader, both Paints and both radii from the current view size, and onSizeChanged repeats
 * it because every value depends on width and height. onDraw only paints two concentric circles
 * from this cached state. Updates tried during the superclass constructor are deferred through
 * initialized and pendingUpdate and replayed at the end of this constructor.
 */
package com.quararex.qp.modules.f2f;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;

public class CircleImageView extends BasicLazyLoadImageView {
	private final RectF imageRect = new RectF();
	private final RectF viewRect = new RectF();
	private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

	private final Paint imagePaint = new Paint();
	private final Paint borderPaint = new Paint();

	private Bitmap bitmap;
	private BitmapShader shader;
	private float imageRadius;
	private float borderRadius;
	/**
	 * As an ARGB colour int, -1 is 0xFFFFFFFF: fully opaque white.
	 */
	private int borderColor = -1;
	/**
	 * Border stroke width in pixels; updateShader also insets the image by this amount on every
	 * side.
	 */
	private int borderWidth = 2;
	/**
	 * Field initializers run only after super() returns. While the superclass constructor runs,
	 * and perhaps sets an image, this reads false and the Paint fields are still null, so
	 * updateShader only records pendingUpdate.
	 */
	private boolean initialized = true;
	private boolean pendingUpdate;

	public CircleImageView(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);

		// Replays an update deferred during super(). bitmap and pendingUpdate have no
		// initializers, so values stored in them back then survive.
		if (this.pendingUpdate) {
			updateShader();
			this.pendingUpdate = false;
		}
	}

	protected void onDraw(Canvas paramCanvas) {
		if (getDrawable() == null) {
			return;
		}

		// The border radius is (size - borderWidth) / 2, so the stroke centred on it ends exactly
		// at the view edge: for an 80-pixel height and width 2, 39 + 1 = 40.
		paramCanvas.drawCircle(getWidth() / 2, getHeight() / 2, this.imageRadius, this.imagePaint);
		paramCanvas.drawCircle(getWidth() / 2, getHeight() / 2, this.borderRadius, this.borderPaint);
	}

	protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
		updateShader();
	}

	public void setImageBitmap(Bitmap paramBitmap) {
		super.setImageBitmap(paramBitmap);
		this.bitmap = paramBitmap;
		updateShader();
	}

	public void setImageDrawable(Drawable paramDrawable) {
		super.setImageDrawable(paramDrawable);
		this.bitmap = createBitmapFromDrawable(paramDrawable);
		updateShader();
	}

	public void setImageResource(int paramInt) {
		super.setImageResource(paramInt);
		this.bitmap = createBitmapFromDrawable(getDrawable());
		updateShader();
	}

	/**
	 * Returns a BitmapDrawable's own bitmap, renders a ColorDrawable into 1x1 (the CLAMP shader
	 * stretches it over the circle) and draws any other drawable at its intrinsic size. Returns
	 * null for a null drawable or when createBitmap fails. It throws IllegalArgumentException for
	 * a width or height of zero or less, such as the -1 intrinsic size of drawables that have
	 * none.
	 */
	private static Bitmap createBitmapFromDrawable(Drawable paramDrawable) {
		Bitmap localBitmap = null;
		if (paramDrawable == null)
			return localBitmap;

		if ((paramDrawable instanceof BitmapDrawable)) {
			localBitmap = ((BitmapDrawable) paramDrawable).getBitmap();
			return localBitmap;
		}
		Bitmap b;
		try {
			if (paramDrawable instanceof ColorDrawable)
				b = Bitmap.createBitmap(1, 1, bitmapConfig);
			else
				b = Bitmap.createBitmap(paramDrawable.getIntrinsicWidth(), paramDrawable.getIntrinsicHeight(),
						bitmapConfig);

			Canvas localCanvas = new Canvas(b);
			paramDrawable.setBounds(0, 0, localCanvas.getWidth(), localCanvas.getHeight());
			paramDrawable.draw(localCanvas);
			return b;
		} catch (OutOfMemoryError localOutOfMemoryError) {
			return localBitmap;
		} catch (IllegalArgumentException localIllegalArgumentException) {
			return localBitmap;
		}
	}

	private void updateShader() {
		if (!this.initialized) {
			this.pendingUpdate = true;
			return;
		}

		// A null bitmap leaves the previous shader, paints and radii in place and skips
		// invalidate.
		if (this.bitmap == null) {
			return;
		}

		this.shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		this.imagePaint.setAntiAlias(true);
		this.imagePaint.setShader(this.shader);

		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setAntiAlias(true);
		this.borderPaint.setColor(this.borderColor);
		this.borderPaint.setStrokeWidth(this.borderWidth);

		this.viewRect.set(0.0F, 0.0F, getWidth(), getHeight());
		// For a 100x80 view and width 2: min((80 - 2) / 2, (100 - 2) / 2) = 39.
		this.borderRadius = Math.min((this.viewRect.height() - this.borderWidth) / 2.0F, (this.viewRect.width() - this.borderWidth) / 2.0F);

		// Here imageRect is (2, 2, 98, 78), 96x76, so imageRadius is 38 and the image sits just
		// inside the ring.
		this.imageRect.set(this.borderWidth, this.borderWidth, this.viewRect.width() - this.borderWidth, this.viewRect.height() - this.borderWidth);
		this.imageRadius = Math.min(this.imageRect.height() / 2.0F, this.imageRect.width() / 2.0F);

		Matrix shaderMatrix = new Matrix();
		// The larger factor makes the bitmap cover imageRect in both directions: a 200x100 bitmap
		// gives max(96/200, 76/100) = 0.76 and scales to 152x76.
		float scale = Math.max(this.imageRect.width() / this.bitmap.getWidth(), this.imageRect.height() / this.bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		// Centres the scaled bitmap on imageRect, splitting the overflow evenly: x = 2 + (96 -
		// 152) / 2 = -26, y = 2 + (76 - 76) / 2 = 2.
		shaderMatrix.postTranslate(this.imageRect.left + (this.imageRect.width() - this.bitmap.getWidth() * scale) / 2.0F,
				this.imageRect.top + (this.imageRect.height() - this.bitmap.getHeight() * scale) / 2.0F);
		this.shader.setLocalMatrix(shaderMatrix);

		invalidate();
	}
}
