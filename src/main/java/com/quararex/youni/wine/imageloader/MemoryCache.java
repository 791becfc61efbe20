/*
 * Bitmap LRU cache keyed by url and sized in kilobytes. It also weakly remembers each bitmap added
 * through putBitmap, so recycleAll can recycle those after eviction.
 */
package com.quararex.youni.wine.imageloader;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class MemoryCache extends LruCache<String, Bitmap> {
    
    private static MemoryCache instance = null;
    
    static final int cacheSize;

    static {
        Runtime.getRuntime().maxMemory();
        // Because sizeOf counts kilobytes, a capacity of 4096 allows about 4 MB of bitmaps.
        cacheSize = 4096;
    }
    
    public static MemoryCache getInstance() {
        if (instance == null)
            instance = new MemoryCache();
        return instance;
    }

    
    @Override
    protected int sizeOf(String key, Bitmap b) {
        // Before API 12 the size is estimated at 4 bytes per pixel, e.g. 100x100 gives 40000/1024
        // = 39 KB.
        if (Build.VERSION.SDK_INT >= 12)
            return b.getByteCount() / 1024;
        else
            return (b.getWidth() * b.getHeight() * 4) / 1024;
    }

    
    public MemoryCache() {
        super(cacheSize);
    }

    public final Bitmap getBitmap(String key) {
        return get(key);
    }
    
    HashSet<WeakReference<Bitmap>> weakBitmaps = new HashSet<WeakReference<Bitmap>>();
    
    public final void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
        // Bitmaps added with plain put are not tracked, so recycleAll evicts but does not recycle
        // them.
        weakBitmaps.add(new WeakReference<Bitmap>(bitmap));
    }
    
    
    public final void recycleAll() {
	    this.evictAll();
    		for (WeakReference<Bitmap>b :weakBitmaps) {
    			Bitmap bitmap = b.get();
    			if (bitmap != null && !bitmap.isRecycled()) {
    				bitmap.recycle();
    			}
    		}
    		weakBitmaps.clear();
    }
}
