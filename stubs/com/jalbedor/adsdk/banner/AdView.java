/*
 * Stand-in for the ad SDK's banner view com.jalbedor.adsdk.banner.AdView, which the app does not
 * carry: it asks RequestGeneralAd for its space's banner, shows the banner page and opens a tapped
 * ad in InAppWebView or the browser.
 */
package com.jalbedor.adsdk.banner;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalbedor.adsdk.AdRequest;
import com.jalbedor.adsdk.AdResponse;
import com.jalbedor.adsdk.Log;
import com.jalbedor.adsdk.LogUtils;
import com.jalbedor.adsdk.RequestGeneralAd;
import com.jalbedor.adsdk.data.ClickType;

import java.util.Timer;

/**
 * A banner of one ad space: the ad page in a web view, shown while the server says so and asked
 * for again after the interval it gives. A tap opens the ad in the in-app web view or the browser.
 */
public class AdView extends RelativeLayout {
    private final String appId;
    private final String spaceId;
    private final WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdResponse response;
    private Timer reloadTimer;

    public AdView(String appId, Context context, String spaceId, boolean isTest, boolean showLog) {
        super(context);
        this.appId = appId;
        this.spaceId = spaceId;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        InAppWebViewInterface jsInterface = new InAppWebViewInterface(context);
        jsInterface.setAdView(this);
        webView.addJavascriptInterface(jsInterface, InAppWebViewInterface.INTERFACE_JS_OBJECT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openAd(url);
                return true;
            }
        });
        addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
        loadNextAd();
    }

    public void setAdspaceWidth(int width) {
        webView.getLayoutParams().width = width;
        webView.requestLayout();
    }

    public AdResponse getAdResponse() {
        return response;
    }

    /**
     * Asks the ad server for the space's banner off the main thread.
     */
    public void loadNextAd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdResponse ad = null;
                try {
                    ad = new RequestGeneralAd(spaceId).sendRequest(
                            new AdRequest(getContext(), appId, spaceId), getContext());
                } catch (Exception e) {
                    // no configuration, no server or no readable answer: no banner
                    Log.e(e.toString());
                }
                final AdResponse result = ad;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(result);
                    }
                });
            }
        }, "AdView").start();
    }

    private void show(AdResponse ad) {
        response = ad;
        if (ad == null || ad.getIsShow() != 1) {
            setVisibility(GONE);
        } else {
            webView.loadUrl(ad.getUrl());
            setVisibility(VISIBLE);
            LogUtils.sendLog(getContext(), LogUtils.LOG_WEB_LOAD_URL, ad.getUrl());
        }
        if (ad != null && ad.getSyncAfter() > 0 && getWindowToken() != null) {
            cancelReload();
            reloadTimer = new Timer();
            reloadTimer.schedule(new ReloadTask(this), ad.getSyncAfter());
        }
    }

    private void openAd(String url) {
        LogUtils.sendLog(getContext(), LogUtils.LOG_CLICK, url);
        Intent intent;
        if (response != null && response.getClickType() == ClickType.INAPP) {
            intent = new Intent(getContext(), InAppWebView.class);
            intent.putExtra("REDIRECT_URI", url);
            intent.putExtra(InAppWebView.HAS_HEAD_EXTRA, response.getWebViewActivityHasHead());
            intent.putExtra(InAppWebView.CLOSE_BTN_LOCATION, response.getWebViewActivityCloseButtonLocation());
            intent.putExtra(InAppWebView.PROVERB_STRING, response.getProverb());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(LogUtils.ADTAG, "Unable to open " + url);
        }
    }

    private void cancelReload() {
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelReload();
    }
}
