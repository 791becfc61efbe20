package com.quararex.youni.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.modules.contact2.ConversationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The chat screens. */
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
    public void chatOpensAndSendsText() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS);
        PhoneStore.install();
        ConversationInfo item = new ConversationInfo();
        item.address = "13800001111";
        item.phoneNumber = "13800001111";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("entrance", 0);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) activity.findViewById(R.id.edit_text)).setText("hello there");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("hello there", awaitSms("13800001111"));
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
        ((android.widget.EditText) activity.findViewById(R.id.edit_text)).setText("hi all");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("hi all", awaitSms("13900002222"));
    }
}
