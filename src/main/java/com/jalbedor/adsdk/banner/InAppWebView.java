/*
 * Full-screen activity that shows a web page in an embedded WebView, with either a top bar or a
 * floating close button. onCreate picks one of two setups. An ACTION_VIEW intent loads its data
 * URI in a plain browser layout. Any other intent loads the REDIRECT_URI extra and adds a delayed
 * close button, a close-button position, an optional HTML placeholder and a no-network panel with
 * a reload control. Both setups inflate the same layout by name through reflection on the host
 * app's R class, and hand store links, .apk files and non-web schemes to other apps through
 * ACTION_VIEW intents.
 */
package com.jalbedor.adsdk.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbedor.adsdk.Log;
import com.jalbedor.adsdk.LogUtils;

public class InAppWebView extends Activity {
    
    public static final String URL_EXTRA = "extra_url";
    public static final String HAS_HEAD_EXTRA = "has_head";
    public static final String CLOSE_BTN_LOCATION = "close_btn_location";
    public static final String PROVERB_STRING = "proverb_string";

    /**
     * Loaded when no REDIRECT_URI extra is given, and after a load error so the failed page is
     * cleared from the WebView.
     */
    private static final String blankURL = "about:blank";
    private WebView webView;
    private View rootView;
    /**
     * Close control shown when the top bar is hidden; CLOSE_BTN_LOCATION can reposition it.
     */
    private ImageView closeBtn;
    /**
     * Close control wired to finish in both setups; in initializeWebView it appears only after a
     * delay.
     */
    private ImageView closeButton;
    private TextView titleTextView;

    /**
     * Second WebView that shows the PROVERB_STRING HTML until the main page finishes.
     */
    private WebView webEmptyView;
    private static final String NO_NETWORK_MESSAGE = "网络信号不佳，无法打开网页";
    private static final String REFRESH_WEB_PAGE = "点我重新加载";

    private View noNetWorkLayout;
    private TextView noNetWorkTextView;
    private TextView refreshTextView;
    /**
     * URL loaded by initializeWebView, kept so the reload control can request it again.
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, and both init paths
        // set it afterwards; requesting them later throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        // Turns on the window progress bar, which onProgressChanged updates in the non-ACTION_VIEW
        // path.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Only an intent whose action is exactly ACTION_VIEW takes the browser path; a null action
        // goes to the extras-driven path.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            initailizeWebBrowser(intent);
        } else {
            initializeWebView(intent);
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void initailizeWebBrowser(Intent intent) {
        Uri data = intent.getData();
        // With no data URI nothing is inflated, so the activity has no content view.
        if (data != null) {
            int layoutID = getResourseIdByName(getPackageName(), "layout", "in_app_webview");
            rootView = getLayoutInflater().inflate(layoutID, null);
            setContentView(rootView);

            int browserViewID = getResourseIdByName(getPackageName(),"id","browser_ad_view");
            View browserView = rootView.findViewById(browserViewID);
            // browser_ad_view is shown only if the layout contains it.
            if(browserView != null){
                browserView.setVisibility(View.VISIBLE);
            }
            
            int topBarID = getResourseIdByName(getPackageName(), "id", "top_bar");
            View topView = rootView.findViewById(topBarID);
            topView.setVisibility(View.VISIBLE);
            
            int closeBtnID = getResourseIdByName(getPackageName(), "id", "close_btn");
            closeBtn = (ImageView)rootView.findViewById(closeBtnID);
            // In this path the floating close button stays hidden, and closeButton, wired below,
            // ends the activity.
            closeBtn.setVisibility(View.GONE);

            int titleTextViewID = getResourseIdByName(getPackageName(), "id", "title_text");
            titleTextView = (TextView)findViewById(titleTextViewID);
            
            int closeButtonID = getResourseIdByName(getPackageName(), "id", "close_button");
            closeButton = (ImageView)rootView.findViewById(closeButtonID);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            
            int webEmptyViewID = getResourseIdByName(getPackageName(), "id", "web_empty_view");
            webEmptyView = (WebView) findViewById(webEmptyViewID);
            // The placeholder web view is not used in this path.
            webEmptyView.setVisibility(View.GONE);
            
            int webViewID = getResourseIdByName(getPackageName(), "id", "web_view");
            webView = (WebView)findViewById(webViewID);
            WebSettings settings = webView.getSettings();
            // JavaScript on, zoom with built-in controls, wide viewport and no HTTP cache;
            // initializeWebView applies the same settings.
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setUseWideViewPort(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false for a null URL leaves the load to the WebView's default
                    // handling.
                    if (url == null) {
                        return false;
                    }
                    String host = Uri.parse(url).getHost();
                    boolean useExternalApp = url.startsWith("http:")
                            || url.startsWith("https:");
                    // Non-http/https schemes, the two store hosts and any URL ending in .apk go to
                    // another app through ACTION_VIEW. An ActivityNotFoundException, thrown when
                    // no app can open the URL, is caught and ignored here. True is returned so the
                    // WebView does not load it; for example an https link whose path ends in .apk
                    // leaves, while a plain https page loads here.
                    if (!useExternalApp || "play.google.com".equals(host) || "market.android.com".equals(host) || url.endsWith(".apk")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        return true;
                    }
                    // Web URLs load in this same WebView, and returning true stops the WebView
                    // from also handling the original request.
                    view.loadUrl(url);
                    return true;
                }
            });
            
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // The page title goes into the top bar's title view.
                    titleTextView.setText(title);
                }

            });
            
            webView.loadUrl(data.toString());
        }
        
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView(Intent intent) {
        // Same layout as the browser path; here the extras decide whether the top bar or the
        // floating close button is shown.
        int browserViewID = getResourseIdByName(getPackageName(),"layout","in_app_webview");
        rootView = getLayoutInflater().inflate(browserViewID,null);
        setContentView(rootView);

        // HAS_HEAD_EXTRA defaults to 0. A value of 1 shows the top bar and hides the floating
        // close button; any other value does the reverse.
        int hasHead = getIntent().getIntExtra(HAS_HEAD_EXTRA, 0);
        int topBarID = getResourseIdByName(getPackageName(), "id", "top_bar");
        View topView = rootView.findViewById(topBarID);
        int closeBtnID = getResourseIdByName(getPackageName(), "id", "close_btn");
        closeBtn = (ImageView)rootView.findViewById(closeBtnID);
        int closeButtonID = getResourseIdByName(getPackageName(), "id", "close_button");
        closeButton = (ImageView)rootView.findViewById(closeButtonID);
        // closeButton starts hidden and the posted runnable shows it 10000 ms later.
        closeButton.setVisibility(View.GONE);
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(View.VISIBLE);
            }
        }, 10000);
        if (hasHead == 1) {
            topView.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.GONE);
        } else {
            topView.setVisibility(View.GONE);
            closeBtn.setVisibility(View.VISIBLE);
        }
        int titleTextViewID = getResourseIdByName(getPackageName(), "id", "title_text");
        titleTextView = (TextView)findViewById(titleTextViewID);
        String closeButtonLoc = getIntent().getStringExtra(CLOSE_BTN_LOCATION);
        // Position changes only when hasHead is exactly 0 and a location string is given. LB, LT,
        // RB and RT pin the button to left-bottom, left-top, right-bottom and right-top of its
        // parent; any other string falls back to left-top.
        if (hasHead == 0 && closeButtonLoc != null) {
            RelativeLayout.LayoutParams layoutParams = 
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, 
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (closeButtonLoc.equals("LB")) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            else if (closeButtonLoc.equals("LT")) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            else if (closeButtonLoc.equals("RB")) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            else if (closeButtonLoc.equals("RT")) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            // Margins are in pixels and only left and top are set, so a button pinned right or
            // bottom gets no offset from those edges.
            layoutParams.leftMargin = 5;
            layoutParams.topMargin = 5;
            closeBtn.setLayoutParams(layoutParams);
        }
        
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
            
        });
        
        // Both close controls do nothing but finish the activity.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        int webViewID = getResourseIdByName(getPackageName(),"id","web_view");
        webView = (WebView) findViewById(webViewID);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }
                String host = Uri.parse(url).getHost();
                boolean useExternalApp = url.startsWith("http:")
                        || url.startsWith("https:");
                // Same routing as the browser path, except that a failed hand-off is logged.
                if (!useExternalApp || "play.google.com".equals(host) || "market.android.com".equals(host) || url.endsWith(".apk")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("MoPub", "Unable to start activity for " + url + ". Ensure that your phone can handle this intent.");
                    }
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Swaps the page for the no-network panel: the WebView is cleared to about:blank
                // and hidden, and so is the placeholder. The callback runs on the main thread
                // after initializeWebView has returned, so noNetWorkLayout, assigned near the end
                // of that method, is set by then.
                noNetWorkLayout.setVisibility(View.VISIBLE);
                webView.loadUrl(blankURL);
                webView.setVisibility(View.GONE);
                if (null != webEmptyView) {
                    webEmptyView.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The placeholder is hidden when any page finishes loading, so it covers only the
                // wait for the first page.
                if (null != webEmptyView) {
                    webEmptyView.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // setProgress expects 0 to 10000, so the WebView's 0 to 100 progress is scaled by
                // 100; for example, 42 becomes 4200. The title reads "Loading..." until progress
                // reaches 100, then shows the page URL.
                final Activity activity = (Activity) view.getContext();
                activity.setTitle("Loading...");
                activity.setProgress(newProgress * 100);
                if (newProgress == 100) {
                    activity.setTitle(view.getUrl());
                }
            }
            
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleTextView.setText(title);
            }

        });
        // A missing REDIRECT_URI extra falls back to about:blank; the result is kept in the field
        // for reloads.
        url = intent.getStringExtra("REDIRECT_URI");
        if (url == null) {
            url = blankURL;
        }
        
        LogUtils.sendLog(getApplicationContext(), "Pop_Up_Web_Load_URL", "load url " + url);

        webView.loadUrl(url);
        
        int webEmptyViewID = getResourseIdByName(getPackageName(), "id", "web_empty_view");
        webEmptyView = (WebView) findViewById(webEmptyViewID);
        String proverbString = getIntent().getStringExtra(PROVERB_STRING);
        // The placeholder renders only non-empty PROVERB_STRING HTML; otherwise it stays blank
        // until hidden.
        if (!TextUtils.isEmpty(proverbString)) {
            webEmptyView.loadData(proverbString,"text/html; charset=utf-8", "utf-8");
        }
        
        int noNetWorkLayoutID = getResourseIdByName(getPackageName(), "id", "no_network_view");
        noNetWorkLayout = findViewById(noNetWorkLayoutID);
        int noNetWorkMessageID = getResourseIdByName(getPackageName(), "id", "no_network_message");
        noNetWorkTextView = (TextView) findViewById(noNetWorkMessageID);
        noNetWorkTextView.setText(NO_NETWORK_MESSAGE);
        int refreshID = getResourseIdByName(getPackageName(), "id", "refresh");
        refreshTextView = (TextView) findViewById(refreshID);
        refreshTextView.setText(REFRESH_WEB_PAGE);
        // Reload reverses onReceivedError: it hides the panel, shows the WebView again and reloads
        // the saved url.
        refreshTextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                noNetWorkLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(InAppWebView.this.url);
            }
        });
    }

    /**
     * Resolves a resource ID by reflection rather than through R constants. It loads packageName +
     * ".R", finds the nested class whose inner name equals className and reads that class's static
     * int field called name; for example (pkg, "id", "web_view") reads pkg.R$id.web_view. It
     * returns 0 when the class or field is missing or reflection fails, and callers pass the
     * result straight to inflate or findViewById.
     */
    public int getResourseIdByName(String packageName, String className, String name) {
        int id = 0;

        try {
            Class<?> r = Class.forName(packageName + ".R");

            Class<?>[] classes = r.getClasses();    
            Class<?> desireClass = null;    

            for (int i = 0; i < classes.length; ++i) {    
                // Nested class names have the form Outer$Inner, so index 1 of the split is the
                // inner name, such as layout or id.
                if (classes[i].getName().split("\\$")[1].equals(className)) {    
                    desireClass = classes[i];    

                    break;  
                }    
            }    

            if (desireClass != null) {    
                // getInt ignores its argument when the field is static.
                id = desireClass.getField(name).getInt(desireClass);  
            }    
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return id;
    }
}
