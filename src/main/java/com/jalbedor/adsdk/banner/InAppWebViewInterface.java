/*
 * JavaScript bridge whose two methods show or hide the banner AdView; setAdView must be called
 * before either method is invoked.
 */
package com.jalbedor.adsdk.banner;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

public class InAppWebViewInterface {
    
    public static final String INTERFACE_JS_OBJECT = "SNMIInterface";
    Context mContext;
    private AdView adView;

    /** Instantiate the interface and set the context */
    InAppWebViewInterface(Context c) {
        mContext = c;
    }
    
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    @JavascriptInterface
    public void showBanner() {
        // @JavascriptInterface methods are called off the main thread, so the visibility change is
        // posted to run on the view's UI thread.
        adView.post(new Runnable() {

            @Override
            public void run() {
                adView.setVisibility(View.VISIBLE);
            }
            
        });
    }
    
    @JavascriptInterface
    public void hideBanner() {
        adView.post(new Runnable() {

            @Override
            public void run() {
                adView.setVisibility(View.GONE);
            }
            
        });
    }
}
