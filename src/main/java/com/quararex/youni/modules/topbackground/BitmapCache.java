/*
 * Keeps bitmaps in a synchronized map by key and recycles the old bitmap when a key is overwritten
 * or the cache is cleared, so callers must stop using a bitmap once it is replaced or cleared.
 */
package com.quararex.youni.modules.topbackground;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 按键缓存位图，替换或清空时回收旧位图。
 */
public class BitmapCache {
	
	private static final String TAG = BitmapCache.class.getSimpleName();
	
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	public final Bitmap get(String key) {
		return cache.get(key);
	}
	
	public final void put(String key, Bitmap bitmap) {
		Bitmap value = cache.get(key);
		// Putting the same instance again skips the recycle, which would otherwise leave the
		// stored bitmap unusable.
		if (value != null && value != bitmap) {
			value.recycle();
		}
        cache.put(key, bitmap);
    }
	
	public final void clear() {
		for (Bitmap bitmap : cache.values()) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
        cache.clear();
    }
}
