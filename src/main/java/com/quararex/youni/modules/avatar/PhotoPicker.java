package com.quararex.youni.modules.avatar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.quararex.youni.utils.FileUtils2;

import java.io.File;

/**
 * Starts the camera, the gallery and the cropper for a new portrait, and names the local cache
 * files of downloaded avatars.
 */
public final class PhotoPicker {

	/** Side in pixels of the square portrait the cropper returns. */
	private static final int PORTRAIT_SIZE = 200;

	private PhotoPicker() {
	}

	/** Opens the camera; its picture comes back to requestCode. */
	public static void takePhoto(Activity activity, int requestCode) {
		start(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
	}

	/** Opens the gallery; the chosen image's uri comes back to requestCode. */
	public static void pickPhoto(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		start(activity, intent, requestCode);
	}

	public static void pickPicture(Activity activity, int requestCode) {
		pickPhoto(activity, requestCode);
	}

	/**
	 * Crops the image to a square portrait, returned as a bitmap in the "data" extra. A null
	 * image starts nothing.
	 */
	public static void cropPhoto(Activity activity, int requestCode, Uri image) {
		if (image == null) {
			return;
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(image, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", PORTRAIT_SIZE);
		intent.putExtra("outputY", PORTRAIT_SIZE);
		intent.putExtra("return-data", true);
		start(activity, intent, requestCode);
	}

	public static void cropPicture(Activity activity, int requestCode, Uri image) {
		cropPhoto(activity, requestCode, image);
	}

	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// No camera, gallery or cropper on the device: nothing to pick from.
		}
	}

	/**
	 * The url without its scheme, e.g. "avatars.example/avatar/1.jpg"; it keeps the path, which
	 * tells built-in avatars apart.
	 */
	public static String toCacheKey(String url) {
		if (url == null) {
			return null;
		}
		int scheme = url.indexOf("://");
		return scheme >= 0 ? url.substring(scheme + 3) : url;
	}

	/** The local file that caches the avatar of the url. */
	public static File toCacheFile(String url) {
		File dir = new File(FileUtils2.baseDir, "avatar");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, toCacheKey(url).replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/** Whether the cache file is there and not empty. */
	public static boolean fileExists(File file) {
		return file != null && file.exists() && file.length() > 0;
	}
}
