package com.quararex.youni.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;

import com.quararex.youni.AppContext;
import com.quararex.youni.kitkat.DefaultMmsReceiver;
import com.quararex.youni.kitkat.DefaultSmsReceiver;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.MessageTableUpgrader.MessageTable;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.YouniService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Messages coming in: an SMS from the phone (a black-listed sender's kept apart), a chat message from the network service. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiveTest {

	private static byte[] pdu(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private final Context context = RuntimeEnvironment.getApplication();

	private Cursor stored() {
		Cursor c = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	/** A GSM SMS-DELIVER from +31641600986: "How are you?", as the phone broadcasts it. */
	private void receiveSms() {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(context.getPackageName())
				.putExtra("pdus", new Object[] { pdu("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07") })
				.putExtra("format", "3gpp");
		YouniMessageReceiver.screenOn = false;
		// the receiver drops a broadcast it took already (through another instance: an earlier test's)
		ReflectionHelpers.setStaticField(YouniMessageReceiver.class, "lastAction", null);
		context.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receivedSmsIsStoredInItsThread() throws Exception {
		receiveSms();

		Cursor c = stored();
		assertEquals(1, c.getCount());
		assertEquals("How are you?", c.getString(c.getColumnIndex("body")));
		assertEquals("+31641600986", c.getString(c.getColumnIndex("address")));
		c.close();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void anSmsVibratesAsManyTimesAsSet() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		try {
			// a sender not in the contacts alerts once the user lets strangers ring
			AppContext.putPreference("stranger_merger_ring", "0");
			for (int count : new int[] { 3, 1 }) {
				AppContext.putPreference("vibrator_num", String.valueOf(count));
				// the service's notifier alerts once a second: each SMS here comes to a new one
				ReflectionHelpers.setStaticField(YouniService.class, "notifier", null);
				receiveSms();
				long[] pattern = shadowOf(vibrator).getPattern();
				int pulses = 0;
				for (int i = 1; i < pattern.length; i += 2) {
					pulses += pattern[i] > 0 ? 1 : 0;
				}
				assertEquals(count, pulses);
				assertEquals(-1, shadowOf(vibrator).getRepeat());
			}
		} finally {
			AppContext.removePreference("vibrator_num");
			AppContext.removePreference("stranger_merger_ring");
			ReflectionHelpers.setStaticField(YouniService.class, "notifier", null);
		}
	}

	/** As the phone's SMS app: the SMS is stored once (from SMS_RECEIVED), the MMS push is taken and dropped. */
	@Test
	public void theDefaultAppsDeliveriesAddNothing() {
		Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER").setPackage(context.getPackageName())
				.putExtra("pdus", new Object[] { pdu("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07") })
				.putExtra("format", "3gpp");
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setPackage(context.getPackageName())
				.setType("application/vnd.wap.mms-message").putExtra("data", new byte[] { (byte) 0x8C, (byte) 0x82 });
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(deliver).get(0) instanceof DefaultSmsReceiver);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).get(0) instanceof DefaultMmsReceiver);
		context.sendBroadcast(deliver);
		receiveSms();
		context.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, stored().getCount());
	}

	@Test
	public void aBlacklistedSendersSmsIsKeptApartFromTheInbox() {
		ContentValues blacker = new ContentValues();
		blacker.put("blacker_phone", "+31641600986");
		context.getContentResolver().insert(BlacklistContract.Blacklist.CONTENT_URI, blacker);
		receiveSms();

		assertEquals(0, stored().getCount());
		Cursor c = context.getContentResolver().query(MessageTable.uri, null, "message_black=1", null, null);
		c.moveToFirst();
		assertEquals("How are you?", c.getString(c.getColumnIndex("message_body")));
		c.close();
	}

	@Test
	public void theServiceTheAppBindsTakesTheNetworksMessages() {
		// offline: Robolectric's default network has no type name
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppContext.getInstance().getYouniService();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(YouniService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(YouniService.class, start).create();

		MessageObject message = new MessageObject();
		message.setAddress("13800001234");
		message.setBody("hello");
		message.setMessageType("youni");
		context.sendBroadcast(new Intent("com.quararex.youni.receiver.YOU_NI").setPackage(context.getPackageName())
				.putExtra("youni", message.toJson()));
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = stored();
		assertEquals("hello", c.getString(c.getColumnIndex("body")));
		c.close();
	}
}
