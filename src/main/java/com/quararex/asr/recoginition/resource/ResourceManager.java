package com.quararex.asr.recoginition.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * The recorder images, loaded once by name, and where the volume image sits: centred, above the
 * button bar.
 */
public final class ResourceManager {
	private static ResourceManager instance;

	/** Names of the images loaded so far; their bitmaps are in bitmapCache. */
	public static final Map<String, Boolean> cacheIndex = new HashMap<String, Boolean>();
	public static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	public static float originX = 0;
	public static float originY = 0;

	private final int screenWidth;
	private final int screenHeight;
	private int bitmapWidth;
	private int bitmapHeight;

	private ResourceManager(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public static synchronized ResourceManager getInstance(Context context) {
		if (instance == null) {
			instance = new ResourceManager(context);
		}
		return instance;
	}

	private static int drawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static Drawable getDrawable(Context context, String name) {
		return context.getResources().getDrawable(drawableId(context, name));
	}

	public final Bitmap loadBitmap(Context context, String name) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId(context, name));
		bitmapCache.put(name, bitmap);
		cacheIndex.put(name, Boolean.TRUE);
		return bitmap;
	}

	public final void setBitmapSize(int width, int height) {
		bitmapWidth = width;
		bitmapHeight = height;
		originX = (screenWidth - bitmapWidth) / 2f;
	}

	/**
	 * The image stands on the button bar of this height.
	 */
	public final void setButtonHeight(int height) {
		originY = screenHeight - height - bitmapHeight;
	}
}
