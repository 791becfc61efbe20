/*
 * Wraps one private SharedPreferences file, qp_globl_setting, for reading, writing and removing
 * single keys. clearLoginState removes the four login keys. Most methods get their Context from
 * QpSdk.getContext(), so the SDK must have a context set before those methods are called. contains
 * and getBoolean take the Context as a parameter instead. Each write uses commit, which writes to
 * disk synchronously on the calling thread.
 */
package com.quararex.qp.api3;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.qp.QpSdk;

public final class QpPrefs {
    
    /**
     * Removing a key that is not stored leaves the file unchanged.
     */
    public static void remove(String key) {
        Context context = QpSdk.getContext();
        SharedPreferences.Editor editor = context
                .getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }
    
    public static boolean contains(String key, Context context) {
        return context.getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).contains(key);
    }
    
    /**
     * Returns defValue when the key is absent. If the key holds a value of another type,
     * SharedPreferences throws ClassCastException.
     */
    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return context.getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).getBoolean(key,
                defValue);
    }
    
    /**
     * Returns defValue when the key is absent, and defValue may be null.
     */
    public static String getString(String key, String defValue) {
        Context context = QpSdk.getContext();
        return context.getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).getString(key,
                defValue);
    }
    
    public static long getLong(String key, long defValue) {
        Context context = QpSdk.getContext();
        return context.getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).getLong(key,
                defValue);
    }
    
    public static void putBoolean(String key, boolean value) {
        Context context = QpSdk.getContext();
        SharedPreferences.Editor editor = context
                .getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    public static void putLong(String key, long value) {
        Context context = QpSdk.getContext();
        SharedPreferences.Editor editor = context
                .getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }
    
    public static void putString(String key, String value) {
        Context context = QpSdk.getContext();
        SharedPreferences.Editor editor = context
                .getSharedPreferences("qp_globl_setting", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Makes four separate remove calls, and each one opens its own editor and commits. The keys
     * are therefore removed one after another rather than in one edit, so a read in between can
     * see some keys gone while others remain.
     */
    public static void clearLoginState() {
        remove("qp_ticket");
        remove("qp_token");
        remove("qp_need_fetch_user_info");
        remove("qp_phonenum");
    }
    
}
