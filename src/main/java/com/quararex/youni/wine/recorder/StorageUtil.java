/*
 * Reports the free and total bytes of the filesystem holding a path from StatFs block counts.
 */
package com.quararex.youni.wine.recorder;

import android.os.StatFs;

public class StorageUtil {
    public static long getAvailaleSize(String path){
        StatFs fileFs = new StatFs(path);
        // The cast to long before multiplying stops the product overflowing int on large volumes.
        long size = (long) fileFs.getBlockSize() * fileFs.getAvailableBlocks();
        return size;
    }
    
    public static long getAllSize(String path) {
        StatFs fileFs = new StatFs(path);
        long allSize = (long) fileFs.getBlockSize() * fileFs.getBlockCount();
        return allSize;
    }
}
