package com.quararex.youni.jni.contacts;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContactSearchEngine {
	/**
	 * The returned int is a handle to native state; pass it to the other calls and release it with
	 * deleteEngine.
	 */
	public static native int newEngine();
	
	public static native void deleteEngine(int engineRef);

	public static native void insertItem(int engineRef, CharSequence pinyin, CharSequence number, int contactId);
	
	public static native long[] matchDigit(int engineRef, CharSequence digits);
	
	public static native long[] matchPinyin(int engineRef, CharSequence pinyin);
	
	public static native String[] getPinyin(int engineRef, int index, long pos);

	public static void copyPinyinDb(Context activity, boolean forceCopy) {
		File file = new File(activity.getFilesDir(), "pinyin.db");
		// An existing pinyin.db is replaced only when forceCopy is set.
		if (forceCopy || !file.exists()) {
			// delete first
			file.delete();

			// copy the bundled data.db asset to pinyin.db
			InputStream is = null;
			OutputStream os = null;
			try {
				try {
					AssetManager am = activity.getAssets();
					is = new BufferedInputStream(am.open("data.db"));
					// Streams open in the inner try so the finally can close whichever ones
					// opened.
					os = new BufferedOutputStream(new FileOutputStream(file));

					byte[] buffer = new byte[8192];
					int len;
					// read returns -1 at end of stream, which ends the loop.
					while ((len = is.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
					os.flush();
				} finally {
					// If closing the input throws, the output is never closed.
					if (is != null)
						is.close();
					if (os != null)
						os.close();
				}
			} catch (IOException e) {
				// A failed copy is logged and any partial pinyin.db is removed so a later call
				// copies it again.
				e.printStackTrace();
				file.delete();
			}
		}
	}
	
	static {
		System.loadLibrary("pinyin_utils");
	}
}
