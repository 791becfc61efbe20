/*
 * Shows an ad landing page in a WebView between a caption bar (back button, title, spinner) and a
 * toolbar (back, forward, and refresh/stop sharing one slot). onCreate reads the intent extras and
 * builds the whole view tree in code. It then appends a signed device identifier to the URL and
 * loads it. ViewClient keeps the toolbar in step with page loads and reports the first success or
 * failure through EventReporter, with the shared bReport flag making sure only one is sent.
 * Refresh clears that flag so a reload reports again. Downloads with the APK mime type are passed
 * to the system through an ACTION_VIEW intent.
 */
package com.quararex.aamobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.aamobile.EventReporter;
import com.quararex.aamobile.core.crypto.Signer;
import com.quararex.aamobile.device.info.DeviceInfo;
import com.quararex.aamobile.util.LogUtil;
import com.quararex.aamobile.util.ResourceUtil;

public class AAWebViewActivity extends Activity implements View.OnClickListener {
	private Button leftButton;
	private Button rightButton;
	private Button refreshButton;
	private Button backButton;
	private Button stopButton;
	private ProgressBar progressBar;
	private WebView webView;
	private LinearLayout rootLayout;
	/**
	 * Becomes true once either the success or the failure event has been reported, which blocks
	 * later reports. It is cleared only by the refresh button.
	 */
	private boolean bReport = false;
	public String channelId;
	private String title;
	private String slotId;
	private String adId;
	private String appendix;
	private String extend;

	/**
	 * Starts as a dp value. onCreate overwrites it with ResourceUtil.dp of itself, so from then on
	 * it holds the converted size that every button in both bars uses.
	 */
	private int dwButtonSize = 47;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle bd = getIntent().getExtras();
		// Without extras there is no URL and no ids, so the activity finishes before building any
		// views.
		if (bd == null) {
			LogUtil.error("AAWebViewActivity:bd can't be null");
			finish();
			return;
		}

		title = bd.getString("com.quararex.aamobile.intent.extra.EXTRA_TITLE");
		slotId = bd.getString("com.quararex.aamobile.intent.extra.EXTRA_SLOTID");
		adId = bd.getString("com.quararex.aamobile.intent.extra.EXTRA_ADID");
		appendix = bd.getString("com.quararex.aamobile.intent.extra.EXTRA_APPENDIX");
		extend = bd.getString("com.quararex.aamobile.intent.extra.EXTRA_EXTEND");
		channelId = bd.getString("com.quararex.aamobile.intent.extra.EXTRA_CHANNELID");

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		LinearLayout.LayoutParams lpCaptionBar = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ResourceUtil.dp(47,
				ResourceUtil.density));
		LinearLayout captionBar = new LinearLayout(this);
		captionBar.setPadding(ResourceUtil.dp(20, ResourceUtil.density), 0, ResourceUtil.dp(20, ResourceUtil.density), 0);
		captionBar.setOrientation(LinearLayout.HORIZONTAL);
		captionBar.setGravity(Gravity.CENTER_VERTICAL);
		captionBar.setBackgroundDrawable(ResourceUtil.loadDrawable(this, "ad_snyu_icon_bg.png"));
		dwButtonSize = ResourceUtil.dp(dwButtonSize, ResourceUtil.density);
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(dwButtonSize, dwButtonSize);
		backButton = new Button(this);
		backButton.setBackgroundDrawable(makeStateDrawable("ad_snyu_icon_back_pressed.png", "ad_snyu_icon_back_default.png",
				"ad_snyu_icon_back_default.png"));
		// These ids are matched in onClick. Changing one here means changing the matching case
		// there.
		backButton.setId(100004);
		backButton.setOnClickListener(this);
		captionBar.addView(backButton, lpButton);
		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTitle.weight = 1;
		lpTitle.setMargins(0, 0, ResourceUtil.dp(20, ResourceUtil.density), 0);
		TextView tvTitle = new TextView(this);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setText(title);
		tvTitle.setTextColor(0xFFFFFFFF);
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		tvTitle.setMaxLines(1);
		tvTitle.setTextSize(16);
		captionBar.addView(tvTitle, lpTitle);
		LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmallTitle);
		captionBar.addView(progressBar, lpProgress);
		rootLayout.addView(captionBar, lpCaptionBar);

		webView = new WebView(this);
		LinearLayout.LayoutParams lpWebView = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Weight 1 lets the WebView fill all the height left between the two 47dp bars.
		lpWebView.weight = 1;
		rootLayout.addView(webView, lpWebView);

		LinearLayout toolBar = new LinearLayout(this);
		toolBar.setOrientation(LinearLayout.HORIZONTAL);
		toolBar.setGravity(Gravity.CENTER_VERTICAL);

		toolBar.setPadding(ResourceUtil.dp(20, ResourceUtil.density), 0, ResourceUtil.dp(20, ResourceUtil.density), 0);
		toolBar.setBackgroundDrawable(ResourceUtil.loadDrawable(this, "ad_snyu_icon_bg.png"));
		LinearLayout.LayoutParams lpToolButton = new LinearLayout.LayoutParams(dwButtonSize, dwButtonSize);
		LinearLayout.LayoutParams lpGap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpGap.weight = 1;
		leftButton = new Button(this);
		leftButton.setBackgroundDrawable(makeStateDrawable("ad_snyu_icon_left_pressed.png", "ad_snyu_icon_left_default.png",
				"ad_snyu_icon_left_disabled.png"));
		leftButton.setId(100000);
		leftButton.setOnClickListener(this);
		toolBar.addView(leftButton, lpToolButton);
		// Empty TextViews with weight 1 act as spacers that spread the back, forward and
		// refresh/stop buttons across the toolbar.
		toolBar.addView(new TextView(this), lpGap);

		rightButton = new Button(this);
		rightButton.setBackgroundDrawable(makeStateDrawable("ad_snyu_icon_right_pressed.png", "ad_snyu_icon_right_default.png",
				"ad_snyu_icon_right_disabled.png"));
		rightButton.setId(100001);
		rightButton.setOnClickListener(this);
		toolBar.addView(rightButton, lpToolButton);
		toolBar.addView(new TextView(this), lpGap);

		refreshButton = new Button(this);
		refreshButton.setBackgroundDrawable(makeStateDrawable("ad_snyu_icon_refresh_pressed.png", "ad_snyu_icon_refresh_default.png",
				"ad_snyu_icon_refresh_default.png"));
		refreshButton.setId(100002);
		refreshButton.setOnClickListener(this);
		toolBar.addView(refreshButton, lpToolButton);

		stopButton = new Button(this);
		stopButton.setBackgroundDrawable(makeStateDrawable("ad_snyu_icon_stop_pressed.png", "ad_snyu_icon_stop_default.png",
				"ad_snyu_icon_stop_default.png"));
		stopButton.setId(100005);
		stopButton.setOnClickListener(this);
		toolBar.addView(stopButton, lpToolButton);

		// The toolbar reuses the caption bar's layout params, so both bars get the same height.
		rootLayout.addView(toolBar, lpCaptionBar);

		// Stop is shown first because a load starts right away. onPageStarted and onPageFinished
		// swap the two buttons afterwards.
		refreshButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
		setContentView(rootLayout);

		final String strUrl = bd.getString("com.quararex.aamobile.intent.extra.EXTRA_URL");

		// When the URL is null, finish() is requested but the rest of onCreate still runs and
		// installs the settings and listeners on the empty WebView.
		if (strUrl == null) {
			LogUtil.error("AAWebViewActivity:url can't be null");
			finish();
		} else {
			// the device identifiers are signed and appended as the "did" parameter
			Signer signer = new Signer();
			// The signed text is deviceId + "," + sessionId, for example "abc,42".
			String strDid = signer.sign("Ek62x!,74;\\L", (new StringBuilder(String.valueOf(DeviceInfo.get(this).deviceId))).append(",")
					.append(DeviceInfo.get(this).sessionId).toString());
			// The parameter is joined with "&", so the incoming URL is expected to already carry a
			// query string.
			webView.loadUrl((new StringBuilder(String.valueOf(strUrl))).append("&did=").append(strDid).toString());
		}

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		setTitle("");

		final Activity activity = this;
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				LogUtil.info(("url:" + url + "\n" + "userAgent:" + userAgent + "\n" + "contentDisposition:" + contentDisposition + "\n" + "mimetype:"
						+ mimetype + "\n" + "contentLength:" + contentLength));

				// Only the APK mime type, compared ignoring case, starts an activity. Any other
				// download is just logged.
				if ("application/vnd.android.package-archive".equalsIgnoreCase(mimetype)) {
					Uri packageUri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
					activity.startActivity(intent);
				}
			}
		});

		webView.setWebViewClient(new ViewClient());
		webView.setWebChromeClient(new ChromeClient());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case 100004:
			finish();
			break;

		case 100000:
			webView.goBack();
			break;

		case 100001:
			webView.goForward();
			break;

		case 100002:
			// Clearing the flag lets the reload's finish or error be reported again.
			bReport = false;
			webView.reload();
			break;

		case 100005:
			webView.stopLoading();
			break;
		}
	}

	final class ChromeClient extends WebChromeClient {
		ChromeClient() {
		}
	}

	final class ViewClient extends WebViewClient {
		/**
		 * Keeps a reference to the enclosing activity so the callbacks can reach its buttons and
		 * progress bar.
		 */
		private AAWebViewActivity activity = AAWebViewActivity.this;

		ViewClient() {
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same WebView, and returning true keeps the system from
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtil.info(("onReceivedError description = " + description));

			// Only the first event after launch or refresh is reported. If an error comes before
			// onPageFinished, only the failure is sent, because the flag then blocks the success.
			if (!bReport) {
				EventReporter.getInstance().report(activity, "ad_open_ad_failed", slotId, adId, channelId, appendix, extend, description);
				bReport = true;
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtil.info(("onPageStarted url = " + url));

			// Back and forward are enabled according to the WebView history at the time each page
			// starts and finishes loading.
			activity.leftButton.setEnabled(activity.webView.canGoBack());
			activity.rightButton.setEnabled(activity.webView.canGoForward());

			activity.refreshButton.setEnabled(false);
			activity.progressBar.setVisibility(View.VISIBLE);

			activity.refreshButton.setVisibility(View.GONE);
			activity.stopButton.setVisibility(View.VISIBLE);

		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			LogUtil.info(("onPageFinished url = " + url));

			activity.leftButton.setEnabled(activity.webView.canGoBack());
			activity.rightButton.setEnabled(activity.webView.canGoForward());

			activity.refreshButton.setEnabled(true);
			activity.progressBar.setVisibility(View.INVISIBLE);

			activity.stopButton.setVisibility(View.GONE);
			activity.refreshButton.setVisibility(View.VISIBLE);
			
			LogUtil.debug("progress:" + view.getProgress());
			if (!bReport) {
				// Success is reported with an empty description, whereas failure passes the error
				// description.
				EventReporter.getInstance().report(activity, "ad_open_ad_success", slotId, adId,
						activity.channelId, appendix, extend, "");
				bReport = true;
			}

		}

	}

	/**
	 * The parameter names do not match how they are used. The first image serves the focused and
	 * pressed states, the third serves disabled, and the second is the default for every other
	 * state. StateListDrawable picks the first state set that matches, so the empty catch-all set
	 * must stay last. If loading an image throws, the states already added are kept and the
	 * partial drawable is returned.
	 */
	private StateListDrawable makeStateDrawable(String otherStateImageName, String pressedImageName, String enableImageName) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		try {
			stateListDrawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled },
					ResourceUtil.loadDrawable(this, otherStateImageName));
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
					ResourceUtil.loadDrawable(this, otherStateImageName));
			stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, ResourceUtil.loadDrawable(this, enableImageName));
			stateListDrawable.addState(new int[] {}, ResourceUtil.loadDrawable(this, pressedImageName));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stateListDrawable;
	}
}
