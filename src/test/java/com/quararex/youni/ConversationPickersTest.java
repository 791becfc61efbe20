/*
 * Robolectric tests for two screens that pick SMS conversations: the black list import and the SMS
 * backup selector. The receive helper writes messages into the phone's SMS inbox. Because the
 * screens fill their lists on a worker thread, waitForRows sleeps and then drains the main looper
 * until enough rows appear. Each test grants READ_SMS and calls PhoneStore.install before it
 * builds the activity, so the screen can read the messages on its first load.
 */
package com.quararex.youni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import com.quararex.youni.activities.SMSBackupSelectorActivity;
import com.quararex.youni.activities.SettingsBlackListImportActivity;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.providers.YouniContracts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The conversation pickers: the black list import offers the strangers' threads first, chosen; the SMS backup picker lists the phone's conversations (loaded off the main thread) and hands on the chosen ones. */
@RunWith(RobolectricTestRunner.class)
public class ConversationPickersTest {

    private static long receive(String address, String body, long date) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("body", body);
        sms.put("date", date);
        sms.put("type", 1);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] { "thread_id" }, null, null, null);
        c.moveToFirst();
        long threadId = c.getLong(0);
        c.close();
        return threadId;
    }

    /** The lists load on a worker thread: real time passes for it, then the main looper runs. */
    private static void pause() {
        try {
            // 20 ms of real time gives the worker thread a chance to finish. An interrupt becomes
            // an AssertionError so the test fails instead of carrying on early.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 1000 times (about 20 s of sleeping) until the adapter exists and holds at least
     * rows entries; a null adapter counts as not ready. It does not fail on a timeout, so the
     * assertion that follows reports the problem.
     */
    private static void waitForRows(ListView list, int rows) {
        for (int i = 0; i < 1000 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void blackListImportOffersStrangersChosenAndBlacklistsThem() {
        // The permission has to be granted before the activity is built, since the list is loaded
        // during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        PhoneStore.install();
        // A contact with 13800001111 makes that sender a known person, which leaves 13900002222 as
        // the only stranger.
        ContentValues friend = new ContentValues();
        friend.put("phone_number", "13800001111");
        friend.put("display_name", "Li Lei");
        friend.put("sid", "13800001111");
        RuntimeEnvironment.getApplication().getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, friend);
        receive("13800001111", "hello", 1000L);
        receive("13900002222", "win a prize", 2000L);

        SettingsBlackListImportActivity activity = Robolectric.buildActivity(SettingsBlackListImportActivity.class)
                .setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_inbox);
        // The adapter count includes footer views. With one footer, for example, this waits until
        // the count reaches 2: one thread plus the footer.
        waitForRows(list, 1 + list.getFooterViewsCount());
        // Only the stranger's thread is offered; the contact's conversation is left out.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());

        // Import asks for confirmation in a YNAlertDialog, and its positive button confirms.
        activity.findViewById(R.id.btn_black_import).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((YNAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the screen finishes, which happens only after the import is done and the
        // result is set.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Exactly one black list row is expected, and it holds the stranger's number: the
        // pre-chosen thread was imported and the friend was not.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                BlacklistContract.Blacklist.CONTENT_URI, new String[] { "blacker_phone" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("13900002222", c.getString(0));
        c.close();
    }

    @Test
    public void backupPickerListsEveryThreadAndSendsTheSelectedIds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        PhoneStore.install();
        // The thread ids are kept so they can be compared with the ids the screen broadcasts.
        long first = receive("13800001111", "hello", 1000L);
        long second = receive("13900002222", "bye", 2000L);

        SMSBackupSelectorActivity activity = Robolectric.buildActivity(SMSBackupSelectorActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_inbox);
        // This list has no footer to subtract, so both conversations are waited for directly.
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getCount());

        // Select all ticks every listed thread; the backup button then sends the broadcast and
        // closes the screen.
        activity.findViewById(R.id.sms_backup_all).performClick();
        activity.findViewById(R.id.sms_backup).performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest recorded broadcast is taken as the one the backup click sent.
        Intent selected = sent.get(sent.size() - 1);
        assertEquals("com.quararex.youni.action_sms_selected", selected.getAction());
        long[] ids = selected.getLongArrayExtra("selected_thread_id");
        // Sorting makes the check independent of the order in which the screen lists the threads.
        Arrays.sort(ids);
        assertArrayEquals(new long[] { first, second }, ids);
        assertTrue(activity.isFinishing());
        activity.finish();
    }
}
