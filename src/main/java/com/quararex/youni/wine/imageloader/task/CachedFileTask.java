/*
 * Loads an image already stored on disk through ImageFiles, marking progress complete at once
 * because nothing is downloaded.
 */
package com.quararex.youni.wine.imageloader.task;

import android.graphics.Bitmap;
import android.os.Handler;

import com.quararex.youni.wine.imageloader.ImageFiles;
import com.quararex.youni.wine.imageloader.ImageLoadTask;
import com.quararex.youni.wine.imageloader.ProgressTracker;

public final class CachedFileTask extends ImageLoadTask {

	public CachedFileTask(Handler handler, String url) {
		super(handler, url);
	}
	
	@Override
	protected final Bitmap decodeBitmap(String url) {
		ProgressTracker.getInstance().setProgress(url, 1.0f);
		return ImageFiles.loadBitmap(url);
	}


}
