/*
 * Carries out a share described by the launching intent. It reads the target service, content
 * type, text and callback URL, checks that the service can be used, then hands text or an image to
 * ShareUtils and closes. An image comes either from an app resource written to a fixed file or
 * from a URL downloaded through PlayImageDownloader. For a download, onCreate returns without
 * finishing, and messageHandler completes the share from the fields once the download reports its
 * outcome.
 */
package com.quararex.youni.modules.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.modules.playimage.PlayImageDownloader;
import com.quararex.youni.utils.WeixinHelper;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.ShareUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ShareEntryActivity extends Activity {
	PlayImageDownloader imageDownloader;
	String shareContentType;
	String shareText;
	String callbackUrl;
	int shareChannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// messageHandler is a field set at construction, so it is already non-null when passed
		// here, before any intent checks.
		imageDownloader = PlayImageDownloader.getInstance(messageHandler);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		String serviceName = intent.getStringExtra("share_target");
		if (TextUtils.isEmpty(serviceName)) {
			finish();
			return;
		}

		shareContentType = intent.getStringExtra("share_type");
		String src = intent.getStringExtra("share_src");
		callbackUrl = intent.getStringExtra("share_callback_url");
		// The default callback URL applies only when none was given and share_src is missing or
		// equals share_reward. Otherwise callbackUrl stays null.
		if(callbackUrl == null) {
			if(src == null || src.equals("share_reward")) {
				callbackUrl = "http://reward.service.example/shake-reward/share";
			}
		}

		// channel ids: 2 = weibo, 1 = weixin
		if (serviceName.equalsIgnoreCase("weibo")) {
			shareChannel = 2;
		} else if (serviceName.equalsIgnoreCase("weixin")) {
			shareChannel = 1;
			// Weixin must be installed and its API supported. Either failure shows a toast and
			// closes without sharing. Any other service name leaves shareChannel at 0.
			WeixinHelper deviceInfo = new WeixinHelper(this);
			if (!deviceInfo.isWeixinInstalled()) {
				Toast.makeText(this, R.string.weixin_not_installed, Toast.LENGTH_SHORT).show();
				finish();
				return;
			} else if (!deviceInfo.isWeixinApiSupported()) {
				Toast.makeText(this, R.string.weixin_api_not_support, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}

		shareText = intent.getStringExtra("share_text");
		if (!TextUtils.isEmpty(shareText)) {
			try {
				// A malformed escape throws IllegalArgumentException and the raw text is kept,
				// e.g. "100%" stays undecoded.
				shareText = URLDecoder.decode(shareText, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			}
		}

		// A null share_type or any type other than text or image closes the activity without
		// sharing.
		if ("text".equalsIgnoreCase(shareContentType)) {
			ShareUtils.shareFeed(this, shareText, null, shareChannel, callbackUrl);
			finish();
		} else if ("image".equalsIgnoreCase(shareContentType)) {
			String imageUrl = intent.getStringExtra("share_url");
			if (!TextUtils.isEmpty(imageUrl)) {
				try {
					imageUrl = URLDecoder.decode(imageUrl, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			int resid = intent.getIntExtra(
					"share_image_resource_id", -1);
			// A positive resource id wins over share_url. The default of -1 means no resource was
			// given.
			if (resid > 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						resid);
				// Every resource share writes to the same share.jpg, replacing the last one.
				String imagePath = AttachmentPaths.shareImageDir + File.separator
						+ "share.jpg";
				new File(AttachmentPaths.shareImageDir).mkdirs();
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(imagePath);
					// If the file could not be opened, nothing is shared and the activity
					// closes.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					finish();
					return;
				} finally {
					if (fout != null) {
						try {
							fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				ShareUtils.shareFile(this, imagePath, shareText, null, shareChannel, callbackUrl);
			} else if(!TextUtils.isEmpty(imageUrl)) {
				// download the image first; sharing continues in messageHandler
				String fileName = "share_" + System.currentTimeMillis() + ".jpg";
				// Each download gets its own name from the current millisecond time, unlike the
				// fixed share.jpg above.
				String localPath = AttachmentPaths.shareImageDir
						+ File.separator + fileName;
				imageDownloader.downloadImage(
						localPath, imageUrl, messageHandler, 0);
				return;
			}

			// Reached after a resource share, or when neither a resource id nor an image URL was
			// given.
			finish();
		} else {
			finish();
		}
	}

	/**
	 * Created with no Looper argument, so it runs messages on the thread that built the activity.
	 * Only what 0 is handled.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 0x00:

				Bundle data = msg.getData();
				if (data != null) {
					int progress = data.getInt("progress");
					String fileName = data.getString("filename");
					String filePath = AttachmentPaths.shareImageDir + File.separator
							+ fileName;

					// 200: download finished, 300: download failed
					if (progress == 200) {
						// The image is shared only if the file is found in the share directory.
						// The activity closes either way.
						if (FileUtils2.isDownloaded(fileName,
								AttachmentPaths.shareImageDir)) {
							ShareUtils.shareFile(ShareEntryActivity.this, filePath, shareText, null, shareChannel, callbackUrl);
						}

						ShareEntryActivity.this.finish();
					} else if (progress == 300) {
						// On failure the file is removed and, if there is text, a text-only share
						// is sent instead.
						FileUtils2.removeFile(fileName, AttachmentPaths.shareImageDir);

						if(!TextUtils.isEmpty(shareText)) {
							ShareUtils.shareFeed(ShareEntryActivity.this, shareText, null, shareChannel, callbackUrl);
						}

						ShareEntryActivity.this.finish();
					}
				}

				break;
			}
		}

	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after early finishes in onCreate too, since the downloader is obtained before any
		// check.
		if(imageDownloader != null) {
			imageDownloader.clear();
		}
	}
}
