package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.MessageTableUpgrader.MessageTable;
import com.quararex.youni.providers.Threads;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The black list: numbers imported show, a number taken off gets its held-back messages back; the default-SMS prompt. */
@RunWith(RobolectricTestRunner.class)
public class BlackListScreensTest {
	private static final String NUMBER = "13700003333";

	private static int count(Uri uri, String where, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The app keeps these in a store that outlives a test: later tests start without them. */
	@After
	public void forgetSettings() {
		for (String key : new String[] { "set_youni_as_default_sms", "black_list_nofi_count" }) {
			AppContext.removePreference(key);
		}
	}

	@Test
	public void anImportedNumberShowsAndRemovingItRestoresItsHeldMessages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
		PhoneStore.install();
		MessageObject held = new MessageObject();
		held.setAddress(NUMBER);
		held.setBody("held back");
		held.setDate(5000L);
		held.setType("1");
		MessageSender.getInstance().recordUnreadBlack(held);

		final SettingsBlackListActivity activity = Robolectric.buildActivity(SettingsBlackListActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list_black_list);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_black_list).getVisibility());
		// the import screen puts the number on the list and answers that something changed
		activity.findViewById(R.id.import_black_list).performClick();
		ShadowActivity.IntentForResult imported = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsBlackListImportActivity.class.getName(), imported.intent.getComponent().getClassName());
		ContentValues blacker = new ContentValues();
		blacker.put("blacker_name", "Spam");
		blacker.put("blacker_phone", NUMBER);
		app.getContentResolver().insert(BlacklistContract.Blacklist.CONTENT_URI, blacker);
		shadowOf(activity).receiveResult(imported.intent, Activity.RESULT_OK, null);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, activity.findViewById(R.id.no_black_list).getVisibility());
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.btn_remove_from_black_list).performClick();
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		// "restore the messages" is ticked
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> count(BlacklistContract.Blacklist.CONTENT_URI, null) == 0);
		assertEquals(0, count(BlacklistContract.Blacklist.CONTENT_URI, null));
		assertEquals(0, count(MessageTable.uri, "message_black = 1"));
		// not the phone's default SMS app: the message goes back to the app's own store, as received
		assertEquals(1, count(Threads.YmsColumns.CONTENT_URI, "address=? AND body=? AND type=1", NUMBER, "held back"));
		// the empty notice covers the list again
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_black_list).getVisibility());
	}

	/** Taking the last number off the list leaves the list empty. */
	@Test
	public void removingTheLastNumberEmptiesTheList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneStore.install();
		ContentValues blacker = new ContentValues();
		blacker.put("blacker_name", "Spam");
		blacker.put("blacker_phone", NUMBER);
		app.getContentResolver().insert(BlacklistContract.Blacklist.CONTENT_URI, blacker);

		SettingsBlackListActivity activity = Robolectric.buildActivity(SettingsBlackListActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list_black_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.btn_remove_from_black_list).performClick();
		((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> count(BlacklistContract.Blacklist.CONTENT_URI, null) == 0
				&& activity.findViewById(R.id.no_black_list).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void interceptPromptYesMakesThisTheDefaultAppNoHandsBack() {
		Application app = RuntimeEnvironment.getApplication();
		Intent prompt = new Intent(app, InterceptTipActivity.class).putExtra("msg", "Use this app for SMS?")
				.putExtra("krobot_msg", "Now the default");
		InterceptTipActivity yes = Robolectric.buildActivity(InterceptTipActivity.class, prompt).setup().get();
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", AppContext.getPreference("set_youni_as_default_sms", "0"));
		assertTrue(sent(app, "action_update_default_open_with_youni"));
		Intent main = shadowOf(yes).getNextStartedActivity();
		assertEquals(YouniActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("param_youni_index", -1));
		assertTrue(yes.isFinishing());

		InterceptTipActivity no = Robolectric.buildActivity(InterceptTipActivity.class, prompt).setup().get();
		dialog = ShadowAlertDialog.getLatestDialog();
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent(app, "action_start_system_sms"));
		assertTrue(no.isFinishing());
	}

	private static boolean sent(Application app, String action) {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		for (Intent intent : intents) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
