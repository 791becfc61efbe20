package com.quararex.aamobile.rotation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.aamobile.EventReporter;
import com.quararex.aamobile.activity.AAWebViewActivity;
import com.quararex.aamobile.bean.AdInfo;
import com.quararex.aamobile.core.download.DownloadTaskManager;
import com.quararex.aamobile.view.AABannerView;

import java.io.InputStream;
import java.net.URL;

/**
 * Puts the banner's next ad in view, then waits for the next turn; with no ad it tries again
 * soon. A tap downloads the ad's app, or opens its page in AAWebViewActivity.
 */
public final class AdRotatorImpl implements AdRotator {
	private final AABannerView banner;
	private AdInfo current;

	public AdRotatorImpl(AABannerView banner) {
		this.banner = banner;
	}

	@Override
	public final void start() {
		Activity activity = banner.activityRef.get();
		AdInfo ad = banner.adLoader == null ? null : banner.adLoader.next();
		if (activity == null || ad == null) {
			banner.scheduleRefresh();
			return;
		}
		current = ad;
		RelativeLayout layout = new RelativeLayout(activity);
		final ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(image, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		TextView title = new TextView(activity);
		title.setText(ad.title);
		title.setGravity(Gravity.CENTER);
		layout.addView(title, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		banner.pushSubView(layout, ad.adType);
		loadImage(image, ad.imageUrl);
		EventReporter.getInstance().report(activity, "ad_show", ad.adId, ad.appId, ad.adType,
				ad.appName, ad.channel, "");
		banner.scheduleRotation();
	}

	private void loadImage(final ImageView image, final String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		banner.scheduler.execute(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					banner.handler.post(new Runnable() {
						@Override
						public void run() {
							image.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
				} finally {
					try {
						if (in != null) in.close();
					} catch (Exception e) {
					}
				}
			}
		});
	}

	@Override
	public final void stop() {
		current = null;
	}

	@Override
	public final void handleClick() {
		AdInfo ad = current;
		Activity activity = banner.activityRef.get();
		if (ad == null || activity == null) {
			return;
		}
		EventReporter.getInstance().report(activity, "ad_click", ad.adId, ad.appId, ad.adType,
				ad.appName, ad.channel, "");
		if (ad.downloadUrl != null) {
			DownloadTaskManager.getInstance().startDownload(ad);
		} else if (ad.clickUrl != null) {
			Intent intent = new Intent(activity, AAWebViewActivity.class);
			intent.putExtra("com.quararex.aamobile.intent.extra.EXTRA_URL", ad.clickUrl);
			intent.putExtra("com.quararex.aamobile.intent.extra.EXTRA_TITLE", ad.title);
			intent.putExtra("com.quararex.aamobile.intent.extra.EXTRA_ADID", ad.adId);
			intent.putExtra("com.quararex.aamobile.intent.extra.EXTRA_CHANNELID", ad.channel);
			activity.startActivity(intent);
		}
	}
}
