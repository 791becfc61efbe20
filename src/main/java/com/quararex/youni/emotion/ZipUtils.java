/*
 * Reads and unpacks zip archives given by path. listEntries streams the archive and returns a File
 * for each non-directory entry name. openEntry looks up a single entry and hands back its stream.
 * extractAll writes every entry under a target directory and uses isInsideDir to skip entries
 * whose resolved path falls outside it; both streaming methods rethrow errors after closing their
 * input stream.
 */
package com.quararex.youni.emotion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipUtils {

	/**
	 * 使用zip,jar格式压缩包，返回所有包含的项目
	 */
	public static List<File> listEntries(String zipFilePath,
			boolean isRecursive, boolean withDirectory) throws Exception {

		// Each File only wraps the entry's relative name: nothing is created on disk, and
		// directory entries are not added.
		List<File> fileList = new ArrayList<File>();

		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));

			ZipEntry zipEntry = null;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				String fileName = zipEntry.getName();

				if (zipEntry.isDirectory()) {
					// 获得文件夹名，从0到长度-1，不包括/
					fileName = fileName.substring(0, fileName.length() - 1);

					File recursiveFile = new File(fileName);
				} else {
					// 是文件，获得文件名
					File file = new File(fileName);
					fileList.add(file);
				}

			}

		} catch (Exception e) {
			// Any read failure is passed on to the caller.
			throw e;
		} finally {
			if (zipInputStream != null) {
				zipInputStream.close();
			}
		}

		return fileList;
	}
	
	
	/**
	 * Opens the first entry whose name ends with filePath, so "face/a.png" matches
	 * "pack/face/a.png"; if no name ends with it, filePath is looked up unchanged. Returns null
	 * when no entry is found, and the returned stream reads from the ZipFile opened here.
	 */
	public static InputStream openEntry(String zipFilePath, String filePath) throws Exception
	{
		ZipFile zipFile = new ZipFile(zipFilePath);
		Enumeration enumeration = zipFile.entries();
		for (int i = 0; i < zipFile.size(); i++) {
			ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();

			if (zipEntry.getName().endsWith(filePath)) {
				filePath = zipEntry.getName();
				break;
			}
		}
		ZipEntry zipEntry = zipFile.getEntry(filePath);

		return zipEntry == null ? null : zipFile.getInputStream(zipEntry);
	}

	/**
	 * 将所有的项目解压到指定父目录下面
	 * 
	 * @param zipFilePath
	 *            压缩文件路径
	 * @param targetDirRoot
	 *            需要解压到的父目录，如c:/test，在test文件夹下会看到压缩包里面的内容
	 * @throws Exception
	 */
	public static void extractAll(String zipFilePath, String targetDirRoot)
			throws Exception {

		ZipInputStream zipInputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));

			// 每一个文件/文件夹入口
			ZipEntry zipEntry = null;
			// Base for the containment checks below. Canonical paths are compared, so separators
			// and ".." segments are resolved first.
			File baseDir = new File(targetDirRoot + File.separator);

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				String fileName = zipEntry.getName();

				if (zipEntry.isDirectory()) {
					// 获得文件夹名，从0到长度-1，不包括/
					fileName = fileName.substring(0, fileName.length() - 1);
					File recursiveFile = new File(targetDirRoot
							+ File.separator + fileName);
					if (!isInsideDir(baseDir, recursiveFile)) {
						continue;
					}
					recursiveFile.mkdirs();
				} else {
					// 是文件，获得文件名
					File file = new File(targetDirRoot + File.separator
							+ fileName);
					if (!isInsideDir(baseDir, file)) {
						continue;
					}
					// The parent directory is created first, since the archive need not list
					// directory entries before the files inside them.
					file.getParentFile().mkdirs();
					file.createNewFile();

					try {
						// 边读边写
						fileOutputStream = new FileOutputStream(file);

						// Copies in 1024-byte chunks. read returns -1 at the end of the current
						// entry, not of the archive, so this loop ends once per file.
						byte[] buffer = new byte[1024];
						int i = 0;
						while ((i = zipInputStream.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, i);
							fileOutputStream.flush();
						}
					} finally {
						if (fileOutputStream != null) {
							try {
							    fileOutputStream.close();
							} catch (Exception e) {
							    e.printStackTrace();
							}
						}
					}
				}

			}

		} catch (Exception e) {
			// Errors are rethrown so the caller learns that the extracted tree may be partial.
			throw e;
		} finally {
			if (zipInputStream != null) {
			    try {
			        zipInputStream.close();
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			}
		}
	}

	/**
	 * True when file resolves to baseDir itself or to a path under it. The separator is added to
	 * the prefix so that, with base /data/e, /data/e/x matches but /data/e2/x does not; an entry
	 * named ../x resolves to /data/x and is skipped.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}



}
