/*
 * Downloads an uncached http image through ImageDownloader, which also records progress and writes
 * the disk cache when storage is mounted.
 */
package com.quararex.youni.wine.imageloader.task;

import android.graphics.Bitmap;
import android.os.Handler;

import com.quararex.youni.wine.imageloader.ImageDownloader;
import com.quararex.youni.wine.imageloader.ImageLoadTask;

public final class NetworkImageTask extends ImageLoadTask {

	public NetworkImageTask(Handler handler, String url) {
		super(handler, url);
	}

	@Override
	protected final Bitmap decodeBitmap(String url) {
		return ImageDownloader.downloadBitmap(url);
	}


}
