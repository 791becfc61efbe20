/*
 * Builds fixed attachment directory paths under the external storage root, resolved once when the
 * class loads.
 */
package com.quararex.youni.wine.storage;

import android.os.Environment;

public final class StoragePaths {
	public static final String externalDir = Environment.getExternalStorageDirectory().getPath();
	public static final String imageDir = externalDir + "/youni/.attachment/wine/image";
	/**
	 * mediaZDir and tagDir end with a slash while the others do not, so callers appending file
	 * names must allow for the difference.
	 */
	public static final String mediaZDir = externalDir + "/youni/.attachment/wine/media_z/";
	public static final String tagDir = externalDir + "/youni/.attachment/wine/tag/";
	public static final String thumbnailDir = externalDir + "/youni/.attachment/wine/thumbnail";
	public static final String videoDir = externalDir + "/youni/.attachment/wine/video";
	public static final String wineDir = externalDir + "/youni/.attachment/wine";
}
