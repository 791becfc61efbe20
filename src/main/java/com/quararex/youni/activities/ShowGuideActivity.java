/*
 * Hosts a WebView that shows either a caller-supplied target page or a built-in guide page, with a
 * back button and back key that step through page history or close the screen. onCreate reads
 * intent extras to pick the mode, adds three JavaScript bridges, a WebViewClient and a
 * FullscreenChromeClient, then loads by one of four routes: the guide page built from the guide
 * number and screen width, the plain target URL, the target signed with an account parameter and
 * extra header, or the target with a guid fetched in the background. Page start, finish, error and
 * download callbacks post messages to one Handler that shows or cancels a progress dialog. The
 * chrome client swaps the WebView for a fullscreen custom view and back, and back handling must
 * leave that view first.
 */
package com.quararex.youni.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.modules.timeline.ContextHolder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * display guide activity
 */
public class ShowGuideActivity extends Activity {

	private static final String TAG = ShowGuideActivity.class.getSimpleName();

	TextView titleView;
	Button backButton;
	FrameLayout webContainer;
	WebView webView;
	// URL显示指定Url地址,否则比如是用户向导,显示默认guideUrl地址
	String targetUrl;
	/**
	 * Created by handler message 0 and cancelled by message 1; onDestroy also dismisses it if it
	 * is still showing.
	 */
	ProgressDialog progressDialog; // 加载进度
	private FullscreenChromeClient chromeClient;
	/**
	 * Only assigned on the route that fetches a guid from the server; onDestroy cancels it so its
	 * onPostExecute does not run after the screen is gone.
	 */
	private AsyncTask<String, Integer, String> queryTask;
	// 访问模式(0:指定模式;1:访问目标模块)
	int targetMode = 0;
	// 回退模式(0:关闭模式;1:回退模式)
	int historyMode = 0;
	View loadingView;
	String guideUrl = "http://guide.vendor.example/userguide/android/tips";
	int selectedGuide = 0;
	/**
	 * When true and the target host is one of the three listed domains, the target is loaded with
	 * the account parameter and the User-Agent-YN header.
	 */
	private boolean appendHeader = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the window rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_guide);
		final View rootView = findViewById(R.id.root_view);
		ViewUtils.applyBackground(this, rootView, R.drawable.bg_greyline);

		Intent intent = getIntent();
		// 获得好友版块用户向导图片序号(0表示返回默认图片)
		selectedGuide = intent.getIntExtra("top_guide_select", 0);
		backButton = (Button) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.tv_title);
		// Target URL
		targetUrl = intent.getStringExtra("target_url");
		appendHeader = intent.getBooleanExtra("append_header", false); 
		// A non-empty target URL switches to target mode: the static title is hidden until the
		// page reports its own title, and JavaScript is enabled further down.
		if (!TextUtils.isEmpty(targetUrl)) {
			titleView.setVisibility(View.GONE);
			targetMode = 1;
		}
		webView = new WebView(this);
		webContainer = (FrameLayout) findViewById(R.id.webview_container);
		// Index 0 puts the WebView first in the container, so children already in the container
		// draw above it.
		webContainer.addView(webView, 0);
		// These objects are reachable by page scripts as openAPI, android_js_interface and QDApi,
		// but only while JavaScript is enabled, which happens in target mode.
		webView.addJavascriptInterface(new QidianTaskHelper.WebJsBridge(this, webView), "openAPI");
		webView.addJavascriptInterface(new ContextHolder(this), "android_js_interface");
		webView.addJavascriptInterface(new QidianTaskHelper.QDReaderBridge(this), "QDApi");
		loadingView = findViewById(R.id.loading_view);
		// Leaves fullscreen first, then steps back in history if history mode allows, else closes;
		// unlike the back key, it still goes on to history or finish after hiding the fullscreen
		// view.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// 检查是否处于视频全屏状态
				if (chromeClient.isCustomViewShowing()) {
					chromeClient.onHideCustomView();
				}
				if (!goBackInWebView()) {
					finish();
				}
			}
		});
		// The history extra is a string; "1" turns on stepping back through WebView history, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		String historyFlag = getIntent().getStringExtra("history");
		if (historyFlag != null) {
			historyMode = Integer.parseInt(historyFlag);
		}
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDefaultTextEncodingName("UTF-8");
		if (targetMode == 1) {
			settings.setJavaScriptEnabled(true);
		} else {
			settings.setJavaScriptEnabled(false);
		}
		settings.setDomStorageEnabled(true);
		settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());

		// Enable AppCache
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);

		// Kept in a field because the back button and onKeyDown query and hide its fullscreen
		// view.
		chromeClient = new FullscreenChromeClient();
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true;
				if (url != null && url.equals("about:blank")) {
					return false;
				}
				if (URLUtil.isValidUrl(url)) {
					view.loadUrl(url);
				} else {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
						finish();
					} catch (final Exception e) {
						e.printStackTrace();
						result = super.shouldOverrideUrlLoading(view, url);
					}
				}
				return result;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Finish and error both reveal the WebView, hide the loading view and post message
				// 1, which drops any pending message 0 and cancels the dialog.
				webView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The dialog appears only if the page has not finished within one second, because
				// message 1 from onPageFinished removes the delayed 0 first.
				handler.sendEmptyMessageDelayed(0, 1000);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				webView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessage(1);
				Toast.makeText(ShowGuideActivity.this, "加载失败，网络错误!", Toast.LENGTH_SHORT).show();
			}
		});
		// A download is handed to an app that can view its URL, and message 1 cancels the dialog
		// started for this navigation.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				handler.sendEmptyMessage(1);
			}
		});

		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();

		final DisplayMetrics dm = getResources().getDisplayMetrics();
		int resWidth = dm.widthPixels;
		int resHeight = dm.heightPixels;
		// With guide 2 on a screen 1080 pixels wide this yields guideUrl followed by 2_1080.html.
		String targetMocalUrl = guideUrl + selectedGuide + "_" + resWidth + ".html";

		if (!TextUtils.isEmpty(targetUrl)) {
			// 判断是否从起点读书进来，如果在session中已经查到GUID，则不需要再去访问服务器获取GUID
			int source = getIntent().getIntExtra("flag", 0); // 1为从起点传来
			// Flag 1 selects the cookie and guid route; any other value loads the target directly
			// or with the account parameter.
			if (source == 1) {
				// 要提交的地址
				final String url = targetUrl;
				// 已存在的cookie
				boolean canLoadExistingCookie = false;
				String cookie = QidianTaskHelper.getCookie(this, url);
				// 先检查一下有没有cookie，没有就请求cookie，有的话检查一下是不是刚才请求到cookie时登陆的那个账号
				if (!TextUtils.isEmpty(cookie) && cookie.contains("ynticket=")) {
					String numberQidianGuidSelf = ActivityStack.getUiPreferences(this).getString("qidian_guid_self_number",
							"");
					if (!"".equals(numberQidianGuidSelf) && numberQidianGuidSelf.equals(AccountUtils.getSelfPhoneNumber())) {
						// 是刚才请求到cookie的账号,可用这个cookie就不再重新获取了
						canLoadExistingCookie = true;
					} else {
						// 虽然有已存在的cookie，但不是账号登陆时获取到的，先不用
						// 清除session中的cookie
						QidianTaskHelper.clearSessionCookie(this);
					}
				}
				// 只要没有在session中找到GUID，就去服务器拿一个
				if (!canLoadExistingCookie) {
					// 查询当前登陆的ynid是否绑定了起点的账号
					queryTask = new AsyncTask<String, Integer, String>() {
						@Override
						protected String doInBackground(String... args) {
							// Runs off the main thread; on a non-empty guid it saves the current
							// phone number so a later visit by the same account can reuse the
							// cookie.
							String guid = QidianTaskHelper.fetchGuid(ShowGuideActivity.this);
							if (!TextUtils.isEmpty(guid)) {
								// 请求到了guid，这个guid是哪个账号获取到的就记录哪个账号的属性
								ActivityStack.getUiPreferences((Context) ShowGuideActivity.this).edit()
										.putString("qidian_guid_self_number", AccountUtils.getSelfPhoneNumber()).commit();

							}
							return guid;
						}

						// Appends the guid with ? or & depending on whether the URL already has a
						// query, e.g. a.html becomes a.html?guid=G and a.html?x=1 becomes
						// a.html?x=1&guid=G; a null result is appended as the text null.
						@Override
						protected void onPostExecute(String result) {
							// 增加guid参数到请求的目标URL
							String guid = result;
							String guidUrl;
							if (url.indexOf("?") != -1) {
								guidUrl = url + "&guid=" + guid;
							} else {
								guidUrl = url + "?guid=" + guid;
							}
							// onDestroy sets webView to null, so this skips loading after the
							// screen is gone.
							if(webView != null) {
								QidianTaskHelper.getCookie(ShowGuideActivity.this, url);
								try {
									loadGuideUrl(guidUrl);
								} catch(Exception e) {
									
								}
							}
						}
					};
					queryTask.execute();
				}

				// Only loads here when the existing cookie was accepted; otherwise loading waits
				// for onPostExecute.
				if (canLoadExistingCookie) {
					loadGuideUrl(targetUrl);
				}
			} else {
				if (appendHeader && isYouniHost(targetUrl)) {
					String url_str = appendAccountParam(targetUrl);
					String url = targetUrl;
					Map<String, String> extraHeaders = buildExtraHeaders();
					// isYouniUrl is a substring check on the signed URL, while isYouniHost above
					// checked the parsed host.
					if (isYouniUrl(url_str)) {
						String userAgent = UserAgentUtils.getUserAgent();
						webView.getSettings().setUserAgentString(userAgent);
					}
					webView.loadUrl(url_str, extraHeaders);
				} else {
					// 显示指定Url地址
					loadGuideUrl(targetUrl);
				}
			}
		} else {
			// 显示用户向导
			loadGuideUrl(targetMocalUrl);
		}
	}

	/**
	 * Builds a single header, User-Agent-YN, from the base agent, a slash and the encoded HMAC of
	 * the phone number keyed by AppInfo.getAppLabel; returns null only when
	 * UnsupportedEncodingException is thrown.
	 */
	private static Map<String, String> buildExtraHeaders() {
		final Map<String, String> hds = new HashMap<String, String>();
		try {
			String phone = AccountUtils.getSelfPhoneNumber();
			final String mac = CryptoUtils.encode(CryptoUtils.hmac(AppInfo.getAppLabel(AppContext.getInstance()),
					phone.getBytes("utf-8")));
			String base = UserAgentUtils.getBaseAgent();
			hds.put("User-Agent-YN", base + "/" + mac);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return hds;
	}

	/**
	 * Message 0 shows the dialog and message 1 cancels it; both remove queued 0 messages so a
	 * delayed show cannot fire after the page has finished, and messages arriving while the
	 * activity finishes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			if (ShowGuideActivity.this == null || ShowGuideActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 0:
				// 创建并显示ProgressDialog
				removeMessages(0);
				// Avoids stacking a second dialog when one is already showing.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = new ProgressDialog(ShowGuideActivity.this);
					progressDialog.setTitle("");
					progressDialog.setMessage(getResources().getText(R.string.user_guide_query_sever));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.show();
				}
				break;
			case 1:
				// 取消消息并隐藏ProgressDialog
				removeMessages(0);
				if (null != progressDialog) {
					progressDialog.cancel();
				}
				break;
			}
		}
	};

	/**
	 * Tracks one fullscreen custom view at a time: customView is non-null while it stands in the
	 * WebView's place in the container.
	 */
	private final class FullscreenChromeClient extends WebChromeClient {
		private View customView = null;
		private CustomViewCallback customViewCallback = null;

		@Override
		public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			super.onConsoleMessage(message, lineNumber, sourceID);
			String tag = TAG;
			String output = "javascript output: " + message;
			DebugLog.debug();
		}

		public final void onReachedMaxAppCacheSize(final long requiredStorage, final long quota,
				final WebStorage.QuotaUpdater quotaUpdater) {
			// 重新设置最大cache缓存空间
			quotaUpdater.updateQuota(2 * requiredStorage);
		}

		@Override
		public final void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The page title replaces the header only in target mode; guide pages keep the
			// layout's own title.
			if (targetMode == 1) {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public final void onShowCustomView(View view, CustomViewCallback callback) {
			// A second show while a callback is still held only notifies that earlier callback and
			// returns, leaving the new view unshown.
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
				return;
			}

			// 设置webView不可见
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);
			parent.addView(view);

			customView = view;
			customViewCallback = callback;
		}

		public boolean isCustomViewShowing() {
			return (customView != null);
		}

		@Override
		public final void onHideCustomView() {
			// Does nothing when no custom view is shown.
			if (customView == null) {
				return;
			}
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
			}
			// 切换回webView
			ViewGroup parent = (ViewGroup) customView.getParent();
			parent.removeView(customView);
			parent.addView(webView);

			customView = null;
		}
	}

	/**
	 * 判断是否是youni的含身份验证的url。
	 */
	private static boolean isYouniUrl(String url) {
		// Matches the listed domains anywhere in the URL, including path or query, unlike
		// isYouniHost.
		return url.contains("vendor.example") || url.contains("chat.example") || url.contains("short.example");
	}

	/**
	 * Case-insensitive match on the parsed host only: equal to a listed domain or a subdomain of
	 * it, so m.chat.example matches but chat.example.other does not; a URL without a host returns
	 * false.
	 */
	private static boolean isYouniHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		for (String domain : new String[] { "vendor.example", "chat.example", "short.example" }) {
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a separator only when needed: no ? gives ?, a URL ending in ? or & gets none, otherwise
	 * &, so p?a=1 becomes p?a=1&numaccount=X&v=1.0.0; on encoding failure only the separator is
	 * appended.
	 */
	private static String appendAccountParam(String url) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		if (url.indexOf("?") < 0) {
			sb.append("?");
		} else if (!url.endsWith("?") && !url.endsWith("&")) {
			sb.append("&");
		}
		String numAccount = AccountUtils.getNumAccount();
		try {
			byte[] key = AppInfo.getAppLabel(AppContext.getInstance());
			byte[] message = numAccount.getBytes("utf-8");
			byte[] result = CryptoUtils.hmac(key, message);
			String strRes = CryptoUtils.encode(result);
			sb.append("numaccount=").append(strRes);
			sb.append("&v=1.0.0");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Sets the app user agent only for URLs containing a listed domain; other URLs keep whatever
	 * agent was set before.
	 */
	final void loadGuideUrl(String url) {
		// 设置好webview的useragent
		if (isYouniUrl(url)) {
			String userAgent = UserAgentUtils.getUserAgent();
			webView.getSettings().setUserAgentString(userAgent);
		}
		webView.loadUrl(url);
	}

	/**
	 * Returns true only when history mode is 1 and the WebView has a page to go back to; both
	 * callers close the activity on false.
	 */
	protected final boolean goBackInWebView() {
		if (historyMode == 1 && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 检查是否处于视频全屏状态
			if (chromeClient.isCustomViewShowing()) {
				chromeClient.onHideCustomView();
				return true;
			}
			if (!goBackInWebView()) {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling the guid query first keeps onPostExecute from loading into the WebView that
		// is destroyed below.
		if (null != queryTask) {
			queryTask.cancel(true);
		}
		// The WebView is detached from its container before it is paused and destroyed.
		webContainer.removeAllViews();
		// 销毁WebView
		webView.clearCache(false);
		webView.onPause();
		webView.destroy();
		webView = null;
		// Dropping pending messages stops a delayed message 0 from opening a dialog after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
