package com.quararex.youni.modules.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsArchiveActivity;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.modules.contact.RecipientUtils;
import com.quararex.youni.providers.ArchiveDataStructs;
import com.quararex.youni.services.YouniService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Archiving from the settings: a conversation's messages beyond the limit move to the archive, which reads them. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	private static final String NUMBER = "13700009901";

	@Test
	public void messagesBeyondTheLimitMoveToTheArchiveWhichShowsThem() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
		PhoneStore.install();
		// the archive's device row is cached once read: this test's archive is new
		ArHelper.clearCachedThreadId();
		// a memory card with room, as archiving asks for
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// 203 sent messages: the 3 oldest are beyond the 200 a conversation keeps (sent ones, as a
		// received row's text colour is one of MessageListItem's hidden strings, Color.parseColor(""))
		for (int i = 0; i < 203; i++) {
			ContentValues sms = new ContentValues();
			sms.put("address", NUMBER);
			sms.put("body", "note " + i);
			sms.put("date", 1000L + i);
			sms.put("type", 2);
			sms.put("protocol", 0);
			app.getContentResolver().insert(Uri.parse("content://sms/sent"), sms);
		}
		// white bubble text, as picked in the settings (the default is a hidden string too)
		PreferencesHelper.getUiPreferences(app).edit().putInt("color_name", 1).commit();

		ActivityController<SettingsArchiveActivity> settings = Robolectric.buildActivity(SettingsArchiveActivity.class).setup();
		settings.get().findViewById(R.id.check_archive).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		settings.pause().stop().destroy();
		final ActivityController<ArchiveDescActivity> desc = Robolectric.buildActivity(ArchiveDescActivity.class, next).setup();
		// the screen counts the messages to archive
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.ar_num_sms_count, 3).equals(
						((TextView) desc.get().findViewById(R.id.sms_archive_count)).getText().toString());
			}
		});
		desc.get().findViewById(R.id.btn_archive).performClick();
		// the screen has the service archive
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("action_archive_start", start.getAction());
		// no network (Robolectric's has no type name, which the service reads)
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ServiceController<YouniService> service = Robolectric.buildService(YouniService.class, start).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(app, ArchiveDataStructs.Sms.CONTENT_URI) == 3 && count(app, Uri.parse("content://sms/")) == 200;
			}
		});
		// the archive's end goes back to the service, which lets the next one start
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
			}
		});
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		desc.pause().stop().destroy();
		service.destroy();

		// the archive lists the conversation, and opens it
		ActivityController<ArchiveActivity> archive = Robolectric.buildActivity(ArchiveActivity.class).setup();
		final ListView list = (ListView) archive.get().findViewById(R.id.archive_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ArchiveChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(NUMBER, chat.getStringExtra("number"));
		archive.pause().stop().destroy();
		ActivityController<ArchiveChatActivity> reading = Robolectric.buildActivity(ArchiveChatActivity.class, chat).setup();
		final ListView history = (ListView) reading.get().findViewById(R.id.history);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return history.getAdapter() != null
						&& history.getAdapter().getCount() - history.getHeaderViewsCount() - history.getFooterViewsCount() == 3;
			}
		});
		reading.pause().stop().destroy();
	}

	/** Archiving reads the thread's recipients into process-wide caches (by thread and address id): they go with the test. */
	@After
	public void tearDown() throws Exception {
		Object cache = ReflectionHelpers.getStaticField(
				Class.forName("com.quararex.youni.modules.contact2.ContactSessionFactory$ConversationCache"), "instance");
		((java.util.Set<?>) ReflectionHelpers.getField(cache, "conversations")).clear();
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(RecipientUtils.class, "numbers")).clear();
		ArHelper.clearCachedThreadId();
	}

	private static int count(Context context, Uri uri) {
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		try {
			return c == null ? -1 : c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
