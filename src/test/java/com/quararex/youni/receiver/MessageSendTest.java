package com.quararex.youni.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.YouniService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/** Another app sends an SMS through the app in the background; the radio's sent and delivered results update it. */
@RunWith(RobolectricTestRunner.class)
public class MessageSendTest {
	private static final String SYNC = "com.igeak.sync";
	private final Context context = RuntimeEnvironment.getApplication();
	/** The statuses the app reports back to the sending app. */
	private final List<Integer> statuses = new ArrayList<Integer>();

	@Before
	public void setUp() {
		// offline: Robolectric's default network has no type name
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PackageInfo sync = new PackageInfo();
		sync.packageName = SYNC;
		shadowOf(context.getPackageManager()).installPackage(sync);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				statuses.add(intent.getIntExtra("status", 99));
			}
		}, new IntentFilter("com.quararex.youni.send_message_result_" + SYNC), Context.RECEIVER_EXPORTED);
	}

	/** Sends as the other app does and runs the service the app's receiver starts; the SMS that goes out. */
	private ShadowSmsManager.TextSmsParams send(String number, String text) throws InterruptedException {
		context.sendBroadcast(new Intent("com.quararex.youni.send_message").setPackage(context.getPackageName())
				.putExtra("package_name", SYNC).putExtra("mid", "m-" + text).putExtra("number", number)
				.putExtra(Intent.EXTRA_TEXT, text));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(YouniService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(YouniService.class, start).create().startCommand(0, 1);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		for (int i = 0; i < 1000 && (sms.getLastSentTextMessageParams() == null
				|| !text.equals(sms.getLastSentTextMessageParams().getText())); i++) {
			Thread.sleep(20);
		}
		assertEquals(number, sms.getLastSentTextMessageParams().getDestinationAddress());
		return sms.getLastSentTextMessageParams();
	}

	/** The radio's result for the SMS, as the platform sends its pending intent. */
	private void radioReports(android.app.PendingIntent pending, int resultCode) {
		context.sendOrderedBroadcast(shadowOf(pending).getSavedIntent(), null, null, null, resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The type of the app's stored message with the body (null: none). */
	public static String storedType(String body) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "type" },
				"body=?", new String[] { body }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void waitForStatus(int status) throws InterruptedException {
		for (int i = 0; i < 1000 && !statuses.contains(status); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void anAppsMessageGoesOutAndIsMarkedSentThenDelivered() throws Exception {
		ShadowSmsManager.TextSmsParams sms = send("13700007777", "See you");
		assertEquals("4", storedType("See you"));

		radioReports(sms.getSentIntent(), Activity.RESULT_OK);
		waitForStatus(4);
		// queued as an SMS, sent, delivered
		assertEquals(2, (int) statuses.get(0));
		assertTrue(statuses.contains(3));
		assertTrue(statuses.contains(4));
		for (int i = 0; i < 1000 && !"2".equals(storedType("See you")); i++) {
			Thread.sleep(20);
		}
		assertEquals("2", storedType("See you"));
	}

	@Test
	public void aMessageWithoutANumberIsRefusedAndOneTheRadioCouldNotSendIsMarkedFailed() throws Exception {
		context.sendBroadcast(new Intent("com.quararex.youni.send_message").setPackage(context.getPackageName())
				.putExtra("package_name", SYNC).putExtra("mid", "m0").putExtra(Intent.EXTRA_TEXT, "Nobody"));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(YouniService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		waitForStatus(-1);
		assertEquals(-1, (int) statuses.remove(0));

		ShadowSmsManager.TextSmsParams sms = send("13700008888", "Late");
		radioReports(sms.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		waitForStatus(5);
		assertTrue(statuses.contains(5));
		for (int i = 0; i < 1000 && !"5".equals(storedType("Late")); i++) {
			Thread.sleep(20);
		}
		assertEquals("5", storedType("Late"));
	}

	@Test
	public void aPictureSentWithoutTextIsAnsweredAsNotSent() throws Exception {
		java.io.File picture = new java.io.File(context.getCacheDir(), "p46_shared.jpg");
		java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
		android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		context.sendBroadcast(new Intent("com.quararex.youni.send_message").setPackage(context.getPackageName())
				.putExtra("package_name", SYNC).putExtra("mid", "m1").putExtra("number", "13700006666")
				.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(picture)));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(YouniService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		waitForStatus(-1);
		assertEquals(-1, (int) statuses.get(0));
	}
}
