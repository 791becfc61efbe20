/*
 * Reads the login data file sndawoa.dat on external storage through SdCardUtil. Failures end in an
 * empty result or a skipped write instead of an exception.
 */
package com.quararex.sdw.woa.sdcard;

import com.quararex.sdw.woa.util.DataFileUtil;
import com.quararex.sdw.woa.util.StringUtil;

import java.io.File;

import org.json.JSONObject;

public final class SdCardData {
	private static String dataTag = "SDCardData";
	public static String userKey = "USER";

	/**
	 * Returns without writing when the file cannot be read, is empty, or its JSON has no non-null
	 * USER entry. Otherwise the same text is passed to DataFileUtil.saveToFile for that file. JSON
	 * parse errors are swallowed too.
	 */
	public static void backupSdCardData() {  
		try {
	        String oldSDLoginData = "";
			File lastLoginFile = SdCardUtil.getDataFile("sndawoa.dat", false);
			oldSDLoginData = SdCardUtil.readFile(lastLoginFile); 			 
			if (StringUtil.isNullOrEmpty(oldSDLoginData)) {
				return;
			}
			JSONObject old_jsonobj = new JSONObject(oldSDLoginData);
			if (old_jsonobj.isNull(userKey)) {
				return;
			}

			DataFileUtil.saveToFile(oldSDLoginData, lastLoginFile);
        } catch (Exception e) {        	
        	// ignore all errors
        }       
	}

	public static String readSdCardData(boolean debug) {
        String ret = "";
        try {
            // Gives an empty string when storage is not mounted, the file does not exist, or
            // reading fails.
            ret = !SdCardUtil.isSdCardMounted() ? "" 
            		: !SdCardUtil.dataFileExists("sndawoa.dat") ? "" 
            		: SdCardUtil.readFile(SdCardUtil.getDataFile("sndawoa.dat", false));
        } catch (Exception e) {
	        e.printStackTrace();
	        ret = "";
        }
        return ret;
    }
}
