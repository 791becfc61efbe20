package com.quararex.youni.utils;

import java.io.File;

/**
 * Where the app keeps its own files under FileUtils2.baseDir: the user's photos, update
 * downloads and temporary images.
 */
public final class FileUtils {
	private FileUtils() {
	}

	private static String inBase(String name) {
		File dir = new File(FileUtils2.baseDir);
		dir.mkdirs();
		return new File(dir, name).getAbsolutePath();
	}

	/** The user's own photo, as saved after choosing it. */
	public static String getPhotoFilePath() {
		return inBase("photo.jpg");
	}

	public static String getPhotoPath() {
		return getPhotoFilePath();
	}

	public static String getPhotoUrl() {
		return getPhotoFilePath();
	}

	public static String getPortraitPath() {
		return getPhotoFilePath();
	}

	public static String getDefaultPortraitPath() {
		return getPhotoFilePath();
	}

	/** The photo cached for the contact contactId. */
	public static String getPhotoPath(long contactId) {
		File dir = new File(FileUtils2.baseDir, ".photos");
		dir.mkdirs();
		return new File(dir, contactId + ".jpg").getAbsolutePath();
	}

	public static String getAvatarPath() {
		return inBase("avatar.jpg");
	}

	public static String getBigPhotoPath() {
		return inBase("big_photo.jpg");
	}

	public static String getProfileFilePath() {
		return inBase("profile.dat");
	}

	public static String getCropFilePath() {
		return inBase("crop.jpg");
	}

	public static String getSaveFilePath() {
		return inBase("save_" + System.currentTimeMillis() + ".jpg");
	}

	public static String getTempImagePath() {
		return inBase("temp.jpg");
	}

	public static String getTempJpegPath() {
		return inBase("temp_" + System.currentTimeMillis() + ".jpg");
	}

	public static String getUpdateDir() {
		File dir = new File(FileUtils2.baseDir, "update");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** The downloaded file fileName of an update. */
	public static String getStoragePath(String fileName) {
		return new File(getUpdateDir(), fileName).getAbsolutePath();
	}

	/** The APK of the update to versionName. */
	public static String getApkPath(String versionName) {
		return getStoragePath("youni_" + versionName + ".apk");
	}

	public static long getFileSize(String path) {
		return FileUtils2.getFileSize(path);
	}

	public static String formatSize(long size) {
		return FileUtils2.formatSize(size);
	}

	public static boolean isInDir(String name, String dir) {
		return FileUtils2.fileExists(name, dir);
	}

	public static boolean existsInDir(String name, String dir) {
		return FileUtils2.fileExists(name, dir);
	}

	/** Removes the temporary file name of dir left by a recording. */
	public static boolean getFile(String name, String dir) {
		return FileUtils2.deleteFile(name, dir);
	}

	public static boolean copyFile(String srcName, String srcDir, String destName, String destDir) {
		return FileUtils2.copyFile(srcName, srcDir, destName, destDir);
	}
}
