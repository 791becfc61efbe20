/*
 * Maps image urls to files: a url starting with a slash is a local path, anything else goes
 * through the MediaFileUtils cache-file mapping.
 */
package com.quararex.youni.wine.imageloader;

import android.graphics.Bitmap;
import android.os.Environment;

import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.io.File;
import java.util.UUID;

public final class ImageFiles {
	
	public static File toFile(String url) {
		File file;
		
		if (url.startsWith("/")) { //url is real path, handle as local file
			file = new File(url);
		} else {
			file = MediaFileUtils.getUrlCacheFile(url);
		}
		
		return file;
	}
	
	public static File newTempFile() {
		// A UUID never starts with a slash, so the temp file always lands in the url cache
		// location.
		String filename = UUID.randomUUID().toString();
		return toFile(filename);
	}

	public static boolean isExternalStorageMounted() {
		Boolean result = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());

		return result;
	}
	
	public static boolean exists(String url) {
		File file = toFile(url);
		return file.exists();
	}
	
	public static Bitmap loadBitmap(String url) {
		File file = toFile(url);
		
		// A missing file gives null without a decode attempt.
		if (!file.exists()) {
			return null;
		}

		return ScaledBitmapDecoder.decodeSampled(file.getAbsolutePath());
	}
}
