/*
 * Hosts a lazily built WebView plus a loading panel for one news page and switches between them.
 * loadItem picks a URL from the item's state: state 0 loads the stored page file behind the
 * loading panel until progress reaches 100, and state 4 shows a bundled failure page at once. A
 * null item falls back to the default state. setAdapter must come first, because building the
 * WebView reads the activity, client and script session from the adapter.
 */
package com.quararex.youni.news.paper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quararex.youni.R;
import com.quararex.youni.news.link.StoragePaths;
import com.quararex.youni.news.paper.cache.NewsPage;
import com.quararex.youni.utils.UserAgentUtils;

public class NewsPaperPageView extends LinearLayout {
	
	/**
	 * Used by loadItem only when the item is null; 3 keeps the loading panel with no page.
	 */
	private int defaultState;
	
	NewsPaperDetailsAdapter adapter;
	
	NewsPage item;
	
	ProgressBar progressBar;
	
	WebView webView = null;
		
	View loadingView = null;
	
	private int position = -1;
	
	private boolean reloading = false;
	
	public NewsPaperPageView(Context context) {
		super(context);
	}
	
	public NewsPaperPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final void loadItem(NewsPage item) {
		this.item = item;
		String url = null;
		int state;
		if (item != null) {
			state = item.getPosition();
			// State 0 points at the page file stored in the date folder for the item's diary under
			// the root directory.
			if (state == 0) {
				String diaryName = PaperManager.getInstance(null).getRootDir();
				String dateDir = StoragePaths.getDateDirForPage(diaryName, item.getDiary());
				url = "file://" + StoragePaths.getPagePath(adapter.getNewsPaper(),
						dateDir, item);
			}else if (item.getPosition() == 4) {
				url = "file:///android_asset/news/default_fail.html";
			}
			
		}else {
			state = defaultState;
			// Without an item, any default state except 3 shows the failure page.
			if (defaultState != 3) {
				url = "file:///android_asset/news/default_fail.html";
			}
		}
		WebView webView = createWebView();
		
		// Only a non-zero state with a URL shows its page at once. A state-0 page loads behind the
		// loading panel, and a state with no URL, such as 1 or 5, leaves the panel showing with
		// nothing loaded.
		if (url != null && state != 0) {
			webView.removeAllViews();
			try {
				webView.loadUrl(url);
			}catch (Exception e) {
				PaperManager.reportError(e);
			}
			webView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}else {
			loadingView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			progressBar.setProgress(0);
			if (url != null) {
				webView.removeAllViews();
				try {
					webView.loadUrl(url);
				}catch (Exception e) {
					PaperManager.reportError(e);
				}
			}
		}
	}
	
	public final void refresh() {
		WebView webView = createWebView();
		if (webView != null) {
			// Clears the WebView's child views, then reruns the full state selection for the
			// current item.
			webView.removeAllViews();
			loadItem(item);
		}
	}
	
	public final void reload() {
		WebView webView = createWebView();
		if (webView != null) {
			try {
				webView.reload();
			}catch (Exception e) {
				PaperManager.reportError(e);
			}
		}
	}
	
	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

	public final boolean isReloading() {
		return reloading;
	}

	public final void setReloading(boolean reloading) {
		this.reloading = reloading;
	}

	public final NewsPage getItem() {
		return item;
	}

	public final void setItem(NewsPage item) {
		this.item = item;
	}

	public final void setDefaultState(int state) {
		this.defaultState = state;
	}

	public final void destroyWebView() {
		if (webView != null) {
			webView.destroy();
		}
	}
	
	private WebView createWebView(){
		if (webView == null) {
			// Only the first call builds and attaches a WebView; later calls return the same
			// instance until recycleWebView clears the field.
			webView = new WebView(adapter.getActivity());
			WebSettings settings = webView.getSettings();
			settings.setDefaultTextEncodingName("UTF-8");
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			// 8 MiB, that is 8,388,608 bytes.
			settings.setAppCacheMaxSize(1024*1024*8);
			String appCachePath = adapter.getActivity().getApplicationContext().getCacheDir().getAbsolutePath();  
	        settings.setAppCachePath(appCachePath); 
			settings.setAppCacheEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setAllowFileAccess(true);
			settings.setJavaScriptEnabled(true);
			settings.setUserAgentString(UserAgentUtils.getUserAgent());
			webView.setScrollbarFadingEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(true);
			webView.setBackgroundColor(0xffeeeff0);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, JsResult result) {
					return super.onJsAlert(view, url, message, result);
				}
				
				@Override
				public void onReachedMaxAppCacheSize(long requiredStorage,
						long quota, WebStorage.QuotaUpdater quotaUpdater) {
					// Grants twice the space asked for, e.g. a 10 MB requirement gives a 20 MB
					// quota.
					quotaUpdater.updateQuota(requiredStorage * 2);  
				}
				
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// Reaching 100 swaps the loading panel for the page once; a page id of 0 also
					// takes the activity's wake lock.
					if (newProgress >= 100) {
						if (loadingView.getVisibility() == View.VISIBLE) {
							loadingView.setVisibility(View.GONE);
							webView.setVisibility(View.VISIBLE);
							if (item.getPageId() == 0) {
								adapter.getActivity().acquireWakeLock();
							}
						}
					}else {
						progressBar.setProgress(newProgress);
					}
				}
			});
			webView.setWebViewClient(adapter.getWebViewClient());
			// Page scripts reach the adapter's session object under the name news.
			webView.addJavascriptInterface(adapter.getPageSession(), "news");
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			webView.setLayoutParams(params);
			
			// The loading panel is inflated once and added before the WebView, so it survives
			// recycleWebView and stays the first child.
			if (loadingView == null) {
				loadingView = adapter.getActivity().getLayoutInflater().inflate(
						R.layout.news_paper_details_page_loading, null);
				loadingView.setLayoutParams(params);
				progressBar = (ProgressBar) loadingView.findViewById(
						R.id.news_paper_details_progress);
				addView(loadingView);
			}
						
			addView(webView);
		}
		return webView;
	}
	
	public final void recycleWebView() {
		if (webView != null) {
			removeView(webView);
			// Removing, destroying and nulling the view makes the next createWebView build a fresh
			// WebView.
			webView.clearView();
			webView.clearFocus();
			webView.clearHistory();
			webView.destroy();
			webView = null;
		}
	}

	public final void setAdapter(NewsPaperDetailsAdapter adapter) {
		this.adapter = adapter;
	}
}
