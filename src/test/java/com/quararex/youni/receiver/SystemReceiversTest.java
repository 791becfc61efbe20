/*
 * Sends system-style broadcasts to the app's own package so its manifest receivers handle them. It
 * then checks the state each leaves: the service preference file, SD-card readiness, the started
 * background service with its boot time, and the incoming-call flag. The last test starts the
 * respond-via-message service directly and polls the shadow SmsManager for the reply it sends.
 */
package com.quararex.youni.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.quararex.youni.AppContext;
import com.quararex.youni.services.IncomingCallRespondService;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.SdCardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The manifest's preference, SD card, boot and phone state receivers, reached by broadcast; the reply to a call by message. */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * setPackage keeps delivery to the app's receivers, and idling runs them before returning, so
	 * the checks that follow see their effects.
	 */
	private void broadcast(Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void preferenceBroadcastsSetAndRemoveAServiceSetting() {
		// PrefSet writes the value as a string under the key in the "pref_service" file;
		// PrefRemove deletes the key, so the read falls back to null.
		broadcast(new Intent("com.quararex.youni.receiver.PrefSet").putExtra("key", "popup_name").putExtra("value", "0"));
		assertEquals("0", context.getSharedPreferences("pref_service", 0).getString("popup_name", null));

		broadcast(new Intent("com.quararex.youni.receiver.PrefRemove").putExtra("key", "popup_name"));
		assertNull(context.getSharedPreferences("pref_service", 0).getString("popup_name", null));
	}

	@Test
	public void sdCardEventsUpdateTheCardState() {
		// The storage state is set before each broadcast; mounted gives ready, and mounted
		// read-only with an unmount broadcast gives not ready.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")).setClass(context, SDCardReceiver.class));
		assertTrue(SdCardUtil.isSdCardReady());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")).setClass(context, SDCardReceiver.class));
		assertFalse(SdCardUtil.isSdCardReady());
	}

	@Test
	public void bootStartsTheBackgroundService() {
		// Boot must request the background service and record a non-empty boot_receiver_time
		// preference.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(YouniService.class.getName(), start.getComponent().getClassName());
		assertFalse(AppContext.getPreference("boot_receiver_time", "").isEmpty());
	}

	@Test
	public void phoneStateFollowsTheCall() {
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow's state is set to ringing and the broadcast carries the caller's number, so
		// both show an incoming call.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13800002222"));
		assertTrue(PhoneStateReceiver.isIncoming());

		// the call ended while the app missed the broadcast: the phone's own state counts
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(PhoneStateReceiver.isIncoming());
	}

	@Test
	public void aRingingCallIsAnsweredByMessage() throws InterruptedException {
		// The smsto number is percent-encoded; decoded it is "+86 138 0000 1111", and the expected
		// destination has the spaces dropped: "+8613800001111".
		Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:%2B86%20138%200000%201111"))
				.putExtra(Intent.EXTRA_TEXT, "In a meeting");
		Robolectric.buildService(IncomingCallRespondService.class, respond).create().startCommand(0, 1);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The reply is sent off the main thread, so the loop polls for up to 20 s until the last
		// SMS carries the reply text.
		for (int i = 0; i < 1000 && (sms.getLastSentTextMessageParams() == null
				|| !"In a meeting".equals(sms.getLastSentTextMessageParams().getText())); i++) {
			Thread.sleep(20);
		}
		assertEquals("+8613800001111", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("In a meeting", sms.getLastSentTextMessageParams().getText());
	}
}
