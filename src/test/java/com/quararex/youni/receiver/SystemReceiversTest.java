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

import com.quararex.youni.utils.SdCardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The manifest's preference and SD card receivers, reached by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void preferenceBroadcastsSetAndRemoveAServiceSetting() {
		broadcast(new Intent("com.quararex.youni.receiver.PrefSet").putExtra("key", "popup_name").putExtra("value", "0"));
		assertEquals("0", context.getSharedPreferences("pref_service", 0).getString("popup_name", null));

		broadcast(new Intent("com.quararex.youni.receiver.PrefRemove").putExtra("key", "popup_name"));
		assertNull(context.getSharedPreferences("pref_service", 0).getString("popup_name", null));
	}

	@Test
	public void sdCardEventsUpdateTheCardState() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")).setClass(context, SDCardReceiver.class));
		assertTrue(SdCardUtil.isSdCardReady());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")).setClass(context, SDCardReceiver.class));
		assertFalse(SdCardUtil.isSdCardReady());
	}
}
