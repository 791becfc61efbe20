/*
 * Holds the external-storage directory path used for downloaded top background images and creates
 * the directory when the class first loads.
 */
package com.quararex.youni.modules.topbackground;

import android.os.Environment;

import java.io.File;

/**
 * 顶背景存储。
 * 
 */
public final class TopBackgroundStorage {
	
	/**
	 * 存放顶背景图的目录。
	 */
	public final static String topBackgroundDir = Environment.getExternalStorageDirectory() + File.separator + "youni" + File.separator + "topbackground";
	
	static {
		File dir = new File(topBackgroundDir);
		dir.mkdirs();
	}
}
