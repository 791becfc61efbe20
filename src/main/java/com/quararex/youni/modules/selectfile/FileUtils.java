/*
 * Static helpers for the file picker: find external storage, format sizes, map file extensions to
 * a category code, read icons from APK files that are not installed, start the picker activity and
 * turn media content URIs into file URIs. The directory scan compares getFileCategory's result
 * with the category its view was built for to decide which files to list. The only state is the
 * fixed extension table, filled once in a static block.
 */
package com.quararex.youni.modules.selectfile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quararex.youni.utils.FileUtils2;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	public static final String getStoragePath() {
		// Returned unchanged when storage is neither mounted nor mounted read-only.
		String path = "/sdcard";
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			path = Environment.getExternalStorageDirectory().getPath();
			// Drops a leading "/mnt", so "/mnt/sdcard" becomes "/sdcard"; other paths are kept as
			// given.
			if (path.startsWith("/mnt")) {
				path = path.substring(4);
			}
		}
		return path;
	}

	public static final String getFormattedSize(File file) {
		// A null file gives an empty string rather than a size.
		if (null == file) {
			return "";
		}
		long size = file.length();
		return FileUtils2.formatFileSize(size);
	}

	/**
	 * Category codes returned by getFileCategory and compared against the category a FileGroupView
	 * is built with.
	 */
	public static final int FILE_CATEGORY_OTHER = 0;
	public static final int FILE_CATEGORY_MUSIC = 1;
	public static final int FILE_CATEGORY_VIDEO = 2;
	public static final int FILE_CATEGORY_IMAGE = 3;
	public static final int FILE_CATEGORY_APK = 4;
	public static final int FILE_CATEGORY_DOCUMENT = 5;

	/**
	 * Keys are lowercase extensions with the leading dot, matching what getFileCategory extracts.
	 */
	private static final HashMap<String, Integer> extensionCategories = new HashMap<String, Integer>();
	static {
		extensionCategories.put(".3gp", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".asf", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".avi", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".m4u", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".m4v", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".mov", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".mp4", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".mpe", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".mpeg", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".mpg", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".mpg4", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".rmvb", FILE_CATEGORY_VIDEO);
		extensionCategories.put(".wmv", FILE_CATEGORY_VIDEO);

		extensionCategories.put(".m3u", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".m4a", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".m4b", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".m4p", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".mp2", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".mp3", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".mpga", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".ogg", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".wav", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".wma", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".aac", FILE_CATEGORY_MUSIC);
		extensionCategories.put(".amr", FILE_CATEGORY_MUSIC);

		extensionCategories.put(".apk", FILE_CATEGORY_APK);

		extensionCategories.put(".bmp", FILE_CATEGORY_IMAGE);
		extensionCategories.put(".gif", FILE_CATEGORY_IMAGE);
		extensionCategories.put(".jpeg", FILE_CATEGORY_IMAGE);
		extensionCategories.put(".jpg", FILE_CATEGORY_IMAGE);
		extensionCategories.put(".png", FILE_CATEGORY_IMAGE);
		extensionCategories.put(".tif", FILE_CATEGORY_IMAGE);

		extensionCategories.put(".txt", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".epub", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".umd", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".pdf", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".ps", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".doc", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".ppt", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".xls", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".docx", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".pptx", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".xlsx", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".zip", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".rar", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".tar", FILE_CATEGORY_DOCUMENT);
		extensionCategories.put(".z", FILE_CATEGORY_DOCUMENT);

		extensionCategories.put("", FILE_CATEGORY_OTHER);
	}

	public static final int getFileCategory(File file) {
		int category = FILE_CATEGORY_OTHER;

		String filename = file.getName();

		// The extension runs from the last dot to the end and is lowercased: "Song.MP3" gives
		// ".mp3" and MUSIC, "backup.tar.gz" gives ".gz", which is not in the table and stays
		// OTHER, and a name with no dot stays OTHER.
		int dotPosition = filename.lastIndexOf('.');
		if (dotPosition >= 0) {
			String extension = filename.substring(dotPosition, filename.length());
			extension = extension.toLowerCase();
			if (!TextUtils.isEmpty(extension)) {
				Integer value = extensionCategories.get(extension);
				if (null != value) {
					category = value.intValue();
				}
			}
		}

		return category;
	}

	// Reads the icon of a not installed APK through hidden framework classes
	public static final Bitmap loadApkIcon(Context context, String path) {
		Bitmap icon = null;
		try {
			// Parses the archive with the framework package parser, flags 0, to get its
			// ApplicationInfo, whose icon field is a resource id inside that APK.
			Class<?> pkgCls = Class.forName("android.content.pm.PackageParser");
			Object obj = pkgCls.getConstructor(String.class).newInstance(path);

			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();

			Method mthd = pkgCls
					.getDeclaredMethod("parsePackage", File.class, String.class,
							DisplayMetrics.class, int.class);
			Object pkgParserPkg = mthd.invoke(obj, new File(path), path,
					metrics, 0);

			Field appInfoFld = pkgParserPkg.getClass().getDeclaredField(
					"applicationInfo");
			ApplicationInfo info = (ApplicationInfo) appInfoFld
					.get(pkgParserPkg);

			// A new AssetManager pointed at the APK path, wrapped in Resources with this app's
			// display metrics and configuration, resolves the APK's own resource ids.
			Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
			Object assetMag = assetMagCls.getConstructor(new Class[0])
					.newInstance(new Object[0]);
			Method assetMthd = assetMagCls.getDeclaredMethod("addAssetPath",
					String.class);
			assetMthd.invoke(assetMag, path);
			Resources res = context.getResources();
			Resources resource = Resources.class.getConstructor(
					new Class[] { assetMag.getClass(),
							res.getDisplayMetrics().getClass(),
							res.getConfiguration().getClass() }).newInstance(
					assetMag, res.getDisplayMetrics(), res.getConfiguration());

			if (info.labelRes != 0) {
				resource.getText(info.labelRes);
			}

			// An icon id of 0 leaves the result null; any reflection or parsing failure is
			// swallowed by the catch and also returns null.
			if (info.icon != 0) {
				icon = BitmapFactory.decodeResource(resource, info.icon);
			}
		} catch (Exception e) {
		}

		return icon;
	}

	public static final void launchFileSelect(Activity context, int category) {
		Intent intent = new Intent(context, FileSelectActivity.class);
		// The result arrives in the caller's onActivityResult with request code 60.
		context.startActivityForResult(intent, 60);
	}

	public static final Uri resolveFileUri(Context context, Uri uri) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		Uri iconUri = null;
		try {
			String path = uri.getPath();
			// The URI path is matched by substring in the order images, video, audio; each branch
			// reads the "_data" column of the first row as a file path. Any other path returns
			// null.
			if (path.contains("images")) {
				cursor = resolver.query(uri, new String[] { "_data" }, null,
						null, null);
				cursor.moveToFirst();
				iconUri = Uri.fromFile(new File(cursor.getString(0)));
			} else if (path.contains("video")) {
				cursor = resolver.query(uri, new String[] { "_data" }, null,
						null, null);
				cursor.moveToFirst();
				iconUri = Uri.fromFile(new File(cursor.getString(0)));
			} else if (path.contains("audio")) {
				cursor = resolver.query(uri, new String[] { "_data" }, null,
						null, null);
				cursor.moveToFirst();
				iconUri = Uri.fromFile(new File(cursor.getString(0)));
			}
		} catch (Exception e) {
			// A null path, null or empty cursor or failed query ends here and the method returns
			// null.
			e.printStackTrace();
		} finally {
			// The cursor is closed on success and failure alike.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}

		return iconUri;
	}

	/**
	 * Called by FileGroupView with the path of a readable file the user tapped.
	 */
	public static interface FileSelectListener {
		public void onFileSelected(String path);
	}

}
