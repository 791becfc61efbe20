package com.quararex.youni.dualsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.receiver.MessageSendTest;
import com.quararex.youni.services.IncomingCallRespondService;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.async.BackgroundTask;
import com.yulong.android.telephony.CPSmsManager;
import com.yulong.android.telephony.CPTelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class DualSimTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The app's dual SIM manager is a singleton that outlives each test's application: built anew for the phone at hand.
	 * The app holds the SMS permission it asks for.
	 */
	@Before
	@After
	public void freshPhone() {
		CPTelephonyManager.remove();
		ReflectionHelpers.setStaticField(DualSimManager.class, "instance", null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
	}

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void singleSimPhoneGetsTheStandardImplementationAndSendsThroughIt() {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		DualSimJar jar = new DualSimJar(context);

		assertFalse(jar.isSupportedDualSim());
		assertFalse(jar.isSuspectDualSim());
		assertEquals("sim_id", jar.getSimFieldName());
		assertEquals(0, jar.getFirstSlotId());
		assertEquals(1, jar.getSecondSlotId());
		// Without a dual implementation every slot reports the single card.
		assertEquals(TelephonyManager.SIM_STATE_READY, jar.getSimState(1));

		jar.sendTextMessage("10086", null, "balance", null, null, 1);
		assertEquals("10086", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("balance", sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void selectorWithoutDualSimSendsThroughTheSinglePath() {
		DualSimSelector selector = new DualSimSelector(context);

		assertFalse(selector.isAvailable());
		selector.sendTextMessage("95555", null, "code", null, null, 1);
		assertEquals("95555", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("code", sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void theMainScreenChoosesTheRegisteredCardsSlotAndAReplyGoesOutThroughIt() throws Exception {
		// a Coolpad phone with two cards; the account was registered with the second
		CPTelephonyManager.install("460020000000001", "460010000000002");
		AccountUtils.setCurrentSimId("460010000000002");
		openMainScreenUntil("DUALSIM_DEFUALT_SIM", "1");
		assertEquals(1, DualSimManager.getInstance(context).getDefaultSim());

		// answering a call by message
		Robolectric.buildService(IncomingCallRespondService.class, new Intent("android.intent.action.RESPOND_VIA_MESSAGE",
				Uri.parse("smsto:13800003333")).putExtra(Intent.EXTRA_TEXT, "Call you later")).create().startCommand(0, 1);
		for (int i = 0; i < 1000 && CPSmsManager.sent.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertArrayEquals(new String[] { "1", "13800003333", "Call you later" }, CPSmsManager.sent.get(0));
	}

	@Test
	public void afterARestartAReplyGoesOutThroughTheCardChosenBefore() throws Exception {
		// a Coolpad phone with two cards; the second was chosen as the default before the app was last closed
		CPTelephonyManager.install("460020000000001", "460010000000002");
		AppContext.putPreference("DUALSIM_DEFUALT_SIM", "1");

		// answering a call by message, the first thing the app does after the restart
		Robolectric.buildService(IncomingCallRespondService.class, new Intent("android.intent.action.RESPOND_VIA_MESSAGE",
				Uri.parse("smsto:13800003333")).putExtra(Intent.EXTRA_TEXT, "Call you later")).create().startCommand(0, 1);
		for (int i = 0; i < 1000 && CPSmsManager.sent.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertArrayEquals(new String[] { "1", "13800003333", "Call you later" }, CPSmsManager.sent.get(0));
	}

	@Test
	public void aNewCardInASingleSimPhoneSignsTheAccountOutAtStart() throws Exception {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460000000000009");
		AccountUtils.saveAccount(context, "13800004444", "pt4444", "num4444", "p4444");
		AccountUtils.setCurrentSimId("460000000000001");
		openMainScreenUntil("current_sim_id", "460000000000009");
		assertEquals("460000000000009", AccountUtils.getCurrentSimId());
		assertTrue(TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber()));
		AccountUtils.clearCache();
	}

	@Test
	public void aMessageTheCardRefusesIsMarkedFailed() throws Exception {
		// a Coolpad phone with two cards; the user has taken the SMS permission from the app
		CPTelephonyManager.install("460020000000001", "460010000000002");
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
		// offline, another app sends an SMS through the app
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PackageInfo sync = new PackageInfo();
		sync.packageName = "com.igeak.sync";
		shadowOf(context.getPackageManager()).installPackage(sync);
		context.sendBroadcast(new Intent("com.quararex.youni.send_message").setPackage(context.getPackageName())
				.putExtra("package_name", sync.packageName).putExtra("mid", "m-refused").putExtra("number", "13700009999")
				.putExtra(Intent.EXTRA_TEXT, "Refused"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(YouniService.class, start).create().startCommand(0, 1);

		for (int i = 0; i < 1000 && !"5".equals(MessageSendTest.storedType("Refused")); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(CPSmsManager.sent.isEmpty());
		assertEquals("5", MessageSendTest.storedType("Refused"));
	}

	/** A registered user's start of the main screen, closed once the preference holds the value. */
	private void openMainScreenUntil(String key, String value) throws InterruptedException {
		AppContext.putPreference("first_open", "false");
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).putInt("wizard_version", 7).commit();
		ActivityController<YouniActivity> main = Robolectric.buildActivity(YouniActivity.class).setup();
		for (int i = 0; i < 1000 && !value.equals(AppContext.getPreference(key, null)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		main.pause().stop().destroy();
		// the start's task goes on after that; its query while the next test's application is set up would make
		// Robolectric create the app's provider without a context for that test, so it ends here
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) BackgroundTask.executor;
		for (int i = 0; i < 1000 && tasks.getActiveCount() + tasks.getQueue().size() > 0; i++) {
			Thread.sleep(20);
		}
	}
}
