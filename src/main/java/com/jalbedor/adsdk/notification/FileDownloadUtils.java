package com.jalbedor.adsdk.notification;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Helper functions to handle map to relate download id to file path
 */
public class FileDownloadUtils {
    public static HashMap<Long, String> downloadFileMap = new HashMap<Long, String>();

    /**
     * Add mapping from download id to target file path
     * @param id
     * @param target
     */
    public static void addFileRecord(long id , String target){
        if(!TextUtils.isEmpty(target)){
            synchronized (downloadFileMap){
                downloadFileMap.put(id, target);
            }
        }
    }

    /**
     * Remove download mapping
     * @param id
     */
    public static void removeFileRecord(long id){
        synchronized (downloadFileMap){
            downloadFileMap.remove(id);
        }
    }

    /**
     * Get file path corresponding to given download id
     * @param id Download Id
     * @return
     */
    public static String getFileRecord(long id){
        synchronized (downloadFileMap){
            return downloadFileMap.get(id);
        }
    }
}
