package com.quararex.youni.modules.multiimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap helpers of the image picker: decoding a file within a pixel budget, turning a picture
 * upright from its EXIF orientation, and scaling a thumbnail down.
 */
public final class BitmapUtil {
	private BitmapUtil() {
	}

	/** The bitmap made smaller by the factor; the source is recycled when asked and replaced. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int factor, boolean recycle) {
		if (bitmap == null || factor <= 1) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / factor),
				Math.max(1, bitmap.getHeight() / factor), true);
		if (recycle && scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/** Rotates the bitmap as the file's EXIF orientation says; unchanged without one. */
	public static Bitmap orientBitmap(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return bitmap;
		}
		int degrees = 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
			return bitmap;
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * Decodes the file with the smallest power-of-two sample size that keeps it within
	 * maxNumOfPixels, turned upright; null when it can't be read.
	 */
	public static Bitmap decodeBitmap(Context context, int maxNumOfPixels, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (maxNumOfPixels > 0
				&& (long) (options.outWidth / sample) * (options.outHeight / sample) > maxNumOfPixels) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		try {
			return orientBitmap(BitmapFactory.decodeFile(path, options), path);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
