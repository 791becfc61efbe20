/*
 * Reports free external storage bytes as available blocks times block size, multiplied as long, or
 * -1 when the query throws.
 */
package com.quararex.youni.modules.archive;

import android.os.Environment;
import android.os.StatFs;

public final class StorageSpace {
	public static long availableBytes() {
		try {
			StatFs s = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long blocks = s.getAvailableBlocks();
			return blocks * s.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
}
