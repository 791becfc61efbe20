package com.quararex.youni.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Files of the app on external storage. Most calls name a file by (name, dir), dir being an
 * absolute folder; the app's own files without a folder lie in baseDir.
 */
public final class FileUtils2 {
	public static final String baseDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator + "youni";
	public static final String BASE_DIR = baseDir;
	public static final String storageDir = baseDir;

	private FileUtils2() {
	}

	private static File in(String name, String dir) {
		return TextUtils.isEmpty(dir) ? new File(name) : new File(dir, name);
	}

	// ---- existence

	public static boolean fileExists(String path) {
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	public static boolean isFileExists(String path) {
		return fileExists(path);
	}

	/** The file name in dir, or in baseDir when dir is null. */
	public static boolean isFileExists(String dir, String name) {
		return new File(dir == null ? baseDir : dir, name).exists();
	}

	public static boolean fileExists(String name, String dir) {
		return name != null && in(name, dir).exists();
	}

	public static boolean isFileExist(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean exists(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean existsIn(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean checkFile(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean hasFile(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean hasCachedFile(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean isDownloaded(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean isFileInDir(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean isInDir(String name, String dir) {
		return fileExists(name, dir);
	}

	public static boolean isInDirectory(String name, String dir) {
		return fileExists(name, dir);
	}

	// ---- sizes

	public static long getFileSize(String path) {
		return path == null ? 0 : new File(path).length();
	}

	public static long fileLength(String path) {
		return getFileSize(path);
	}

	public static long getFileLength(String path) {
		return getFileSize(path);
	}

	/** The size of the file at path, which the attachment records keep as their id. */
	public static long getMediaId(String path) {
		return getFileSize(path);
	}

	public static long hashPath(String path) {
		return getFileSize(path);
	}

	public static int getFileSize(String name, String dir) {
		return name == null ? 0 : (int) in(name, dir).length();
	}

	/** "512B", "1.5K", "2.25M". */
	public static String formatSize(long size) {
		DecimalFormat format = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024.0) + "K";
		} else if (size < 1024L * 1024 * 1024) {
			return format.format(size / (1024.0 * 1024)) + "M";
		}
		return format.format(size / (1024.0 * 1024 * 1024)) + "G";
	}

	public static String formatFileSize(long size) {
		return formatSize(size);
	}

	public static String getMimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(dot + 1).toLowerCase());
		return type == null ? "*/*" : type;
	}

	/** name, or name with " (n)" before its extension, whichever is free in dir. */
	public static String uniqueFileName(String name, String dir) {
		if (!new File(dir, name).exists()) {
			return name;
		}
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		for (int i = 1;; i++) {
			String candidate = base + " (" + i + ")" + ext;
			if (!new File(dir, candidate).exists()) {
				return candidate;
			}
		}
	}

	// ---- copy, delete

	private static boolean copy(File src, File dest) {
		if (!src.isFile()) {
			return false;
		}
		File parent = dest.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			dest.delete();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * Copies srcName (in srcDir, or itself a path when srcDir is null or it holds a separator)
	 * to destName in destDir.
	 */
	public static boolean copyFile(String srcName, String srcDir, String destName, String destDir) {
		File src = srcDir == null || srcName.indexOf(File.separatorChar) >= 0 ? new File(srcName)
				: new File(srcDir, srcName);
		return copy(src, new File(destDir, destName));
	}

	/** Copies the file at srcPath to destName in destDir. */
	public static boolean copyFile(String srcPath, String destName, String destDir) {
		return copy(new File(srcPath), new File(destDir, destName));
	}

	public static boolean copyFileFromPath(String srcPath, String destName, String destDir) {
		return copyFile(srcPath, destName, destDir);
	}

	public static boolean copyToDir(String srcPath, String destName, String destDir) {
		return copyFile(srcPath, destName, destDir);
	}

	public static boolean copyToDirectory(String srcPath, String destName, String destDir) {
		return copyFile(srcPath, destName, destDir);
	}

	public static boolean saveFile(String srcName, String srcDir, String destName, String destDir) {
		return copyFile(srcName, srcDir, destName, destDir);
	}

	public static boolean deleteFile(String name, String dir) {
		return new File(dir, name).delete();
	}

	public static boolean removeFile(String name, String dir) {
		return deleteFile(name, dir);
	}

	/** Discards the file name of dir (a recording too short to keep). */
	public static boolean moveFile(String name, String dir) {
		return deleteFile(name, dir);
	}

	/** Deletes the file name of baseDir. */
	public static boolean deleteFile(String name) {
		return deleteFile(name, baseDir);
	}

	// ---- read, write

	private static byte[] read(File file) {
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static boolean write(File file, byte[] data) {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	/** The bytes of the file name of baseDir, or null. */
	public static byte[] readFile(String name) {
		return read(new File(baseDir, name));
	}

	public static String readFile(String name, String dir, String charset) {
		byte[] data = read(in(name, dir));
		if (data == null) {
			return null;
		}
		try {
			return new String(data, charset);
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	public static String readText(String name, String dir) {
		return readFile(name, dir, "UTF-8");
	}

	/** Writes data to the file name of baseDir. */
	public static boolean writeFile(Context context, byte[] data, String name) {
		return write(new File(baseDir, name), data);
	}

	public static boolean saveFile(Context context, byte[] data, String name, String dir) {
		return write(new File(dir, name), data);
	}

	public static boolean writeFile(String text, String name, String dir) {
		try {
			return write(in(name, dir), text.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			return false;
		}
	}

	public static boolean writeText(String text, String name, String dir) {
		return writeFile(text, name, dir);
	}
}
