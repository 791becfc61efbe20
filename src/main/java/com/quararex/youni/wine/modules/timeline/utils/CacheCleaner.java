/*
 * Trims the on-disk cache in two passes. Entries in the image and video directories older than 31
 * days are deleted first. Then files under the wine directory are deleted oldest first until the
 * tree's total size falls below 200 MB. collectFiles gathers candidates and skips dot-prefixed
 * names, while directorySize counts every entry. Any exception from the whole run is caught in
 * clearStaleCaches.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import com.quararex.youni.wine.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 缓存清理
 * 
 */
public final class CacheCleaner {

    /** 缓存上限 (byte) */
    private static final long WINE_CACHE_MAX_SIZE = (long) (200d * 1024d * 1024d); // 200M

    /**
     * The age pass runs first, so the size pass only measures what survives it.
     */
    public static void clearStaleCaches() {
        try {
            File imageDir = new File(StoragePaths.imageDir);
            File videoDir = new File(StoragePaths.videoDir);

            deleteOldFiles(imageDir);
            deleteOldFiles(videoDir);

            trimDirectory(StoragePaths.wineDir, WINE_CACHE_MAX_SIZE);
        } catch (Exception e) {
        }
    }
    
    /**
     * 删除31天前的文件
     */
    private static void deleteOldFiles(File directory) {
        try {
            // listFiles returns null for a missing path or a non-directory, and the loop is then
            // skipped; only top-level entries are checked, each by its own modification time.
            File[] files = directory.listFiles();
            long now = System.currentTimeMillis();
            // dayMillis is a long, so 31 * dayMillis (2,678,400,000) is computed in long
            // arithmetic and does not overflow int.
            long dayMillis = 24 * 60 * 60 * 1000;

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    long modifyTime = file.lastModified();
                    if ((now - modifyTime) > 31 * dayMillis) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void trimDirectory(String dir, long sizeLimit) {
        File directory = new File(dir);
        if (directory.exists()) {
            ArrayList<File> files = new ArrayList<File>();
            collectFiles(directory, files);

            // sort by modify time
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    if (lhs.lastModified() == rhs.lastModified()) {
                        return 0;
                    }
                    return (lhs.lastModified() > rhs.lastModified() ? 1 : -1);
                }
            });

            for (File file : files) {
                // The size is measured over the whole tree before each deletion, and the loop
                // stops once it is under the limit: a 250 MB tree whose oldest files are 30 MB and
                // 25 MB drops to 220 MB (still over, so continue) and then 195 MB (stop).
                if (directorySize(directory) >= sizeLimit) {
                    file.delete();
                } else {
                    break;
                }
            }
        }
    }
    
    private static long directorySize(File directory) {
        long value = 0;
        // A plain file passed in counts as its own length.
        if (!directory.isDirectory()) {
            return directory.length();
        }
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                value += directorySize(file);
            } else {
                value += file.length();
            }
        }
        return value;
    }
    
    private static void collectFiles(File directory, ArrayList<File> columns) {
        // A file passed directly is collected even if its name starts with a dot, because the dot
        // filter applies only to children.
        if (directory.isFile()) {
            columns.add(directory);
            return;
        }

        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                // A dot-prefixed directory is skipped with its whole subtree, so its files are
                // never deleted but still count toward directorySize.
                if (f.getName().startsWith(".")) {
                    continue;
                }
                if (f.isFile()) {
                    columns.add(f);
                } else {
                    collectFiles(f, columns);
                }
            }
        }
    }
}
