package com.quararex.youni.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.quararex.stubserver.ApiServer;
import com.quararex.stubserver.ChatServer;
import com.quararex.youni.R;
import com.quararex.youni.modules.share.ShareEntryActivity;
import com.quararex.youni.modules.share.WeiboEntryActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Shares to WeChat and Weibo: the text goes to the outside app, and the outcome is told to the share's server. */
@RunWith(RobolectricTestRunner.class)
public class OutsideShareTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		api = new ApiServer(new ChatServer("im.test"));
		System.setProperty("youni.server", api.getUrl());
		// WeChat is on the phone, with a share API
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		weixin.applicationInfo = new ApplicationInfo();
		weixin.applicationInfo.packageName = "com.tencent.mm";
		weixin.applicationInfo.metaData = new Bundle();
		weixin.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x21010001);
		shadowOf(app.getPackageManager()).installPackage(weixin);
	}

	private static PackageInfo weibo() {
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		weibo.applicationInfo = new ApplicationInfo();
		weibo.applicationInfo.packageName = "com.sina.weibo";
		return weibo;
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void sharedTextReachesWeixinAndItsAnswersAreReported() throws Exception {
		Intent share = new Intent(app, ShareEntryActivity.class).putExtra("share_target", "weixin")
				.putExtra("share_type", "text").putExtra("share_text", "Coast%20walk");
		Robolectric.buildActivity(ShareEntryActivity.class, share).setup();
		Intent entry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), entry.getComponent().getClassName());
		ActivityController<WXEntryActivity> weixinEntry = Robolectric.buildActivity(WXEntryActivity.class, entry).setup();
		Intent toWeixin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeixin.getComponent().getPackageName());
		assertEquals("Coast walk", toWeixin.getStringExtra(Intent.EXTRA_TEXT));

		// WeChat answers through the entry screen: done, then (a second share) cancelled
		weixinEntry.newIntent(new Intent().putExtra("_wxapi_baseresp_errcode", 0));
		assertEquals(app.getString(R.string.weixin_errcode_success), ShadowToast.getTextOfLatestToast());
		assertTrue(weixinEntry.get().isFinishing());
		Robolectric.buildActivity(ShareEntryActivity.class, share).setup();
		Robolectric.buildActivity(WXEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
				.setup().newIntent(new Intent().putExtra("_wxapi_baseresp_errcode", -2));
		assertEquals(app.getString(R.string.weixin_errcode_cancel), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 400 && api.getShareReports().size() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(new HashSet<String>(Arrays.asList("weixin:1", "weixin:0")), new HashSet<String>(api.getShareReports()));

		// without WeChat nothing is shared
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		shadowOf(app.getPackageManager()).deletePackage("com.tencent.mm");
		assertTrue(Robolectric.buildActivity(ShareEntryActivity.class, share).setup().get().isFinishing());
		assertEquals(app.getString(R.string.weixin_not_installed), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void weiboShareGoesToTheWeiboClientWhenThereIsOneElseToTheChooser() throws Exception {
		Intent share = new Intent(app, ShareEntryActivity.class).putExtra("share_target", "weibo")
				.putExtra("share_type", "text").putExtra("share_text", "Coast%20walk");
		String text = app.getString(R.string.share_to_weibo_prefix) + " Coast walk";
		// no Weibo client: the phone's share chooser takes the text
		Robolectric.buildActivity(ShareEntryActivity.class, share).setup();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(app.getPackageManager()).installPackage(weibo());
		Robolectric.buildActivity(ShareEntryActivity.class, share).setup();
		Intent entry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(WeiboEntryActivity.class, entry).setup();
		Intent toWeibo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.sina.weibo", toWeibo.getPackage());
		assertEquals(text, toWeibo.getStringExtra(Intent.EXTRA_TEXT));
		for (int i = 0; i < 400 && api.getShareReports().isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("weibo:1"), api.getShareReports());
	}
}
