/*
 * Tracks and checks external storage state. updateSdCardState caches whether storage is available
 * and writable in the default shared preferences, and isSdCardReady reads those cached flags back.
 * The two check methods query Environment directly, show a toast when a check fails and return
 * false. isNoSpaceError recognises a device-full IOException by its message.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.archive.StorageSpace;

import java.io.IOException;

public final class SdCardUtil {
    public static final String NO_SPACE_MESSAGE =  "No space left on device".toUpperCase();
    
    /**
     * Both flags default to false, so storage reports not ready until updateSdCardState has run at
     * least once.
     */
    public static boolean isSdCardReady() {
        Context context = AppContext.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean writable = preferences.getBoolean("sdcard_writable", false);
        boolean available = preferences.getBoolean("sdcard_available", false);

        return writable && available;
    }

    public static void updateSdCardState() {
        Context context = AppContext.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();

        String storageState = Environment.getExternalStorageState();
        // A mounted state means available and writable, a read-only mount means available only,
        // and any other state clears both flags.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            editor.putBoolean("sdcard_available", true);
            editor.putBoolean("sdcard_writable", true);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            editor.putBoolean("sdcard_available", true);
            editor.putBoolean("sdcard_writable", false);
        } else {
            editor.putBoolean("sdcard_available", false);
            editor.putBoolean("sdcard_writable", false);
        }

        // commit writes synchronously, so a later isSdCardReady call sees the new values.
        editor.commit();
    }

    /**
     * Requires a fully writable mount, so read-only storage fails here. It then fails when
     * StorageSpace.availableBytes() is below fileSize; a request that fits returns true without a
     * toast.
     */
    public static boolean checkSpaceAvailable(Context context, long fileSize) {
        /* Check SD card mount and available space */
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The SD card cannot be read. Display a message saying so.
            Toast.makeText(context, R.string.sdcard_exception_toast, Toast.LENGTH_SHORT).show();
            
            return false;
        }

        // Display an error if we do not have enough space for the file.
        if (StorageSpace.availableBytes() < fileSize) {
            // Not enough space. We will toast a warning,
            Toast.makeText(context, R.string.sdcard_full_toast, Toast.LENGTH_SHORT).show();
            
            return false;
        }

        return true;
    }

    /**
     * Unlike checkSpaceAvailable, this check also treats read-only storage as mounted.
     */
    public static boolean checkSdCardMounted(Context context) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)
                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            // The SD card cannot be read. Display a message saying so.
            Toast.makeText(context, R.string.sdcard_exception_toast, Toast.LENGTH_SHORT).show();
            return false;
        }
        
        return true;
    }
    
    /**
     * Matches on a substring of the exception message and returns false for a null message. When
     * the message matches, it also shows the storage-full toast.
     */
    public static boolean isNoSpaceError(IOException e){
    	String exceptionMsg = e.getMessage();
    	if(exceptionMsg == null) return false;
    	if(exceptionMsg.contains("No space left")){
    		AppContext.showToast(R.string.sdcard_full_toast, Toast.LENGTH_SHORT);
    		return true;
    	}
    	return false;
    }
    
}
