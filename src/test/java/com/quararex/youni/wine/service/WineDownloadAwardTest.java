package com.quararex.youni.wine.service;

import static com.quararex.youni.wine.WineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.WineServer;
import com.quararex.stubserver.PayServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.wine.WineTestSupport;
import com.quararex.youni.wine.modules.timeline.DownloadAwardDialog;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;

import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The download award: a friend's post pays its reader for installing the app it names. */
@RunWith(RobolectricTestRunner.class)
public class WineDownloadAwardTest {
	private static final String PKG = "com.example.cellar";
	private static final byte[] SIGNATURE = { 0x30, 0x01, 0x02, 0x03 };
	private WineServer server;
	private PayServer pay;
	private Application app;
	private ServiceController<AppMonitorAndReceivRewardService> service;

	@Before
	public void setUp() throws Exception {
		server = WineTestSupport.start();
		// one host for the app, as with a wallet: its gateway hands the wine and billing calls it doesn't serve on
		pay = new PayServer();
		pay.passOthersTo(server.url(""));
		System.setProperty("youni.server", pay.getUrl().replace("/qpgw-web", ""));
		app = RuntimeEnvironment.getApplication();
		// the key the account server hands out at sign-in, shared by the wine hosts
		String des = String.format("%016x", new java.security.SecureRandom().nextLong());
		server.useKey(des);
		SecurityStorage.putPref(app, "server_des", des);
		server.putUser("1001", "Wine fan", "13900000001");
		server.putUser("1002", "Cellar Jo", "13900000002");
		server.follow("1001", "1002");
		AppContext.putPreference("downloadReward", "");
		// timelines of earlier tests (their posts numbered alike) stay registered with the one local broadcaster
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		WineTestSupport.stop(server);
		pay.stop();
	}

	private static String digest(String algorithm) throws Exception {
		StringBuilder out = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(SIGNATURE)) {
			out.append(out.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
		}
		return out.toString();
	}

	/** Opens the award of Cellar Jo's post from its share button, as a reader of the friends' section. */
	private Dialog openAward() throws Exception {
		return openAward(1);
	}

	/** The same, with the award a download earns. */
	private Dialog openAward(Object perPrice) throws Exception {
		JSONObject appInfo = new JSONObject().put("name", "Cellar").put("android_url", server.url("/media/cellar.apk"))
				.put("pkgName", PKG).put("md5Digest", digest("MD5")).put("sha1Digest", digest("SHA1"))
				.put("app_id", "a1").put("valid_time", "3600");
		send(server, "/feed/postText", new JSONObject().put("sdid", "1002").put("content", "Try our cellar app")
				.put("downloadReward", new JSONObject().put("app", appInfo).put("totalPrice", 10).put("restPrice", 8).put("perPrice", perPrice)));
		ListView list = openFriendsSection();
		itemShowing(list, "Try our cellar app").findViewById(R.id.btn_retweet).performClick();
		settle();
		WineMainActivity main = (WineMainActivity) list.getContext();
		return ((DownloadAwardDialog) main.getSupportFragmentManager().findFragmentByTag(DownloadAwardDialog.class.getName())).getDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Applies for the award, and hands the task to the monitor service as the system would. */
	private void applyAndInstall(byte[] signature) throws Exception {
		Dialog award = openAward();
		assertEquals("¥ 10.0", text(award, R.id.dialog_total_tv));
		assertEquals("¥ 8.0", text(award, R.id.dialog_remaining_tv));
		award.findViewById(R.id.dialog_action_download_btn).performClick();
		Intent task = null;
		for (int i = 0; i < 50 && task == null; i++) {
			settle();
			task = shadowOf(app).getNextStartedService();
		}
		assertEquals("command_new_task", task.getStringExtra("command"));
		service = Robolectric.buildService(AppMonitorAndReceivRewardService.class, task).create().startCommand(0, 1);
		settle();
		// the download manager takes no folder of the app's own on this Android: the browser fetches the app
		Intent fetch = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fetch.getAction());
		assertEquals(server.url("/media/cellar.apk"), fetch.getDataString());

		PackageInfo cellar = new PackageInfo();
		cellar.packageName = PKG;
		cellar.signatures = new Signature[] { new Signature(signature) };
		shadowOf(app.getPackageManager()).installPackage(cellar);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		settle();
		Intent installed = shadowOf(app).getNextStartedService();
		assertEquals("command_pkg_installed", installed.getStringExtra("command"));
		service.withIntent(installed).startCommand(0, 2);
		for (int i = 0; i < 10 && !asked("/feed/rec_money_dld_reward") && ShadowToast.getLatestToast() == null; i++) {
			settle();
		}
		settle();
	}

	private boolean asked(String path) {
		for (WineServer.Request r : server.requests()) {
			if (r.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void awardIsGrantedThenPaidOnceTheAppIsInstalled() throws Exception {
		applyAndInstall(SIGNATURE);
		JSONObject apply = new JSONObject();
		for (String part : lastTo(server, "/bill/applyReward.json").text().split("&")) {
			String[] kv = part.split("=");
			apply.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		assertEquals("1002", apply.getString("sdid"));
		assertEquals("13900000001", apply.getString("toPhone"));
		assertEquals("2", apply.getString("applyType"));
		assertEquals("r1", new JSONObject(lastTo(server, "/feed/rec_money_dld_reward").text()).getString("resourceId"));
		// the task is done: nothing is left to watch
		assertEquals("", AppContext.getPreference("downloadReward", "x"));

		// the post's award, once the reopened timeline is pulled down to refresh, shows the reward obtained
		// and the rest that the grant lowered
		ListView list = openFriendsSection();
		WineMainActivity main = (WineMainActivity) list.getContext();
		pullDown(list);
		// its text says what a download earns, and how much the award holds, set apart from the post's words
		String promo = app.getString(R.string.download_with_money, "1.0", "10.0");
		assertTrue(promo, promo.contains("1.0") && promo.contains("10.0") && promo.matches("(?s).*[^\\p{L}\\p{N}]")
				&& contains(itemShowing(list, "Try our cellar app"), promo + "Try our cellar app"));
		itemShowing(list, "Try our cellar app").findViewById(R.id.btn_retweet).performClick();
		settle();
		com.quararex.youni.utils.ViewTexts.find(main.getWindow().getDecorView(), "查看试用有赏").performClick();
		settle();
		Dialog award = ((DownloadAwardDialog) main.getSupportFragmentManager().findFragmentByTag(DownloadAwardDialog.class.getName())).getDialog();
		assertEquals("¥ 7.0", text(award, R.id.dialog_remaining_tv));
		assertEquals(View.VISIBLE, award.findViewById(R.id.dialog_action_lable_1_btn).getVisibility());
		assertEquals(app.getString(R.string.success_to_award) + "1.0" + app.getString(R.string.share_money_yuan),
				text(award, R.id.dialog_action_lable_1_btn));
	}

	/** An award of 0.29 a download is applied for at 0.29, and granted. */
	@Test
	public void awardOfCentsIsAppliedForAtItsPrice() throws Exception {
		Dialog award = openAward(0.29);
		award.findViewById(R.id.dialog_action_download_btn).performClick();
		Intent task = null;
		for (int i = 0; i < 50 && task == null; i++) {
			settle();
			task = shadowOf(app).getNextStartedService();
		}
		JSONObject apply = new JSONObject();
		for (String part : lastTo(server, "/bill/applyReward.json").text().split("&")) {
			String[] kv = part.split("=");
			apply.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		assertEquals("0.29", apply.getString("price"));
		assertEquals("command_new_task", task == null ? null : task.getStringExtra("command"));
	}

	@Test
	public void appSignedByOthersEarnsNothing() throws Exception {
		applyAndInstall(new byte[] { 0x30, 0x09 });
		assertEquals("安装包检测错误", ShadowToast.getTextOfLatestToast());
		assertFalse(asked("/feed/rec_money_dld_reward"));
		assertTrue(AppContext.getPreference("downloadReward", "").contains(PKG));
	}
}
