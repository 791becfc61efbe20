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
import com.quararex.youni.utils.ViewTexts;

import org.junit.After;
import org.junit.Before;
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
        for (int i = 0; i < 1000; i++) {
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            if (sent != null && number.equals(sent.getDestinationAddress())) {
                return sent.getText();
            }
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /**
     * Sent rows show in the second message colour: the first colour and an incoming row's text
     * colour are hidden strings of MessageListItem (Color.parseColor("") throws).
     */
    @Before
    public void colour() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putInt("color_name", 1).commit();
    }

    @After
    public void defaultColour() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().remove("color_name").commit();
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
        org.robolectric.android.controller.ActivityController<GroupChatActivity> screen = Robolectric.buildActivity(GroupChatActivity.class, intent).setup();
        GroupChatActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("hi all");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("hi all", awaitSms("13900002222"));
        screen.pause().stop().destroy();
    }

    @Test
    public void roomStoresTheSentTextInTheRoomsThread() {
        PhoneStore.install();
        RoomItem room = new RoomItem();
        room.roomJid = "1001@groupchat.mim.snda";
        room.subject = "Friends";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMucChatActivity.class);
        intent.putExtra("room", (Parcelable) room);
        org.robolectric.android.controller.ActivityController<NewMucChatActivity> screen = Robolectric.buildActivity(NewMucChatActivity.class, intent).setup();
        NewMucChatActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_text)).setText("hi room");
        activity.findViewById(R.id.btn_send).performClick();
        // The main looper is left alone: the stored row would render, and a room row's bubble
        // colour is one of MessageListItem's hidden strings (Color.parseColor("") throws).
        String found = null;
        for (int i = 0; i < 1000 && found == null; i++) {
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
        screen.pause().stop().destroy();
    }

    @Test
    public void inboxRowOpensItsChatWhichSendsTheTextAsSms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS);
        // this phone, not an earlier test's: the main screen's start-up route (RegisterManager.checkAndRoute,
        // on a background thread) reads the SIM through the DualSimManager singleton and the account's
        // number; another test's Chinese SIM or number would make it open the sign-in screen
        org.robolectric.util.ReflectionHelpers.setStaticField(com.quararex.sdw.woa.dualsim.DualSimManager.class, "instance", null);
        com.quararex.youni.utils.AccountUtils.clearCache();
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
        sms.put("type", 2);
        // a text sent to the friend: the chat shows it, and an incoming row's colour is a hidden string
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/sent"), sms);
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
        org.robolectric.android.controller.ActivityController<YouniActivity> inbox = Robolectric.buildActivity(
                YouniActivity.class, new Intent(RuntimeEnvironment.getApplication(), YouniActivity.class)
                        .putExtra("param_youni_index", 0)).setup();
        YouniActivity main = inbox.get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < 1000 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800001111", ((ConversationInfo) next.getSerializableExtra("item")).address);
        // the inbox's loader stops with its screen, so no late result reaches another test's looper
        inbox.pause().stop().destroy();

        org.robolectric.android.controller.ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, next).setup();
        ChatActivity chat = screen.get();
        ((EditText) chat.findViewById(R.id.edit_text)).setText("hello there");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("hello there", awaitSms("13800001111"));
        screen.pause().stop().destroy();
    }

    /** A sent app message (an incoming row's text colour is a hidden string, see colour()). */
    @Test
    public void inboxRowOfAnAppThreadOpensItsChatShowingTheAppsMessage() {
        PhoneStore.install();
        ContentValues message = new ContentValues();
        message.put("address", "13700006666");
        message.put("body", "hello from the app");
        message.put("date", 5000L);
        message.put("type", 2);
        message.put("protocol", "youni");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, message);
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
        org.robolectric.android.controller.ActivityController<YouniActivity> inbox = Robolectric.buildActivity(
                YouniActivity.class, new Intent(RuntimeEnvironment.getApplication(), YouniActivity.class)
                        .putExtra("param_youni_index", 0)).setup();
        ListView list = (ListView) inbox.get().findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < 1000 && row == -1; i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
            for (int k = 0; list.getAdapter() != null && k < list.getAdapter().getCount() - list.getFooterViewsCount(); k++) {
                Object item = list.getAdapter().getItem(k);
                if (item instanceof ConversationInfo && "13700006666".equals(((ConversationInfo) item).address)) {
                    row = k;
                }
            }
        }
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        inbox.pause().stop().destroy();

        org.robolectric.android.controller.ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, next).setup();
        ListView messages = chat.get().getMessageList();
        for (int i = 0; i < 1000 && (messages.getAdapter() == null || messages.getAdapter().getCount() == 0); i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals(true, ViewTexts.find(messages, "hello from the app") != null);
        chat.pause().stop().destroy();
    }
}
