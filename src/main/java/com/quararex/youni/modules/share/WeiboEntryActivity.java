package com.quararex.youni.modules.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wxapi.WXEntryActivity;

import java.io.File;

/**
 * Shares to Weibo through the Weibo client (ShareUtils sends targets 2 and 4 here when the client
 * is on the device): the "com.quararex.youni.share_to_weixin" intent's text and file go to the
 * client; the starter gets RESULT_OK once the client has them, else RESULT_CANCELED.
 */
public class WeiboEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean shared = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String filePath = bundle.getString("share_to_weixin_file_path");
			Intent send = new Intent(Intent.ACTION_SEND).setPackage("com.sina.weibo");
			send.putExtra(Intent.EXTRA_TEXT, bundle.getString("share_to_weixin_text"));
			if (bundle.getInt("share_to_weixin_type", -1) == 1 && !TextUtils.isEmpty(filePath)) {
				send.setType("image/*");
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
			} else {
				send.setType("text/plain");
			}
			try {
				startActivity(send);
				shared = true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			if (shared) {
				WXEntryActivity.reportShare(this, (WineResource) bundle.getSerializable("share_to_weixin_feed"), "weibo");
			}
			String callbackUrl = bundle.getString("share_callback_url");
			if (!TextUtils.isEmpty(callbackUrl)) {
				ShareReporter.reportShare(this, callbackUrl, "weibo", shared ? 1 : 0);
			}
		}
		setResult(shared ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
