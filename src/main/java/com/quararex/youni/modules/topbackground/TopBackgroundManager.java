/*
 * Picks the current top background key from the "ui" preferences, which a server-chosen theme may
 * override. That theme is either a built-in name or a server id that is resolved to a downloaded
 * file. The key is then decoded, scaled to the screen width and cropped. One decoded bitmap is
 * cached in static fields shared across calls, and the old one is recycled when a new bitmap takes
 * its place.
 */
package com.quararex.youni.modules.topbackground;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.utils.FileUtils2;

import java.util.ArrayList;

/**
 * 顶背景管理。
 * 
 */
public final class TopBackgroundManager {
	
	/**
	 * Starts equal to the default key, but cachedBitmap starts null, so the first call always
	 * decodes.
	 */
	private static String cachedKey = "resource_default_blue";
	
	private static Bitmap cachedBitmap;

	private static String defaultKey = "resource_default_blue";
	
	public static TopBackgroundItem[] getThemes() {
		ArrayList<TopBackgroundItem> topBackgrounds = new ArrayList<TopBackgroundItem>();
		if (topBackgrounds.size() > 0) {
			return topBackgrounds.toArray(new TopBackgroundItem[topBackgrounds.size()]);
		}
		return null;
	}
	
	public static void prepare() {
		
	}
	
	/**
	 * 获取自己的顶背景。
	 * 
	 * 优先使用服务端给出的资源。
	 */
	public static Bitmap getTopBackground(Context context, int maxHeight) {
		SharedPreferences prefs = PreferencesHelper.getPreferencesNamed(context, "ui");
		// Below version 2 the saved choice is removed and the server theme is ignored, so the
		// default key applies.
		int restore_top_background_version = prefs.getInt("restore_top_background_version", 0);
		String serverTheme = "";
		// 仅更新过的情况下，才使用服务端结果
		if (restore_top_background_version < 2) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("top_background");
			editor.commit();
		}
		else {
			serverTheme = AppContext.getPreference("server_theme", "");
		}
		
		String themeKey = prefs.getString("top_background", TopBackgroundManager.defaultKey);
		if (!TextUtils.isEmpty(serverTheme)) {
			SharedPreferences.Editor editor = prefs.edit();
			// Only these four names select a built-in image; any other value is treated as a
			// serverId.
			if (serverTheme.equals("resource_default_blue") || serverTheme.equals("resource_default_green")
					|| serverTheme.equals("resource_default_black") || serverTheme.equals("resource_default_photo")) {
				if (!themeKey.equals(serverTheme)) {
					themeKey = serverTheme;
					editor.putString("top_background", serverTheme).commit();
					// The broadcast is sent only when the key actually changes.
					context.sendBroadcast(new Intent("top_background_changed"));
				}
			}
			else {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// The key switches only when an item for the current screen size has this id and
				// its original file exists; otherwise the previous key stays.
				TopBackgroundItem[] topBackgroundItems = TopBackgroundStore.queryItemsByScreen(dm.widthPixels, dm.heightPixels);
				if (topBackgroundItems != null) {
					for (int i = 0; i < topBackgroundItems.length; i++) {
						if (serverTheme.equals(String.valueOf(topBackgroundItems[i].serverId))) {
							if (!themeKey.equals(topBackgroundItems[i].localOriginalPath)
									&& FileUtils2.fileExists(topBackgroundItems[i].localOriginalPath)) {
								themeKey = topBackgroundItems[i].localOriginalPath;
								editor.putString("top_background", topBackgroundItems[i].localOriginalPath).commit();
								context.sendBroadcast(new Intent("top_background_changed"));
							}
							break;
						}
					}
				}
			}
		}
		
		return TopBackgroundManager.getTopBackgroundCommon(context, themeKey, maxHeight);
	}
	private static Bitmap getTopBackgroundCommon(Context context, String topBackgroundKey, int maxHeight) {
		int w = context.getResources().getDisplayMetrics().widthPixels;
		
		// The cache is used only for the same key, a bitmap that is not recycled, and a height of
		// at least maxHeight; otherwise the image is decoded again.
		if (TopBackgroundManager.cachedKey.equals(topBackgroundKey) 
				&& TopBackgroundManager.cachedBitmap != null && !TopBackgroundManager.cachedBitmap.isRecycled()) {
			if (maxHeight <= TopBackgroundManager.cachedBitmap.getHeight()) {
				return TopBackgroundManager.cachedBitmap;
			}
		}
		
		Bitmap bitmap = null;
		
		// With an empty key nothing is decoded and the earlier cached bitmap, possibly null, is
		// returned.
		if (!TextUtils.isEmpty(topBackgroundKey)) {
			int resId = -1;
			if (topBackgroundKey.equals("resource_default_blue")) {
				resId = R.drawable.top_background_blue;
			}
			else if (topBackgroundKey.equals("resource_default_green")) {
				resId = R.drawable.top_background_green;
			}
			else if (topBackgroundKey.equals("resource_default_black")) {
				resId = R.drawable.top_background_black;
			}
			else if (topBackgroundKey.equals("resource_default_photo")) {
				resId = R.drawable.top_background_default_photo;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A key that is not one of the four names is decoded as a file path; the bounds-only
			// pass reads the width without allocating pixels.
			if (resId == -1) {
				BitmapFactory.decodeFile(topBackgroundKey, options);
			}
			else {
				BitmapFactory.decodeResource(context.getResources(), resId, options);
			}
			int w0 = options.outWidth;
			int s = 1; // scale ratio
			// Halves until the width is at most twice the screen width. For a 4000 px image on a
			// 1080 px screen: 4000 > 2160 gives 2000 and s=2, then it stops, so inSampleSize is 2.
			while (w0 > w*2) {
				w0 /= 2;
				s *= 2;
			}
			
			options = new BitmapFactory.Options();
			options.inSampleSize = s;
			
			Bitmap bitmap0 = null;
			if (resId == -1) {
				bitmap0 = BitmapFactory.decodeFile(topBackgroundKey, options);
			}
			else {
				bitmap0 = BitmapFactory.decodeResource(context.getResources(), resId, options);
			}
			
			int h, h_largest;
			if (bitmap0 != null) {
				Matrix matrix = new Matrix();
				// The scale factor makes the output exactly as wide as the screen.
				float scaleValue = (float)w / bitmap0.getWidth();
				matrix.setScale(scaleValue, scaleValue);
				
				// The crop height is 13/32 of the decoded width. A width of 2000 keeps 813 rows,
				// and scaled by 0.54 that gives about 439 px.
				h  = Math.round((float)bitmap0.getWidth()*13/32);
				h_largest = bitmap0.getHeight();
				// The crop is clamped to the image height; a width of 1 rounds to 0 rows, and the
				// full height is then used.
				if (h > h_largest || h == 0) {
					h = h_largest;
				}
				
				bitmap = Bitmap.createBitmap(bitmap0, 0, 0, bitmap0.getWidth(), h, matrix, false);
				// createBitmap may return the source itself, so the source is recycled only when a
				// new bitmap was made.
				if (bitmap != bitmap0) {
					bitmap0.recycle();
				}
			}
		}
		
		// A failed decode leaves the cache untouched and returns the previous bitmap, even when it
		// belongs to another key.
		if (bitmap != null) {
			TopBackgroundManager.cachedKey = topBackgroundKey;
			if (bitmap != TopBackgroundManager.cachedBitmap) {
				if (TopBackgroundManager.cachedBitmap != null 
						&& !TopBackgroundManager.cachedBitmap.isRecycled()) {
					// Anyone still holding the old cached bitmap now has a recycled bitmap.
					TopBackgroundManager.cachedBitmap.recycle();
				}
				TopBackgroundManager.cachedBitmap = bitmap;
			}
		}
		
		return TopBackgroundManager.cachedBitmap;
	}
}
