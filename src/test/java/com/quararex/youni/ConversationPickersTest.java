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
import android.widget.ListView;

import com.quararex.youni.activities.SMSBackupSelectorActivity;
import com.quararex.youni.inbox.PhoneStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The SMS backup picker lists the phone's conversations (loaded off the main thread) and hands on the chosen ones. */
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

    @Test
    public void backupPickerListsEveryThreadAndSendsTheSelectedIds() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        PhoneStore.install();
        long first = receive("13800001111", "hello", 1000L);
        long second = receive("13900002222", "bye", 2000L);

        SMSBackupSelectorActivity activity = Robolectric.buildActivity(SMSBackupSelectorActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_inbox);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(20); // real time: the list loads on the loader's own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());

        activity.findViewById(R.id.sms_backup_all).performClick();
        activity.findViewById(R.id.sms_backup).performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent selected = sent.get(sent.size() - 1);
        assertEquals("com.quararex.youni.action_sms_selected", selected.getAction());
        long[] ids = selected.getLongArrayExtra("selected_thread_id");
        Arrays.sort(ids);
        assertArrayEquals(new long[] { first, second }, ids);
        assertTrue(activity.isFinishing());
        activity.finish();
    }
}
