/*
 * Native pinyin lookups for a name, returned as an array or list, from pinyin_utils.
 */
package com.quararex.youni.jni.contacts;

import java.util.ArrayList;

public class PinyinTool {
	public static native String[] getPinyinArray(String name);

	public static native ArrayList<String> getPinyinParts(String name);
	
	static {
		System.loadLibrary("pinyin_utils");
	}
}
