/*
 * TimerTask that asks its AdView for the next ad each time its Timer runs it.
 */
package com.jalbedor.adsdk.banner;

import java.util.TimerTask;

class ReloadTask extends TimerTask {
    private final AdView mWebView;

    public ReloadTask(final AdView webView) {
        this.mWebView = webView;
    }

    @Override
    public void run() {
        mWebView.loadNextAd();
    }
}
