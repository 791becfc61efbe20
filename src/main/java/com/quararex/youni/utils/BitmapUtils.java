package com.quararex.youni.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Contact photos as the app shows them: cropped to a square, round, or with rounded corners.
 * Loading and saving images is BitmapUtils2's.
 */
public final class BitmapUtils {
	private BitmapUtils() {
	}

	/** The centre square of the bitmap; the bitmap itself when it is square already. */
	public static Bitmap cropToSquare(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width == height) {
			return bitmap;
		}
		int size = Math.min(width, height);
		return Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size);
	}

	/** The bitmap cut to a circle (its centre square); recycle drops the source. */
	public static Bitmap toRoundedBitmap(Bitmap bitmap, boolean recycle) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return clip(bitmap, size / 2f, recycle);
	}

	/** The photo as a contact's page shows it: square with rounded corners. */
	public static Bitmap toDisplayBitmap(Bitmap bitmap, boolean recycle) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return clip(bitmap, size / 8f, recycle);
	}

	/** A contact photo: the centre square, round. */
	public static Bitmap createPhotoBitmap(Bitmap bitmap) {
		return toRoundedBitmap(bitmap, false);
	}

	private static Bitmap clip(Bitmap bitmap, float radius, boolean recycle) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF dst = new RectF(0, 0, size, size);
		canvas.drawRoundRect(dst, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect src = new Rect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
		canvas.drawBitmap(bitmap, src, dst, paint);
		if (recycle && output != bitmap) {
			bitmap.recycle();
		}
		return output;
	}
}
