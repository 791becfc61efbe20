package com.quararex.youni.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.activities.PickDateAndTimeActivity;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.multiimage.MultiImageSelectActivity;
import com.quararex.youni.modules.selectfile.FileSelectActivity;
import com.quararex.youni.providers.MessageExContracts;
import com.quararex.youni.providers.Threads;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The chat screen's composer: the draft kept when leaving, the emotion panel and the "more" panel. */
@RunWith(RobolectricTestRunner.class)
public class ChatComposerTest {
    private Intent intent;

    @Before
    public void phone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS);
        PhoneStore.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().remove("input_view_latest_used").commit();
        // the conversation as the inbox's row hands it on
        ConversationInfo item = new ConversationInfo();
        item.address = "13800002222";
        intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("item", item)
                .putExtra("entrance", 0);
    }

    private ChatActivity open() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    private static EditText text(ChatActivity chat) {
        return (EditText) chat.findViewById(R.id.edit_text);
    }

    /** Leaves the screen with the given text, and waits until the thread's draft row says it. */
    private void leave(String typed) throws InterruptedException {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        text(chat.get()).setText(typed);
        chat.pause().stop().destroy();
        for (int i = 0; i < 1000 && !typed.equals(draft()); i++) {
            Thread.sleep(20);
        }
    }

    /** The thread's stored draft: "" when there is none, null when there are two. */
    private static String draft() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
                new String[] { "body" }, "address = ? AND type = 3", new String[] { "13800002222" }, null);
        try {
            return c.getCount() > 1 ? null : c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    @Test
    public void typedTextIsKeptAsDraftAndEmptiedTextDropsIt() throws Exception {
        leave("see you at six");
        assertEquals("see you at six", text(open()).getText().toString());
        // the draft is replaced, not added to
        leave("see you at seven");
        assertEquals("see you at seven", draft());
        assertEquals("see you at seven", text(open()).getText().toString());
        leave("");
        assertEquals("", draft());
        assertEquals("", text(open()).getText().toString());
    }

    /** Opens the "more" panel and clicks the entry of that title on whichever page it sits. */
    static void more(ChatActivity chat, int title) {
        chat.findViewById(R.id.btn_more_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pages = (ViewGroup) chat.findViewById(R.id.more_viewPager);
        for (int p = 0; p < pages.getChildCount(); p++) {
            GridView grid = (GridView) pages.getChildAt(p);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                if (item != null && chat.getString(title).equals(ReflectionHelpers.getField(item, "title"))) {
                    grid.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no entry " + chat.getString(title));
    }

    @Test
    public void emotionPickedInThePanelLandsAtTheCursor() {
        ChatActivity chat = open();
        text(chat).setText("hi ");
        text(chat).setSelection(3);
        more(chat, R.string.model_input_more_panel_emotion);
        GridView smiles = (GridView) ((ViewGroup) chat.findViewById(R.id.emotion_tabcontent)
                .findViewById(R.id.emotion_gallery)).getChildAt(0);
        smiles.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi [撇嘴]", text(chat).getText().toString());
    }

    @Test
    public void morePanelEntriesOpenTheirPickersAndTheLastUsedOneIsRepeated() {
        ChatActivity chat = open();
        assertPicked(chat, R.string.model_input_more_panel_file, FileSelectActivity.class, 60);
        assertPicked(chat, R.string.model_input_more_panel_vcard, ContactSelectActivity.class, 20);
        assertPicked(chat, R.string.model_input_more_panel_timing_message, PickDateAndTimeActivity.class, 53);
        assertPicked(chat, R.string.model_input_more_panel_gallery, MultiImageSelectActivity.class, 15);
        // the gallery is remembered (the file, card and timing entries are not): the button beside
        // the input now opens it
        chat.findViewById(R.id.btn_emotions).performClick();
        ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    private static void assertPicked(ChatActivity chat, int entry, Class<?> screen, int request) {
        more(chat, entry);
        ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(request, next.requestCode);
    }

    @Test
    public void textTimedInTheComposerWaitsAsScheduledAndLeavesAtItsTime() throws Exception {
        // SmsManager.getDefault() is one object for the whole run: its shadow still holds an earlier test's text
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        more(chat, R.string.model_input_more_panel_timing_message);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // the picker hands back its time; a few seconds ahead rather than whole minutes keeps the wait short
        long at = System.currentTimeMillis() + 5000;
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("set_at_time_data", at));
        text(chat).setText("wake up");
        chat.findViewById(R.id.btn_send).performClick();
        // (the main looper stays still from here: a scheduled row's colour is a hidden string)
        Cursor c = null;
        for (int i = 0; i < 1000 && (c == null || !c.moveToFirst()); i++) {
            if (c != null) {
                c.close();
            }
            Thread.sleep(20);
            c = RuntimeEnvironment.getApplication().getContentResolver().query(MessageExContracts.MessageExTable.uri,
                    new String[] { "mid", "data1" }, "type = 1", null, null);
        }
        long id = c.getLong(0);
        assertEquals(at, c.getLong(1));
        c.close();
        c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
                new String[] { "address", "body", "subject", "date" }, "_id = " + id, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("13800002222 wake up [1] " + at, c.getString(0) + " " + c.getString(1) + " " + c.getString(2)
                + " " + c.getLong(3));
        c.close();
        assertFalse(sent(sms));

        for (int i = 0; i < 1000 && !sent(sms); i++) {
            Thread.sleep(20);
        }
        assertTrue(System.currentTimeMillis() >= at);
        assertEquals("13800002222", sms.getLastSentTextMessageParams().getDestinationAddress());
    }

    /** Whether the timed text has left (other tests' threads may still send theirs). */
    private static boolean sent(ShadowSmsManager sms) {
        ShadowSmsManager.TextSmsParams last = sms.getLastSentTextMessageParams();
        return last != null && "wake up".equals(last.getText());
    }

    /** A send time picked, then a picture: the picture's preview opens the picker again at the time picked. */
    @Test
    public void picturePreviewOpensThePickerAtTheTimePicked() throws Exception {
        ChatActivity chat = open();
        more(chat, R.string.model_input_more_panel_timing_message);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        long at = System.currentTimeMillis() + 3600000L;
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("set_at_time_data", at));
        more(chat, R.string.model_input_more_panel_gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "dog.png");
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.btn_send_at_time).performClick();
        ShadowActivity.IntentForResult again = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PickDateAndTimeActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(at, again.intent.getLongExtra("set_at_time_data", -1L));
    }
}
