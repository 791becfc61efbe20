package com.quararex.youni.modules.selectfile;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Path-keyed bitmap store that recycles any bitmap it replaces or clears, so callers must not keep
 * using a bitmap after it leaves the cache.
 */
public class ThumbnailCache {

	private static final String TAG = ThumbnailCache.class.getSimpleName();
	private Map<String, Bitmap> cache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());

	public final Bitmap getBitmap(String path) {
		return cache.get(path);
	}

	public final void putBitmap(String path, Bitmap bitmap) {
		Bitmap otherBitmap = cache.get(path);
		// Putting the same bitmap again must not recycle it, since it stays in use.
		if (null != otherBitmap && otherBitmap != bitmap) {
			otherBitmap.recycle();
		}
		cache.put(path, bitmap);
	}

	public final void clear() {
		// Iterating a synchronized map's values view is not itself locked, so clear() holds the
		// map lock for the whole pass.
		synchronized (cache) {
			Collection<Bitmap> bitmaps = cache.values();
			for (Bitmap bitmap : bitmaps) {
				if (null != bitmap) {
					bitmap.recycle();
				}
			}
			cache.clear();
		}
	}
}
