/*
 * Locates and reads data files in a fixed directory on external storage. Paths are built from
 * getSdCardPath, which gives a directory only when storage is mounted and has at least 100
 * available blocks. Callers therefore get null, an empty string or false when storage is small or
 * absent, rather than a path.
 */
package com.quararex.sdw.woa.sdcard;

import android.os.Environment;
import android.os.StatFs;

import com.quararex.sdw.woa.exception.WOAArgumentException;
import com.quararex.sdw.woa.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class SdCardUtil {

	public static boolean isSdCardMounted() { // 判断是否存在SD卡   
		return Environment.getExternalStorageState().equals(  
				Environment.MEDIA_MOUNTED);
	} 

	/**
	 * Returns null when storage is unmounted or has fewer than 100 available blocks. Block size is
	 * not considered, so the byte threshold depends on the file system.
	 */
	private static String getSdCardPath() {   
		String sdcardPath = null;   
		if (isSdCardMounted()) {   
			sdcardPath = Environment.getExternalStorageDirectory()   
					.getAbsolutePath();   
			StatFs fs = new StatFs(sdcardPath);   
			long count = fs.getAvailableBlocks();   
			if (count < 100) { // 可用块数不少于100   
				sdcardPath = null;   
			}   
		}   
		return sdcardPath;   
	}   

	/**
	 * Returns null rather than throwing when no usable storage exists, and the returned File may
	 * not exist yet. Any exception is rethrown as WOAArgumentException carrying its message.
	 */
	public static File getDataFile(String fileName, boolean isUser) throws WOAArgumentException {
		File file = null;
		try {
			if (!isSdCardMounted()) { 				   //未插入SDCard则忽略次操作
				file = null;
			} else {				
				String sFile = getSdCardPath();
				if (sFile == null) {
					return null;
				}
				String sDir = sFile + "/snda/sdw/woa/youni/";
				new File(sDir).exists();
				sFile = sDir + fileName; 				
				file = new File(sFile);
				if (file != null && !file.exists()) {
					Logger.infoLog("SDCardUtil", file.toString());
					// 文件不存在时放开其权限
					Runtime.getRuntime().exec("chmod 777 " + sFile);					
				}
				Logger.debugLog("SDCardUtil", "SDCard:write to file:" + (file != null ? file.toString() : "file is null"));
			}
		} catch (Exception ex) {
		    ex.printStackTrace();
			throw new WOAArgumentException(ex.getMessage());
		}

		return file;

	}

	public static String readFile(File file) throws Exception {
		if (file == null) {
			return "";
		}
		String datas = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			StringBuffer sb = new StringBuffer();
			String line = "";
			// readLine drops line terminators, so a file holding "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			datas = sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Read errors reach the caller after being printed; the reader is still closed in
			// finally.
			throw ex;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return datas;
	}

	/**
	 * 判断数据文件是否存在
	 */
	public static boolean dataFileExists(String sDataFileName) {
		// True only when storage is mounted, the directory exists and the named file exists inside
		// it.
		boolean bRet = false;
		if (isSdCardMounted()) { // 判断是否存在SD卡
			String sFile = getSdCardPath();
			String sDir = sFile + "/snda/sdw/woa/youni/";
			File fileDir = new File(sDir);
			if (fileDir != null && fileDir.exists()) {
				sFile = sDir + sDataFileName;
				if (new File(sFile).exists()) {
					bRet = true;
				}
			}
		}
		return bRet;
	}
}
