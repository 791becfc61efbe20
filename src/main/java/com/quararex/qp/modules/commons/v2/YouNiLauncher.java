/*
 * Brings the main activity forward on a chosen tab, passing the tab index in the param_youni_index
 * extra. The single-top flag delivers the intent to an instance that is already on top.
 */
package com.quararex.qp.modules.commons.v2;

import android.content.Context;
import android.content.Intent;

import com.quararex.youni.main.YouniActivity;

public final class YouNiLauncher {
    public static void openWalletTab(Context context) {
        startYouNi(context, 2);
    }

    public static void openHomeTab(Context context) {
        startYouNi(context, 0);
    }

    /**
     * The wallet tab is index 2 and the home tab is index 0.
     */
    private static void startYouNi(Context context, int tabIndex) {
        Intent intent = new Intent();
        intent.setClass(context, YouniActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("param_youni_index", tabIndex);
        context.startActivity(intent);
    }
}
