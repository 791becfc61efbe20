/*
 * Builds the youni/wallpaper path under external storage and creates it when the class first
 * initializes.
 */
package com.quararex.youni.modules.backpicture;

import android.os.Environment;

import java.io.File;

public final class WallpaperDir {
	
	public static final String wallpaperDir =
		Environment.getExternalStorageDirectory() + File.separator +
		"youni" + File.separator + "wallpaper";
	
	static {
		new File(wallpaperDir).mkdirs();
	}

}
