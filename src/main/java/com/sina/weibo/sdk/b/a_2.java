/*
 * Logs at debug, info or error level, always under the tag "weibosdk", with the caller's tag and
 * message joined by two spaces. For example, a("Auth", "ok") writes "Auth  ok" at debug level.
 */
package com.sina.weibo.sdk.b;

import android.util.Log;

public final class a_2 {

    /**
     * Checked by every method; it is private and set only here, so logging stays on.
     */
    private static boolean a = true;

    public static void a(String tag, String content) {
        if (a)
            Log.d("weibosdk", new StringBuilder().append(tag).append("  ").append(content).toString());
    }

    public static void b(String tag, String content) {
        if (a)
            Log.i("weibosdk", new StringBuilder().append(tag).append("  ").append(content).toString());
    }

    public static void c(String tag, String content) {
        if (a)
            Log.e("weibosdk", new StringBuilder().append(tag).append("  ").append(content).toString());
    }

    public static void a(String tag, String content, Exception e) {
        if (a)
            Log.e("weibosdk", new StringBuilder().append(tag).append("  ").append(content).toString(), e);
    }
}
