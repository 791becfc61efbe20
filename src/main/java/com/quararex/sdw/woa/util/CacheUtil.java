/*
 * Provides two storage layers: process-wide Hashtables for values kept only while the process
 * lives, and the private UserInfo shared preferences for strings that persist. clearPermanentData
 * removes every key in that preferences file, not only the keys written here.
 */
package com.quararex.sdw.woa.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

/**
 * 提供存储操作的存储器
 */
public final class CacheUtil {
    
    private final static Hashtable<String, Object> memoryCache;
    private final static Hashtable<String, Object> sessionCache;
    
    static {
        memoryCache = new Hashtable<String, Object>();
        sessionCache = new Hashtable<String, Object>();
    }

    public static String getPermanentData(Context context, String key) {
    	return getSharedPreferences(context).getString(key, null);
    }
    
    public synchronized static void savePermanentData(Context context, String key, String value) {
        Logger.debugLog("CacheUtil" , "save permanent data. key(" + key + "); value(" + value +")");
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored when this returns; the method is
        // synchronized against other saves.
        editor.commit();
    }
    
    public static void clearPermanentData(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.clear(); 
        editor.commit();
    }
    
    public static Object getCache(String key) {
        return sessionCache.get(key);
    }
    
    public static void putCache(String key, Object value) { 
    	// Null values and values whose toString is blank are ignored, so putCache(k, "  ") leaves
    	// any earlier value for k in place.
    	if(value != null && value.toString().trim().length() != 0) {
    		sessionCache.put(key, value);
    	}
    }
    
    /**
     * Empties sessionCache, the same map that getCache and putCache use.
     */
    public static void clearMemoryCache() {
        sessionCache.clear();
    }
    
    public static void clearSessionCache() {
        sessionCache.clear();
    }
    
    private static SharedPreferences getSharedPreferences(Context context) {
    	return context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }
}
