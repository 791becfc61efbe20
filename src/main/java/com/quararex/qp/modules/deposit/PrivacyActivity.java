/*
 * Shows an agreement page in a WebView, using the URL from the intent or a bundled asset page when
 * it is blank. A loading dialog stays until progress passes 98, and links open in the same view.
 * An SSL error cancels the load, and both back and the confirm button finish the activity.
 */
package com.quararex.qp.modules.deposit;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.api3.StringHelper;
import com.quararex.youni.R;

import org.json.JSONObject;

/**
 * 协议与声明页
 */
public class PrivacyActivity extends BaseActActivity {
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_agreement);
        initTitle(this, "协议与声明");

        // This extra key carries a plain URL string here, not a params object.
        String url = getIntent().getStringExtra("QP_INTENT_COMMON_PARAMS");
        if(StringHelper.isBlank(url)){
            url = "file:///android_asset/html/KHHFQYBZFA.html";
        }

        showLoadingDialog();
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this same view and returns true, so no outside browser is
                // opened.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling leaves the page unloaded on any certificate error.
                handler.cancel(); // 证书无效时不加载
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress runs 0 to 100, so the dialog is dismissed at 99 or 100, possibly more
                // than once per load.
                if(newProgress > 98){
                    dismissWaitDialog();
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected final void onSuccess(JSONObject jo) {

    }

    public void confirmOK(View view) {
        finish();
    }

    //重载按键事件
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes on key down, and the event is still passed on to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.dispatchKeyEvent(event);
    }
}
