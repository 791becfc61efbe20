package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.RadioGroup;

import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.qp.modules.home.QpNopwdSettingFragment;
import com.quararex.qp.modules.pwd.QpFindPwdActivity;
import com.quararex.qp.modules.sendmoney.QpTradeListActivity;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.stubserver.p7.PayServer;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.utils.AccountUtils;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The wallet tab of the main screen and the screens its buttons open. */
@RunWith(RobolectricTestRunner.class)
public class WalletTabTest {
	static final String MOBILE = "13800138000";
	PayServer server;
	YouniActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new PayServer();
		server.addUser(MOBILE, "");
		System.setProperty("youni.server", server.getUrl().replace("/qpgw-web", ""));
		// Signed in: the app keeps the number under a key its native library holds, so the cache is set.
		Field f = AccountUtils.class.getDeclaredField("selfPhoneNumber");
		f.setAccessible(true);
		f.set(null, MOBILE);
		RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		activity = Robolectric.buildActivity(YouniActivity.class).setup().get();
		((RadioGroup) activity.findViewById(R.id.main_tab)).check(R.id.tab_pay);
		ShadowLooper.idleMainLooper();
		// The main screen asks to sign in again (the sign-in key is out of reach); not the wallet's.
		while (shadowOf(activity).getNextStartedActivity() != null);
	}

	@After
	public void tearDown() throws Exception {
		Field f = AccountUtils.class.getDeclaredField("selfPhoneNumber");
		f.setAccessible(true);
		f.set(null, null);
		server.stop();
		System.clearProperty("youni.server");
	}

	/** Clicks a button of the wallet tab, waits for the screen it starts and starts it. */
	private Activity open(int id) throws Exception {
		return open(activity, home().findViewById(id));
	}

	/** Clicks a view of a screen, waits for the screen it starts and starts it. */
	static Activity open(Activity from, View view) throws Exception {
		Intent next = click(from, view);
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	private View home() {
		return activity.getSupportFragmentManager().findFragmentByTag(QpHomeFragment.class.getName()).getView();
	}

	private Intent click(int id) throws InterruptedException {
		return click(activity, home().findViewById(id));
	}

	static Intent click(Activity from, View view) throws InterruptedException {
		view.performClick();
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Settings: the trade list. */
	@Test
	public void tradeListOpens() throws Exception {
		Activity settings = open(R.id.btn_setting_qp);
		Activity list = open(settings, settings.findViewById(R.id.tradelist_item));
		assertTrue(list instanceof QpTradeListActivity);
	}

	/** Settings: finding the payment password. */
	@Test
	public void findPasswordOpens() throws Exception {
		Activity settings = open(R.id.btn_setting_qp);
		Activity find = open(settings, settings.findViewById(R.id.findpwd_item));
		assertTrue(find instanceof QpFindPwdActivity);
	}

	/** Settings: paying without the password, over the settings list. */
	@Test
	public void noPasswordSettingShows() throws Exception {
		FragmentActivity settings = (FragmentActivity) open(R.id.btn_setting_qp);
		settings.findViewById(R.id.nopwd_pay_item).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.content) instanceof QpNopwdSettingFragment);
	}

	/** Settings: changing the payment password first asks for the old one. */
	@Test
	public void updatePasswordAsksOldOne() throws Exception {
		FragmentActivity settings = (FragmentActivity) open(R.id.btn_setting_qp);
		settings.findViewById(R.id.updatepwd_item).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PasswordFragment);
		assertEquals("请输入当前账户的钱包密码", ((TextView) settings.findViewById(R.id.pwd_action_hints_line1)).getText().toString());
	}

	/** Sending money first picks the receivers from the contacts, then names them in the title. */
	@Test
	public void sendMoneyPicksReceivers() throws Exception {
		Activity send = open(R.id.btn_sendmoney_layout);
		Intent pick = shadowOf(send).getNextStartedActivity();
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("from_qp", false));
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13900139000" }));
		ShadowLooper.idleMainLooper();
		assertEquals("给13900139000发钱", ((TextView) send.findViewById(R.id.title)).getText().toString());
	}

	/** Face-to-face pay: a tap below the ring picks paying. */
	@Test
	public void faceToFacePicksPaying() throws Exception {
		Activity pay = open(R.id.btn_face_to_face_layout);
		View ring = pay.findViewById(R.id.facePayView);
		float x = ring.getWidth() / 2f, y = ring.getHeight() - 5;
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(pay.getString(R.string.facepay_pay_title), ((TextView) pay.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Adding money and withdrawing ask the gateway for the bound cards; without the sign-in key
	 * (held by the app's native library) the wallet can't sign in and asks to verify the phone again.
	 */
	@Test
	public void depositAndWithdrawNeedTheWalletSignIn() throws Exception {
		assertNull(click(R.id.btn_chongzhi_layout));
		assertEquals("你的手机需要重新认证，请回到首页重新认证", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// The withdraw button reads the refusal as a reply without a card list.
		assertNull(click(R.id.btn_zhuancun_layout));
		assertEquals(activity.getString(R.string.err_1003), ShadowToast.getTextOfLatestToast());
	}
}
