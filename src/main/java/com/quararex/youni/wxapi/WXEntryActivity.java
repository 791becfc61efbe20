package com.quararex.youni.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.modules.share.ShareReporter;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.WeixinHelper;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;
import com.tencent.mm.sdk.openapi.b_2;
import com.tencent.mm.sdk.openapi.d;
import com.tencent.mm.sdk.openapi.e;
import com.tencent.mm.sdk.openapi.i;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements View.OnTouchListener, e {

	/** 微信通信类 */
	private d wxApi;
	WeixinHelper deviceInfo;

	/** 分享内容 */
	private static WineResource sharedFeed;
	/** 服务器成功返回回调的URL */
	private static String callbackUrl;
	/** 分享目标 */
	private static int shareTarget;

	/**
	 * The activity that started the share; it is given the result and finished when the callback
	 * arrives.
	 */
	private static Activity pendingActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		deviceInfo = new WeixinHelper(this);

		// 获取微信API实例
		wxApi = i.a(this,
				"YOUR_WEIXIN_APP_ID", false);

		// 取出Intent内容，过滤
		Intent intent = getIntent();
		// Only this action starts a share; any other intent is just passed to the SDK below as a
		// possible callback.
		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals("com.quararex.youni.share_to_weixin")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int type = bundle.getInt("share_to_weixin_type", -1);
				String text = bundle.getString("share_to_weixin_text");
				shareTarget = bundle.getInt("share_target", -1);
				if (bundle.containsKey("share_to_weixin_feed")) {
					sharedFeed = (WineResource) bundle
							.getSerializable("share_to_weixin_feed");
				} else {
					sharedFeed = null;
				}
				callbackUrl = bundle.getString("share_callback_url");
				switch (type) {
				case 0:
					if (!TextUtils.isEmpty(text)) {
						// 有分享对象时分享其页面，否则当做普通消息分享
						if (sharedFeed != null) {
							// Titles and text are cut to 50 characters, so a 120-character text
							// keeps its first 50.
							if (text != null && text.length() > 50) {
								text = text.substring(0, 50);
							}
							String sharePageUrl = MediaFileUtils
									.buildShareUrl(this, sharedFeed);
							deviceInfo.shareFeedPage(sharePageUrl, text, "", ""); // 瓶子消息的描述为空
						} else {
							deviceInfo.shareText(text);
						}
					}
					break;
				case 1:
					String imagePath = bundle
							.getString("share_to_weixin_file_path");
					if (!TextUtils.isEmpty(imagePath)) {
						if (sharedFeed != null) {
							// 有分享对象时分享其页面，否则当做普通消息分享
							if (text != null && text.length() > 50) {
								text = text.substring(0, 50);
							}
							if (TextUtils.isEmpty(text)) {
								text = getString(R.string.wine_msg_title);
							}
							String sharePageUrl = MediaFileUtils
									.buildShareUrl(this, sharedFeed);
							deviceInfo.shareFeedPage(sharePageUrl, text, "", imagePath); // 瓶子消息的描述为空
						} else {
							deviceInfo.shareImage(imagePath);
						}
					}
					break;
				case 2:
					String url = bundle.getString("share_to_weixin_url");
					String thumbnailPath = bundle
							.getString("share_to_weixin_thumbnail_path");
					String title = bundle
							.getString("share_to_weixin_title");
					String description = bundle
							.getString("share_to_weixin_description");
					if (!TextUtils.isEmpty(url)) {
						if (title != null && title.length() > 50) {
							title = title.substring(0, 50);
						}
						deviceInfo.shareWebPage(url, title,
								description, thumbnailPath);
					}
					break;
				default:
					break;
				}
				// Marks this instance as waiting, which lets a touch on it close it in onTouch.
				pendingActivity = this;
			}
		}
		// Called on every create so a callback delivered as a launch intent is handled too.
		wxApi.a(getIntent(), this);
		getWindow().getDecorView().setOnTouchListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest callback intent.
		setIntent(intent);
		wxApi.a(intent, this);
	}

	@Override
	protected void onDestroy() {
		if (pendingActivity == this) {
			pendingActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public final void a(b_2 resp) {
		// Canceled is set first so any code other than 0 leaves the starter with that result.
		if (pendingActivity != null)
			pendingActivity.setResult(RESULT_CANCELED);
		int result = 0;
		boolean shareSuccess = false;
		switch (resp.a) {
		case -4:
			result = R.string.weixin_errcode_deny;
			break;
		case -2:
			result = R.string.weixin_errcode_cancel;
			break;
		case 0:
			result = R.string.weixin_errcode_success;
			// report
			shareSuccess = true;
			reportShare(this, sharedFeed, "WeiXin");
			if (pendingActivity != null)
				pendingActivity.setResult(RESULT_OK);
			break;
		default:
			result = R.string.weixin_errcode_unknown;
			break;
		}

		// 分享回调成功通知服务器
		if (!TextUtils.isEmpty(callbackUrl)) {
			ShareReporter.reportShare(this, callbackUrl, "weixin",
					shareSuccess ? 1 : 0);
		}

		// Static share state is cleared after each callback so a later share cannot report an old
		// feed or URL.
		callbackUrl = null;
		sharedFeed = null;

		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();

		finish();
		if (pendingActivity != null) {
			pendingActivity.finish();
			pendingActivity = null;
		}
	}

	/**
	 * 统计分享次数
	 * 
	 * @param feed
	 * @param label
	 *            分享目标
	 */
	public static void reportShare(final Context context, WineResource feed,
			final String label) {
		// Without a feed nothing is counted.
		if (feed == null)
			return;
		String phone = AccountUtils.getSelfPhoneNumber();
		final String numAccount = AccountUtils.getNumAccount();
		String createrSdid = feed.createrSdid;
		String forwarderSdid = feed.forwarderSdid;
		final String resourceId = feed.resourceId;
		// 发送统计事件
		JSONObject json = new JSONObject();
		try {
			json.put("phone", phone);
			json.put("numAccount", numAccount);
			json.put("resourceId", resourceId);
			json.put("createrSdid", createrSdid);
			json.put("forwarderSdid", forwarderSdid);
			json.put("label", label);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		EventLogger.logEvent(context, "youni_share", "", json
				.toString());
		EventLogger.flush();
		
		final int shareType;
		// Labels map case-insensitively: weixin to 1, weibo to 2, anything else or null to -1.
		if (label != null) {
			if (label.equalsIgnoreCase("weixin")) {
				shareType = 1;
			} else if (label.equalsIgnoreCase("weibo")) {
				shareType = 2;
			} else {
				shareType = -1;
			}
		} else {
			shareType = -1;
		}
		// The location report runs only when the context is an Activity; other contexts skip it.
		if(context instanceof Activity){
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					ShareReporter.reportShareWithLocation(context, numAccount, resourceId,
							shareType);
				}
			});
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch closes only the instance that started the share.
		if (pendingActivity != null && pendingActivity == this) {
			finish();
			pendingActivity = null;
		}
		return true;
	}

}
