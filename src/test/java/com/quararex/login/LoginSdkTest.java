package com.quararex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.login.callback.DetailedCallback;
import com.quararex.login.callback.ErrorCallback;
import com.quararex.login.callback.LoginCallback;
import com.quararex.login.callback.MobileLoginCallback;
import com.quararex.login2.LoginManager;
import com.quararex.stubserver.SdkServer;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginSdkTest {
	private SdkServer server;
	private Application app;
	private final Object[] result = new Object[4];

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234567890");
		ThrottleGate.reset();
		LoginState.errorCode = 0;
		// A connected network that names its type, as a phone's does.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ReflectionHelpers.setField(cm.getActiveNetworkInfo(), "mTypeName", "WIFI");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private void selectCard() throws Exception {
		LoginManager.selectCard(app, 0);
		waitFor(() -> "1".equals(ConfigUtils.getLoadConfFlag(app)));
	}

	private final DetailedCallback detailed = new DetailedCallback() {
		@Override
		public void onResult(int code, String msg, String cardInfo, String session) {
			result[0] = code;
			result[3] = session;
		}
	};

	/**
	 * SMS login: the phone sends the session id by SMS to the number the configuration names; once
	 * the server has it, the session comes back and the account is kept for auto login.
	 */
	@Test
	public void mobileLoginBySms() throws Exception {
		selectCard();
		// one SmsManager serves the whole run: an earlier test's text is not this login's
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();
		LoginManager.loginWithMobile(detailed, false, 1, false, false, app, null);

		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals("10690000", sent.getDestinationAddress());
		// The radio reports the message sent, then the network delivers it to the server.
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		server.deliverSms("13800138000", sent.getText());

		waitFor(() -> result[0] != null);
		assertEquals(0, result[0]);
		assertNotNull(result[3]);
		assertEquals("13800138000", ConfigUtils.getLoginName(app));
		assertFalse(LoginManager.isLoggedIn(app));
	}

	/**
	 * Without a SIM there is no login; auto login with the kept token gets a new session, and a
	 * token the server does not know fails.
	 */
	@Test
	public void noSimAndAutoLogin() throws Exception {
		selectCard();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
		LoginManager.loginWithMobile(detailed, false, 1, false, false, app, null);
		assertEquals(-10801303, result[0]);

		assertTrue(LoginManager.isLoggedIn(app));
		final Object[] auto = new Object[2];
		LoginCallback callback = (code, msg, session) -> {
			auto[0] = code;
			auto[1] = session;
		};
		ConfigUtils.saveLogin(app, "13800138000", "unknown", "k");
		LoginManager.login(callback, false, app, null);
		waitFor(() -> auto[0] != null);
		assertEquals(-10801005, auto[0]);

		// A session from a validate code login lets the next auto login in.
		String uuid = sendCode("13800138001");
		verify(uuid, server.lastCode());
		auto[0] = null;
		LoginManager.login(callback, false, app, null);
		waitFor(() -> auto[0] != null);
		assertEquals(0, auto[0]);
		assertNotNull(auto[1]);
	}

	private String sendCode(String mobile) throws Exception {
		final Object[] sent = new Object[2];
		LoginManager.sendValidateCode((code, msg, uuid, info) -> {
			sent[0] = code;
			sent[1] = uuid;
		}, mobile, false, app, null);
		waitFor(() -> sent[0] != null);
		assertEquals(-10801102, sent[0]);
		return (String) sent[1];
	}

	private Object[] verify(String uuid, String code) throws Exception {
		final Object[] done = new Object[2];
		LoginManager.verifyCode((c, msg, data, session) -> {
			done[0] = c;
			done[1] = session;
		}, uuid, code, app, false);
		waitFor(() -> done[0] != null);
		return done;
	}

	/** Validate code login: the server sends a code to the number, the code logs in. */
	@Test
	public void validateCodeLogin() throws Exception {
		selectCard();
		String uuid = sendCode("13800138002");
		assertEquals("13800138002",
				server.requests("/woa/mobile/sendValidateCode.shtm").get(0).params.get("mobile"));
		assertEquals(-10801102, verify(uuid, "000000")[0]);
		Object[] done = verify(uuid, server.lastCode());
		assertEquals(0, done[0]);
		assertNotNull(done[1]);
		assertEquals("13800138002", ConfigUtils.getLoginName(app));

		// Numbers the SDK refuses before asking the server.
		final Object[] bad = new Object[1];
		MobileLoginCallback callback = (c, msg, data, session) -> bad[0] = c;
		for (Object[] c : new Object[][] { { "+8613800138", -10801207 }, { "01380013800", -10801204 },
				{ "1380013800", -10801205 } }) {
			bad[0] = null;
			LoginManager.sendValidateCode(callback, (String) c[0], false, app, null);
			waitFor(() -> bad[0] != null);
			assertEquals(c[1], bad[0]);
		}
	}

	/** Password change: the rules are checked before the server, which takes a known session. */
	@Test
	public void changePassword() throws Exception {
		selectCard();
		String uuid = sendCode("13800138003");
		String session = (String) verify(uuid, server.lastCode())[1];

		final Object[] done = new Object[1];
		ErrorCallback callback = (code, msg) -> done[0] = code;
		for (Object[] c : new Object[][] { { "abc12", -10801201 }, { "a123456789012345678901234567890", -10801202 },
				{ "abc_123", -10801203 }, { "abc123", 0 } }) {
			done[0] = null;
			new ChangePasswordTask(callback, session, (String) c[0], app).execute();
			waitFor(() -> done[0] != null);
			assertEquals(c[1], done[0]);
		}
		assertEquals(1, server.requests("/woa/password/changePassword.shtm").size());
		done[0] = null;
		new ChangePasswordTask(callback, "nosuchsession", "abc123", app).execute();
		waitFor(() -> done[0] != null);
		assertEquals(-10801103, done[0]);
	}

	/**
	 * Status broadcasts: a command goes out as woa_login_status; unless another app answers, the
	 * SDK follows with woa_app_status, whose answer's command it keeps.
	 */
	@Test
	public void statusBroadcasts() throws Exception {
		StatusBroadcaster broadcaster = new StatusBroadcaster(app);
		broadcaster.sendCommand(3, "data");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent status = sent.get(sent.size() - 1);
		assertEquals("woa_login_status", status.getAction());
		assertEquals(3, status.getIntExtra("key_command", -1));
		waitFor(() -> "woa_app_status".equals(last().getAction()));

		StatusBroadcaster answered = new StatusBroadcaster(app);
		app.sendBroadcast(new Intent("woa_app_status").putExtra("key_command", 5).putExtra("key_data", "x"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(answered.sendEnabled);
		assertEquals(5, answered.command);
		assertEquals("x", answered.data);
	}

	private Intent last() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}
}
