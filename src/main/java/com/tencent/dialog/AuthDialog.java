/*
 * Shows a web page in a full-screen translucent dialog and relays what the page's script reports
 * back to an IUiListener. onCreate builds a web view under an overlay that holds a spinner, loads
 * url, and exposes a JsBridge object for the page to call. Each bridge call becomes a numbered
 * Message that DialogHandler runs on the main looper. Static weak references to the context, the
 * overlay and any progress dialog are shared with DialogHandler. Outcomes go through a
 * ListenerWrapper, so they reach the listener at most once, and a dialog that stops without a
 * result reports a cancel.
 */
package com.tencent.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import com.tencent.tauth.IUiListener;

public final class AuthDialog extends Dialog{
	/**
	 * Reused to make the web view fill the dialog once loading has started.
	 */
	static final FrameLayout.LayoutParams MATCH_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Static, so the context of the most recently constructed dialog is the one every instance and
	 * DialogHandler use; weak, so the dialog does not keep that context alive.
	 */
	static WeakReference contextRef;
	/**
	 * One toast is shared by all dialogs; DialogHandler updates it instead of stacking new toasts.
	 */
	static Toast toast = null;
	WebView webView;
	private FrameLayout rootLayout;
	private FrameLayout contentLayout;
	private ProgressBar loadingBar;
	private Handler handler;
	/**
	 * Holds the spinner overlay; it is hidden by DialogHandler message 4, by allowed navigation
	 * and by JsBridge.newUrl.
	 */
	static WeakReference contentViewRef;
	/**
	 * Set and cleared by DialogHandler message 5, so repeated requests update one progress dialog
	 * instead of opening several.
	 */
	static WeakReference progressDialogRef;
	private IUiListener callback;
	ListenerWrapper listener;
	String url;
	/**
	 * Set by JsBridge.callback; onStop reads it to decide whether to report a cancel.
	 */
	boolean callbackSent = false;

	/**
	 * The raw listener is kept for openInBrowser and is wrapped for everything else. The handler
	 * is bound to the main looper because bridge methods run on a WebView background thread, not
	 * the UI thread.
	 */
	public AuthDialog(Context context, String url,
			IUiListener callback) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		contextRef = new WeakReference(context);
		this.url = url;
		this.listener = new ListenerWrapper(callback);
		this.handler = new DialogHandler(this.listener, context
				.getMainLooper());
		this.callback = callback;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.loadingBar = new ProgressBar((Context) contextRef.get());
		FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
				-2, -2);
		progressParams.gravity = 17;
		this.loadingBar.setLayoutParams(progressParams);
		TextView textView = new TextView((Context) contextRef.get());
		textView.setText("test");
		this.contentLayout = new FrameLayout((Context) contextRef.get());
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
				-1, -2);
		contentParams.bottomMargin = '(';
		contentParams.leftMargin = 'P';
		contentParams.rightMargin = 'P';
		contentParams.topMargin = '(';
		contentParams.gravity = 17;
		this.contentLayout.setLayoutParams(contentParams);
		this.contentLayout.setBackgroundResource(17301504);
		// The overlay is added after the web view, so it draws on top and covers the page while it
		// loads.
		this.contentLayout.addView(this.loadingBar);
		FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
				-1, -1);
		this.webView = new WebView((Context) contextRef.get());
		this.webView.setLayoutParams(webParams);
		this.rootLayout = new FrameLayout((Context) contextRef.get());
		webParams.gravity = 17;
		this.rootLayout.setLayoutParams(webParams);
		this.rootLayout.addView(this.webView);
		this.rootLayout.addView(this.contentLayout);
		// Published statically so DialogHandler and the bridge can hide the overlay without
		// holding this dialog.
		contentViewRef = new WeakReference(this.contentLayout);
		setContentView(this.rootLayout);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setWebViewClient(new DialogWebViewClient());
		this.webView.setWebChromeClient(new WebChromeClient());
		// Cleared data plus disabled password and form saving keep earlier input from being
		// offered again.
		this.webView.clearFormData();
		this.webView.clearCache(true);
		WebSettings settings = this.webView.getSettings();
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setCacheMode(2);
		settings.setNeedInitialFocus(false);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings
				.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Script is required because the page drives the dialog through sdk_js_if.
		settings.setJavaScriptEnabled(true);
		// Database storage is enabled only while the context is still reachable, because its path
		// comes from the application's private directory.
		if ((contextRef != null) && (contextRef.get() != null)) {
			settings.setDatabaseEnabled(true);
			String databasePath = ((Context) contextRef.get())
					.getApplicationContext().getDir("databases", 0)
					.getPath();
			settings.setDatabasePath(databasePath);
		}
		settings.setDomStorageEnabled(true);
		// The page reaches this object as the global sdk_js_if.
		this.webView.addJavascriptInterface(new JsBridge(), "sdk_js_if");
		this.webView.loadUrl(this.url);
		this.webView.setLayoutParams(MATCH_PARAMS);
		// The page stays hidden behind the spinner until navigation or the bridge reveals it.
		this.webView.setVisibility(View.INVISIBLE);
		this.webView.getSettings().setSavePassword(false);
	}

	@Override
	protected final void onStop() {
		// Any dismissal without a page result counts as a cancel. ListenerWrapper drops the cancel
		// if an outcome was already delivered.
		if (!this.callbackSent) {
			this.listener.onCancel();
		}
		super.onStop();
	}

	/**
	 * Runs a page function by loading a javascript: URL, with params pasted in verbatim. For
	 * example, callJs("f", "'a',1") runs f('a',1), so params must already be valid script text.
	 */
	public final void callJs(String method, String params) {
		String url = "javascript:" + method + "(" + params + ")";
		this.webView.loadUrl(url);
	}
	
	/**
	 * Moves the flow to an external browser. It registers a TokenRequest with SerialProvider,
	 * appends the serial, the token key and browser=1 to url, and tries three browser activities
	 * in turn. It returns false only when all three throw. url itself is rewritten, so each call
	 * appends the parameters again.
	 */
	final boolean openInBrowser(){
		SerialProvider provider = SerialProvider.getInstance();
		String tokenKey = SerialProvider.createTokenKey();
		TokenRequest mTokenRequest = new TokenRequest();
		mTokenRequest.listener = callback;
		mTokenRequest.dialog = this;
		mTokenRequest.tokenKey = tokenKey;
		String serial = provider.obtainSerial(mTokenRequest);
		String separator;
		if (this.url.indexOf("?") >= 0) {
			separator = "&";
		} else {
			separator = "?";
		}
		this.url += separator;
		this.url = (this.url + "serial=" + serial + "&token_key=" + tokenKey + "&browser=" + 1);
		Log.d("TDialog", this.url);
		// Try the stock browser first, then the Google browser, then Chrome.
		try {
			this.openBrowserActivity("com.android.browser",
					"com.android.browser.BrowserActivity", this.url);
		} catch (Exception e1) {
			try {
				this.openBrowserActivity("com.google.android.browser",
						"com.android.browser.BrowserActivity", this.url);
			} catch (Exception e2) {
				try {
					this.openBrowserActivity("com.android.chrome",
							"com.google.android.apps.chrome.Main", this.url);
				} catch (Exception e3) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Starts a VIEW intent aimed at one named activity; if that package or class is absent,
	 * startActivity throws and openInBrowser tries the next. NEW_TASK allows starting from a
	 * non-activity context. If the context has been collected, nothing is started and nothing is
	 * thrown.
	 */
	private static void openBrowserActivity(String packageName,
			String className, String mUrl) {	
		Intent intent = new Intent();	
		intent.setComponent(new ComponentName(packageName, className));
		intent.setAction("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(mUrl));
		if ((contextRef != null) && (contextRef.get() != null)) {
			((Context) contextRef.get()).startActivity(intent);
		}
	}
	
	private class DialogWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri target = Uri.parse(url);
			Uri origin = Uri.parse(AuthDialog.this.url);
			if (target.getHost() == null || !target.getHost().equalsIgnoreCase(origin.getHost())
					|| !String.valueOf(origin.getScheme()).equalsIgnoreCase(target.getScheme())) {
				return true;
			}
			if (AuthDialog.contentViewRef != null && AuthDialog.contentViewRef.get() != null) {
				((View) AuthDialog.contentViewRef.get()).setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}
			return false;
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The base page-finished step runs first; then message 2 reports the failed load as a
			// cancel.
			onPageFinished(view, "file://");
			AuthDialog.this.handler.sendMessage(Message.obtain(AuthDialog.this.handler, 2));
		}
	}

	private class JsBridge {
		@JavascriptInterface
		public void newUrl(final String newUrl) {
			if (contextRef != null && contextRef.get() != null) {
				AuthDialog.this.handler.post(new Runnable() {
					public void run() {
						if (AuthDialog.contentViewRef != null && AuthDialog.contentViewRef.get() != null) {
							((View) AuthDialog.contentViewRef.get()).setVisibility(View.GONE);
							webView.setVisibility(View.VISIBLE);
						}
						try {
							((Context) contextRef.get()).startActivity(new Intent(
								"android.intent.action.VIEW", Uri.parse(newUrl)));
						} catch (ActivityNotFoundException e) {							
							e.printStackTrace();
							if (!(Build.VERSION.SDK_INT > 10) || !openInBrowser()) {
								return;
							}
						}
						return;
					}
				});
			}
		}

		@JavascriptInterface
		public void disableProgress() {
			// Message 4 hides the loading overlay.
			AuthDialog.this.handler.sendMessage(Message.obtain(
					AuthDialog.this.handler, 4));
		}

		@JavascriptInterface
		public void showMsg(String json) {
			if ((contextRef != null) && (contextRef.get() != null)) {
				Message mMessage = Message.obtain(AuthDialog.this.handler, 3);
				mMessage.obj = json;
				AuthDialog.this.handler.sendMessage(mMessage);
			}
		}

		@JavascriptInterface
		public void callback(String result) {
			if ((contextRef != null) && (contextRef.get() != null)) {
				Message mMessage = Message.obtain(AuthDialog.this.handler, 1);
				mMessage.obj = result;
				AuthDialog.this.handler.sendMessage(mMessage);
				AuthDialog.this.callbackSent = true;
			}
		}

		@JavascriptInterface
		public void progressControl(String json) {
			if ((contextRef != null) && (contextRef.get() != null)) {
				Message mMessage = Message.obtain(AuthDialog.this.handler, 5);
				mMessage.obj = json;
				AuthDialog.this.handler.sendMessage(mMessage);
			}
		}
	}
}
