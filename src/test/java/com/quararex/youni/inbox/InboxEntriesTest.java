package com.quararex.youni.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsArchiveActivity;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.archive.ArchiveActivity;
import com.quararex.youni.modules.archive.ArchiveChatActivity;
import com.quararex.youni.modules.archive.ArchiveDescActivity;
import com.quararex.youni.modules.contacts.AddressBook;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.providers.ArchiveDataStructs;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.ViewTexts;
import com.sd.android.mms.data.ContactNameResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The inbox's own entries: the strangers' row opens the stranger box, the footer opens the archive. */
@RunWith(RobolectricTestRunner.class)
public class InboxEntriesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void waitForRows(ListView list, int rows) throws InterruptedException {
		for (int i = 0; i < 1000 && (list.getAdapter() == null
				|| list.getAdapter().getCount() - list.getFooterViewsCount() < rows); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ListView inbox() throws InterruptedException {
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		YouniActivity main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment inbox = main.getSupportFragmentManager().findFragmentByTag(InboxListFragment.class.getName());
		return (ListView) inbox.getView().findViewById(android.R.id.list);
	}

	/** The archive's database lives on the card, which outlasts a test: each test starts and ends with none. */
	@After
	public void dropArchive() {
		for (String name : new String[] { "archive.db", "archive.db-journal", "archive.db-wal", "archive.db-shm" }) {
			new File(Environment.getExternalStorageDirectory(), "youni/" + name).delete();
		}
	}

	@Before
	public void phone() {
		dropArchive();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
		PhoneStore.install();
		// An earlier test in this sandbox may have left the platform's query worker on a quit looper.
		org.robolectric.util.ReflectionHelpers.setStaticField(android.content.AsyncQueryHandler.class, "sLooper", null);
	}

	@Test
	public void strangersRowOpensTheStrangerBoxWithTheirThreads() throws Exception {
		for (String address : new String[] { "13500005555", "13600006666" }) {
			ContentValues sms = new ContentValues();
			sms.put("address", address);
			sms.put("body", "hello");
			sms.put("date", 1000L);
			sms.put("type", 1);
			context.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		}
		ListView list = inbox();
		waitForRows(list, 1);
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StrangerMessageBoxActivity.class.getName(), next.getComponent().getClassName());

		StrangerMessageBoxActivity box = Robolectric.buildActivity(StrangerMessageBoxActivity.class, next).setup().get();
		ListView threads = (ListView) box.findViewById(R.id.stranger_message_list);
		waitForRows(threads, 2);
		assertEquals(2, threads.getAdapter().getCount() - threads.getFooterViewsCount());
		// the box cleans up emptied threads when it shows, and leaves the messages alone
		Cursor stored = context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
		assertEquals(2, stored.getCount());
		stored.close();
	}

	@Test
	public void archivedMessagesLeaveTheirConversationAndTheFooterOpensThemInTheArchive() throws Exception {
		// a conversation two messages over the archive's limit (200 kept per conversation)
		for (int i = 0; i < 202; i++) {
			ContentValues sms = new ContentValues();
			sms.put("address", "13900002222");
			sms.put("body", "m" + i);
			sms.put("date", 1000L + i);
			sms.put("type", 2);
			// as the app stores what it sends
			sms.put("protocol", "sms");
			context.getContentResolver().insert(Uri.parse("content://sms/sent"), sms);
		}
		// The archive works only with a mounted, writable card that has room.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// the archive settings' entry opens the archive screen, whose button has the service archive
		ActivityController<SettingsArchiveActivity> settings = Robolectric.buildActivity(SettingsArchiveActivity.class).setup();
		settings.get().findViewById(R.id.check_archive).performClick();
		ActivityController<ArchiveDescActivity> desc = Robolectric.buildActivity(ArchiveDescActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		String two = context.getString(R.string.ar_num_sms_count, 2);
		for (int i = 0; i < 300 && ViewTexts.find(desc.get().findViewById(R.id.root_view), two) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		desc.get().findViewById(R.id.btn_archive).performClick();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("action_archive_start", start.getAction());
		// offline: Robolectric's default network has no type name
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ServiceController<YouniService> service = Robolectric.buildService(YouniService.class, start).create().startCommand(0, 1);
		Intent finished = null;
		for (int i = 0; i < 500 && finished == null; i++) {
			Thread.sleep(20);
			finished = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertEquals("action_archive_finished", finished.getAction());
		service.withIntent(finished).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		desc.pause().stop().destroy();
		settings.pause().stop().destroy();
		Cursor left = context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date ASC");
		assertEquals(200, left.getCount());
		left.moveToFirst();
		assertEquals("m2", left.getString(left.getColumnIndex("body")));
		left.close();

		// sent rows in the colour that isn't hidden
		context.getSharedPreferences("ui", 0).edit().putInt("color_name", 1).commit();
		ListView list = inbox();
		list.findViewById(R.id.check_archive).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ArchiveActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<ArchiveActivity> archive = Robolectric.buildActivity(ArchiveActivity.class, next).setup();
		ListView sessions = (ListView) archive.get().findViewById(R.id.archive_list);
		waitForRows(sessions, 1);
		assertEquals(1, sessions.getAdapter().getCount() - sessions.getFooterViewsCount());
		sessions.performItemClick(sessions.getChildAt(0), 0, sessions.getAdapter().getItemId(0));
		next = shadowOf(archive.get()).getNextStartedActivity();
		assertEquals(ArchiveChatActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<ArchiveChatActivity> chat = Robolectric.buildActivity(ArchiveChatActivity.class, next).setup();
		ListView messages = (ListView) chat.get().findViewById(R.id.history);
		waitForRows(messages, 2);
		assertEquals(2, messages.getAdapter().getCount() - messages.getFooterViewsCount() - messages.getHeaderViewsCount());
		assertNotNull(ViewTexts.find(messages, "m0"));
		assertNotNull(ViewTexts.find(messages, "m1"));
		chat.pause().stop().destroy();
		archive.pause().stop().destroy();
		service.destroy();
	}

	/** The session deleted from a row's long-press menu is that row's, even when the list rebinds its rows meanwhile. */
	@Test
	public void sessionDeletedFromItsMenuIsTheOnePressed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// two archived conversations with contacts, the newer one first in the list
		String[] numbers = { "13900002222", "13900003333" };
		AddressBook book = AddressBook.install();
		ContactNameResolver.getInstance().refresh();
		for (int i = 0; i < 2; i++) {
			book.add("Friend " + i, numbers[i]);
			ContentValues sms = new ContentValues();
			sms.put("address", numbers[i]);
			sms.put("sid", numbers[i]);
			sms.put("body", "m" + i);
			sms.put("date", 2000L - i);
			sms.put("type", 2);
			context.getContentResolver().insert(ArchiveDataStructs.Sms.CONTENT_URI, sms);
		}
		ActivityController<ArchiveActivity> archive = Robolectric.buildActivity(ArchiveActivity.class).setup();
		ListView sessions = (ListView) archive.get().findViewById(R.id.archive_list);
		waitForRows(sessions, 2);
		// long-press the first row and pick delete
		sessions.showContextMenuForChild(sessions.getChildAt(0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Android measures the list again (its height wraps its rows) before the user confirms
		sessions.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor left = context.getContentResolver().query(ArchiveDataStructs.Sms.CONTENT_URI, new String[] { "sid" },
				null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals("13900003333", left.getString(0));
		left.close();
		archive.pause().stop().destroy();
	}
}
