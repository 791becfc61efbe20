/*
 * Shows a web page whose address comes from the launching intent's url extra, in a
 * JavaScript-enabled WebView. A wait dialog covers each page load. The back key first steps back
 * through the page history. The on-screen back button closes the activity at once.
 */
package com.quararex.qp.modules.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.youni.R;

public class QpTaskActivity extends CommonActivity {
   private WebView webView;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.qp_task_activity);
      this.webView = new WebView(this);
      // The WebView from the layout is the one configured and used from here on.
      this.webView = (WebView)this.findViewById(R.id.task_web_container);
      this.webView.setVerticalScrollBarEnabled(false);
      this.webView.setHorizontalScrollBarEnabled(false);
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.setProgressBarVisibility(true);
      Bundle bundle = this.getIntent().getExtras();
      this.webView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public final boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean flag = false;
            // On a press of the back key, back first steps through the
            // page history, and only when none is left does the event go on to the activity.
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && QpTaskActivity.this.webView.canGoBack()) {
               QpTaskActivity.this.webView.goBack();
               flag = true;
            }

            // False lets other keys, and back with no history left, reach the activity.
            return flag;
         }
      });
      this.webView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View v, MotionEvent event) {
            boolean bool = false;
            switch(event.getAction()) {
            // 0 and 1 are ACTION_DOWN and ACTION_UP. Both fall through to default, so focus is
            // requested and the listener still returns false, leaving the touch to the WebView.
            case 0:
            case 1:
               if(!v.hasFocus()) {
                  v.requestFocus();
               }
            default:
               return bool;
            }
         }
      });
      this.webView.setWebViewClient(new WebViewClient() {
         // Shown on every page start, including redirects, and hidden again when that page
         // finishes.
         @Override
         public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            QpTaskActivity.this.showWaitDialog((String)null);
         }

         @Override
         public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            QpTaskActivity.this.hideWaitDialog();
         }
      });
      // With no url extra, nothing is loaded and the view stays blank.
      if(bundle != null) {
         if(bundle.containsKey("url")) {
            String urlStr = bundle.getString("url");
            this.webView.getSettings().setSupportZoom(false);
            this.webView.getSettings().setBuiltInZoomControls(true);
            this.webView.loadUrl(urlStr);
         }
      }

      this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // Closes the screen whatever page history remains.
            QpTaskActivity.this.finish();
         }
      });
   }
}
