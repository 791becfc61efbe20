package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.RadioGroup;

import com.quararex.qp.modules.deposit.DepositAllSupportedBankListActivity;
import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.qp.modules.wallet.PayPwdManager;
import com.quararex.qp.modules.wallet.SessionManager;
import com.quararex.qp.modules.wallet.TokenManager;
import com.quararex.qp.modules.withdraw.WithdrawBankListActivity;
import com.quararex.qp.modules.home.QpNopwdSettingFragment;
import com.quararex.qp.modules.home.QpTaskActivity;
import com.quararex.qp.modules.pwd.QpFindPwdActivity;
import com.quararex.qp.modules.sendmoney.QpTradeListActivity;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.stubserver.p7.PayServer;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.utils.AccountUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The wallet tab of the main screen and the screens its buttons open. */
@RunWith(RobolectricTestRunner.class)
public class WalletTabTest {
	static final String MOBILE = "13800138000";
	PayServer server;
	YouniActivity activity;
	Intent setPassword;

	@Before
	public void setUp() throws Exception {
		// The wallet's managers keep the first test's application; each test starts with new ones.
		ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TokenManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PayPwdManager.class, "instance", null);
		server = new PayServer();
		// The key the account server hands out at sign-in, shared with the gateway.
		String des = Long.toHexString(new java.security.SecureRandom().nextLong());
		server.addUser(MOBILE, des);
		System.setProperty("youni.server", server.getUrl().replace("/qpgw-web", ""));
		SecurityStorage.putPref(RuntimeEnvironment.getApplication(), "server_des", des);
		// Robolectric's network has no type name; the wallet sends nothing without one.
		ReflectionHelpers.setField(((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "MOBILE");
		AccountUtils.saveAccount(RuntimeEnvironment.getApplication(), MOBILE, "pt1@youni", "100001", "p1");
		RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		activity = Robolectric.buildActivity(YouniActivity.class).setup().get();
		((RadioGroup) activity.findViewById(R.id.main_tab)).check(R.id.tab_pay);
		// The first sign-in finds no wallet password and opens the screen that sets it, once for
		// the tab's creation and once for its showing. (The main screen's own sign-in is not the wallet's.)
		int asked = 0;
		for (int i = 0; i < 60 && asked < 2; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (next.getComponent().getClassName().equals(QpSetPasswordActivity.class.getName())) {
					setPassword = next;
					asked++;
				}
			}
		}
	}

	@After
	public void tearDown() throws Exception {
		AccountUtils.clearCache();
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

	/**
	 * Settings: changing the payment password first checks the old one (a wrong one is counted),
	 * then takes the new one drawn twice.
	 */
	@Test
	public void changePassword() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		FragmentActivity settings = (FragmentActivity) open(R.id.btn_setting_qp);
		settings.findViewById(R.id.updatepwd_item).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("请输入当前账户的钱包密码", ((TextView) settings.findViewById(R.id.pwd_action_hints_line1)).getText().toString());
		View screen = settings.getWindow().getDecorView();
		drawV3(settings, 6, 7, 8, 5, 2);
		waitFor(() -> shows(screen, "密码输入错误"));
		assertTrue(shows(screen, "密码输入错误"));
		drawV3(settings, 0, 1, 2, 5, 8);
		waitFor(() -> shows(screen, "用手指画出您的新钱包密码"));
		drawV3(settings, 0, 3, 6, 7, 8);
		drawV3(settings, 0, 3, 6, 7, 8);
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
	}

	static void drawV3(FragmentActivity screen, int... cells) {
		List<Point> pattern = new ArrayList<Point>();
		for (int cell : cells) {
			pattern.add(new Point(cell % 3, cell / 3));
		}
		((PasswordFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content)).onPatternDetected(pattern);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sending money picks the receivers from the contacts, names them in the title, and pays on the
	 * password screen; more than the balance is refused before the password. The trade list then
	 * shows the payment.
	 */
	@Test
	public void sendMoneyToAContact() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139000", "");
		server.setBalance(MOBILE, "12");
		Activity send = open(R.id.btn_sendmoney_layout);
		Intent pick = shadowOf(send).getNextStartedActivity();
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("from_qp", false));
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("recipients_numbers", new String[] { "13900139000" }));
		ShadowLooper.idleMainLooper();
		assertEquals("给13900139000发钱", ((TextView) send.findViewById(R.id.title)).getText().toString());
		waitFor(() -> ((TextView) send.findViewById(R.id.balance_value)).getText().toString().startsWith("12"));
		send.findViewById(R.id.key_5).performClick();
		FragmentActivity auth = (FragmentActivity) open(send, send.findViewById(R.id.pay_btn));
		draw(auth, 0, 1, 2, 5, 8);
		waitFor(() -> server.getBalance(MOBILE).equals("7.00"));
		assertEquals("7.00", server.getBalance(MOBILE));
		assertEquals("5.00", server.getBalance("13900139000"));
		send.findViewById(R.id.key_0).performClick();
		send.findViewById(R.id.pay_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), send.getString(R.string.qp_banlance_lack_msg)));
		// Settings: the trade list shows the payment.
		ShadowDialog.getLatestDialog().dismiss();
		Activity settings = open(R.id.btn_setting_qp);
		Activity list = open(settings, settings.findViewById(R.id.tradelist_item));
		assertTrue(list instanceof QpTradeListActivity);
		// The trades load when the list is pulled down.
		View pulled = list.findViewById(R.id.list_view);
		pulled.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 800; y += 50) {
			pulled.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pulled.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 100, 800, 0));
		waitFor(() -> shows(list.getWindow().getDecorView(), "-5.00"));
		assertTrue(shows(list.getWindow().getDecorView(), "付给139***000"));
		assertTrue(shows(list.getWindow().getDecorView(), "-5.00"));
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
	 * Adding money starts from the banks the gateway supports; withdrawing, with no card bound yet,
	 * opens the card list and asks for one.
	 */
	@Test
	public void depositAndWithdrawStartFromTheBanks() throws Exception {
		assertEquals(DepositAllSupportedBankListActivity.class.getName(), click(R.id.btn_chongzhi_layout).getComponent().getClassName());
		assertEquals(WithdrawBankListActivity.class.getName(), click(R.id.btn_zhuancun_layout).getComponent().getClassName());
		assertEquals("您尚未添加转存银行卡，请先添加", ShadowToast.getTextOfLatestToast());
	}

	/** Draws a pattern on a password screen's pad, as its LockPatternView reports it. */
	static void draw(FragmentActivity screen, int... cells) {
		List<Point> pattern = new ArrayList<Point>();
		for (int cell : cells) {
			pattern.add(new Point(cell % 3, cell / 3));
		}
		((QpPasswordFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content)).onPatternDetected(pattern);
		ShadowLooper.idleMainLooper();
	}

	static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/** Sets the first wallet password on the screen the first sign-in opened, and goes back to the tab. */
	private WineAlertDialog setFirstPassword(int... cells) throws Exception {
		QpSetPasswordActivity set = Robolectric.buildActivity(QpSetPasswordActivity.class, setPassword).setup().get();
		set.agreementCheckBox.setChecked(true);
		draw(set, cells);
		draw(set, cells);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof WineAlertDialog);
		WineAlertDialog done = (WineAlertDialog) ShadowDialog.getLatestDialog();
		done.findViewById(R.id.single_btn_text).performClick();
		ShadowLooper.idleMainLooper();
		return done;
	}

	/**
	 * The first sign-in asks for a wallet password, drawn twice with at least five points; once it is
	 * set, the tab shows the balance the gateway holds.
	 */
	@Test
	public void firstPasswordThenBalance() throws Exception {
		QpSetPasswordActivity set = Robolectric.buildActivity(QpSetPasswordActivity.class, setPassword).setup().get();
		set.agreementCheckBox.setChecked(true);
		draw(set, 0, 1, 2, 5);
		assertTrue(shows(set.getWindow().getDecorView(), set.getString(R.string.qp_pay_pwd_format_error)));
		WineAlertDialog done = setFirstPassword(0, 1, 2, 5, 8);
		assertEquals("钱包密码已设置，请务必牢记！", ((TextView) done.findViewById(R.id.text_area_content)).getText().toString());
		server.setBalance(MOBILE, "12.5");
		activity.getSupportFragmentManager().findFragmentByTag(QpHomeFragment.class.getName()).onResume();
		TextView balance = home().findViewById(R.id.home_balance_value);
		waitFor(() -> balance.getText().toString().equals("12.50"));
		assertEquals("12.50", balance.getText().toString());
	}

	/** The tasks button opens the task page with the phone and device signed, not in plain form. */
	@Test
	public void tasksPageSignsThePhone() throws Exception {
		Intent task = click(R.id.btn_rewards_layout);
		assertEquals(QpTaskActivity.class.getName(), task.getComponent().getClassName());
		String url = task.getStringExtra("url");
		assertTrue(url, url.startsWith("https://task.wallet.example/task?phone=") && url.contains("&v=1.0.0"));
		assertTrue(url, !url.contains(MOBILE));
	}
}
