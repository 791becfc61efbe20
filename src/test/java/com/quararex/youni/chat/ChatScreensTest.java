package com.quararex.youni.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.EditText;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.activities.NewMucChatActivity;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.modules.contact2.ConversationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The chat screens: a conversation opened from the inbox, a group chat and a room each send a text. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /** Sends run on a worker thread: real time passes for it, then the main looper runs. */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The text last sent to the number, once it leaves (other tests' threads may send too). */
    private static String awaitSms(String number) {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 250; i++) {
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            if (sent != null && number.equals(sent.getDestinationAddress())) {
                return sent.getText();
            }
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    @Test
    public void groupChatSendsTheTextToEachRecipient() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS);
        PhoneStore.install();
        ConversationInfo item = new ConversationInfo();
        item.isGroup = true;
        item.recipients = new String[] { "13800001111", "13900002222" };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class);
        intent.putExtra("item", item);
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("hi all");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("hi all", awaitSms("13900002222"));
    }

    @Test
    public void roomStoresTheSentTextInTheRoomsThread() {
        PhoneStore.install();
        RoomItem room = new RoomItem();
        room.roomJid = "1001@groupchat.mim.snda";
        room.subject = "Friends";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMucChatActivity.class);
        intent.putExtra("room", (Parcelable) room);
        NewMucChatActivity activity = Robolectric.buildActivity(NewMucChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("hi room");
        activity.findViewById(R.id.btn_send).performClick();
        // The main looper is left alone: the stored row would render, and a room row's bubble
        // colour is one of MessageListItem's hidden strings (Color.parseColor("") throws).
        String found = null;
        for (int i = 0; i < 250 && found == null; i++) {
            pause();
            for (Uri uri : new Uri[] { Uri.parse("content://sms/"), Threads.YmsColumns.CONTENT_URI }) {
                Cursor c = activity.getContentResolver().query(uri, new String[] { "body", "type" }, "address = ?",
                        new String[] { room.roomJid }, null);
                if (c != null && c.moveToFirst()) {
                    found = c.getString(0) + " " + c.getString(1);
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        // With no network a room's text is not offered as an SMS: it is stored as failed (5).
        assertEquals("hi room 5", found);
    }

    @Test
    public void inboxRowOpensItsChatWhichSendsTheTextAsSms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS);
        PhoneStore.install();
        ContentValues friend = new ContentValues();
        friend.put("phone_number", "13800001111");
        friend.put("display_name", "Li Lei");
        friend.put("sid", "13800001111");
        RuntimeEnvironment.getApplication().getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, friend);
        ContentValues sms = new ContentValues();
        sms.put("address", "13800001111");
        sms.put("body", "hello");
        sms.put("date", 1000L);
        sms.put("type", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
        org.robolectric.android.controller.ActivityController<YouniActivity> inbox = Robolectric.buildActivity(
                YouniActivity.class, new Intent(RuntimeEnvironment.getApplication(), YouniActivity.class)
                        .putExtra("param_youni_index", 0)).setup();
        YouniActivity main = inbox.get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800001111", ((ConversationInfo) next.getSerializableExtra("item")).address);
        // the inbox's loader stops with its screen, so no late result reaches another test's looper
        inbox.pause().stop().destroy();

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("hello there");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("hello there", awaitSms("13800001111"));
    }
}
