package com.quararex.qp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.RadioGroup;

import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.qp.modules.sendmoney.CashManager;
import com.quararex.qp.modules.sendmoney.GiftUtil;
import com.quararex.qp.modules.wallet.PayPwdManager;
import com.quararex.qp.modules.wallet.SessionManager;
import com.quararex.qp.modules.wallet.TokenManager;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.stubserver.PayServer;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.Loaders;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wallet tab signed in the app's way against the gateway's stand-in, with the screens' helpers
 * that its tests share.
 */
public abstract class WalletTestBase {
	static final String MOBILE = "13800138000";
	PayServer server;
	YouniActivity activity;
	Intent setPassword;

	@Before
	public void setUp() throws Exception {
		Loaders.dropEarlier();
		// The wallet's managers keep the first test's application; each test starts with new ones.
		ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TokenManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PayPwdManager.class, "instance", null);
		// An earlier test's requests that ended only now kept their sign-in in this app's wallet: a new phone has none.
		RuntimeEnvironment.getApplication().getSharedPreferences("qp_globl_setting", 0).edit().clear().commit();
		QpSdk.init(RuntimeEnvironment.getApplication());
		// So does the reward screen's list of gifts, read from the first test's store.
		ReflectionHelpers.setStaticField(GiftUtil.class, "giftCache", null);
		// And the money card styles, cached from the first test's store.
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(CashManager.class, "cashCache")).clear();
		server = new PayServer();
		// The key the account server hands out at sign-in, shared with the gateway.
		String des = String.format("%016x", new java.security.SecureRandom().nextLong());
		server.addUser(MOBILE, des, "100001");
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
		for (int i = 0; i < 400 && asked < 2; i++) {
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
	Activity open(int id) throws Exception {
		return open(activity, home().findViewById(id));
	}

	/** Clicks a view of a screen, waits for the screen it starts and starts it. */
	static Activity open(Activity from, View view) throws Exception {
		Intent next = click(from, view);
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	View home() {
		return activity.getSupportFragmentManager().findFragmentByTag(QpHomeFragment.class.getName()).getView();
	}

	Intent click(int id) throws InterruptedException {
		return click(activity, home().findViewById(id));
	}

	static Intent click(Activity from, View view) throws InterruptedException {
		view.performClick();
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	static void drawV3(FragmentActivity screen, int... cells) {
		List<Point> pattern = new ArrayList<Point>();
		for (int cell : cells) {
			pattern.add(new Point(cell % 3, cell / 3));
		}
		((PasswordFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content)).onPatternDetected(pattern);
		ShadowLooper.idleMainLooper();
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

	static boolean clickText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (clickText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/** Sets the first wallet password on the screen the first sign-in opened, and goes back to the tab. */
	WineAlertDialog setFirstPassword(int... cells) throws Exception {
		QpSetPasswordActivity set = Robolectric.buildActivity(QpSetPasswordActivity.class, setPassword).setup().get();
		set.agreementCheckBox.setChecked(true);
		draw(set, cells);
		draw(set, cells);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof WineAlertDialog);
		WineAlertDialog done = (WineAlertDialog) ShadowDialog.getLatestDialog();
		done.findViewById(R.id.single_btn_text).performClick();
		ShadowLooper.idleMainLooper();
		// The screen goes back to the main one, which the tests hold already.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		return done;
	}
}
