/*
 * Resolves the app's files directory once, at class load, so AppContext must be ready.
 */
package com.quararex.youni.dualsim;

import com.quararex.youni.AppContext;

/**
 * 双卡双待相关路径管理类。
 */
public final class DualSimPaths {

	public static final String FILES_DIR = AppContext.getInstance().getFilesDir().getAbsolutePath();

}
