/*
 * Keeps bitmaps keyed by path in a synchronized map. A bitmap is recycled when put replaces it
 * with a different one or when clear runs, so a caller must not keep drawing a bitmap after either
 * call.
 */
package com.quararex.youni.modules.backpicture;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 管理Bitmap的缓存
 *
 */
public class BitmapCache {
	private static final String TAG = BitmapCache.class.getSimpleName();
	private Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public BitmapCache() {
	}

	/**
	 * 获取bitmap
	 * @param path
	 * @return
	 */
	public final Bitmap get(String path) {
		return bitmaps.get(path);
	}

	/**
	 * 以path为key,保存map,如果存在了,替换原来的bitmap
	 * @param path
	 * @param bitmap
	 */
	public final void put(String path, Bitmap bitmap) {
		// Recycle only when a different instance replaces it. Putting the same bitmap again would
		// otherwise recycle the bitmap that is being stored.
		Bitmap old = bitmaps.get(path);
		if (old != null && old != bitmap) {
			old.recycle();
		}

		bitmaps.put(path, bitmap);
	}

	/**
	 * 清除所有的bitmap缓存,回收
	 */
	public final void clear() {
		Iterator<Bitmap> iterator = bitmaps.values().iterator();
		do {
			if (!iterator.hasNext()) {
				break;
			}
			Bitmap bitmap = iterator.next();
			if (bitmap != null) {
				bitmap.recycle();
			}
		} while (true);
		bitmaps.clear();
	}
}
