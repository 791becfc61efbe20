package com.quararex.youni.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.ImageServer;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.activities.LargeTextScanActivity;
import com.quararex.youni.activities.SelectPhotoSourceActivity;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.playimage.ImageViewerTest;
import com.quararex.youni.modules.playimage.NewPlayImageActivity;
import com.quararex.youni.modules.selectfile.FileBrowserActivity;
import com.quararex.youni.modules.selectfile.FileSelectActivity;
import com.quararex.youni.modules.selectfile.FileBrowserView;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.ViewTexts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Attachments in the chat screen: a photo or a picked file goes up to its host and is linked in the message; a photo forwarded from full screen, or a long text from its reading screen, goes to the contacts picked. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentTest {
    private ImageServer server;
    private String server0;

    @Before
    public void phone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        PhoneStore.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        server = new ImageServer();
        server0 = System.getProperty("youni.server");
        // the second message colour: the first one's is a hidden string of MessageListItem
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putInt("color_name", 1).commit();
        System.setProperty("youni.server", server.getUrl());
    }

    @After
    public void stop() {
        server.stop();
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().remove("color_name").commit();
        if (server0 == null) {
            System.clearProperty("youni.server");
        } else {
            System.setProperty("youni.server", server0);
        }
    }

    /** The body of the address's last stored message once it holds the link, else null. */
    private static String linkedBody(String address) throws InterruptedException {
        return linkedBody(address, "[ http%");
    }

    private static String linkedBody(String address, String link) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
                    new String[] { "body" }, "address = ? AND body LIKE ?", new String[] { address, link }, null);
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /** Opens the chat with the address and sends it a photo picked through the photo button. */
    private static ActivityController<ChatActivity> sendPhoto(String address) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "p2a_photo.jpg");
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ConversationInfo item = new ConversationInfo();
        item.address = address;
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("item", item)).setup();
        ChatActivity chat = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        chat.findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(SelectPhotoSourceActivity.class.getName(), pick.intent.getComponent().getClassName());
        // the photo source screen hands back the gallery's picture
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.btn_send_or_confirm).performClick();
        return controller;
    }

    @Test
    public void photoPickedInTheChatIsUploadedForItsRecipientAndLinkedInTheMessage() throws Exception {
        ActivityController<ChatActivity> controller = sendPhoto("13700005555");
        ChatActivity chat = controller.get();
        String body = linkedBody("13700005555");
        assertTrue(body, body != null && body.startsWith("[ http://img.example/s/"));
        String id = body.substring("[ http://img.example/s/".length(), body.indexOf("_0 ]"));
        // the default note once, after the link
        assertEquals("[ http://img.example/s/" + id + "_0 ]" + chat.getString(R.string.image_attachment_sms_text), body);
        assertEquals(1, server.receivers(id));
        assertTrue(server.image(id).length > 0);
        // then it leaves the outbox: a phone contact gets it as an SMS, which the radio reports sent
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 250 && (sms.getLastSentTextMessageParams() == null
                || !body.equals(sms.getLastSentTextMessageParams().getText())); i++) {
            Thread.sleep(20);
        }
        assertEquals("13700005555", sms.getLastSentTextMessageParams().getDestinationAddress());
        // the app's service takes the radio's report (offline: Robolectric's default network has no type name)
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ServiceController<YouniService> service = Robolectric.buildService(YouniService.class).create();
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sms.getLastSentTextMessageParams()
                .getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        String type = null;
        for (int i = 0; i < 250 && !"2".equals(type); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
                    new String[] { "type" }, "body = ?", new String[] { body }, null);
            type = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            Thread.sleep(20);
        }
        assertEquals("2", type);
        service.destroy();
        controller.pause().stop().destroy();
    }

    /**
     * A sent photo's bubble opens it full screen; its forward goes to the contact picker, where
     * nothing can be sent with nobody picked, and the two contacts picked each get the picture.
     */
    @Test
    @Config(shadows = ImageViewerTest.LaidOutSpinner.class)
    public void photoOpenedFullScreenIsForwardedToTheContactsPicked() throws Exception {
        ActivityController<ChatActivity> controller = sendPhoto("13700007777");
        assertTrue(linkedBody("13700007777") != null);
        ListView list = controller.get().getMessageList();
        View bubble = null;
        for (int i = 0; i < 500 && bubble == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (int row = 0; row < list.getChildCount() && bubble == null; row++) {
                View image = list.getChildAt(row).findViewById(R.id.image_view);
                bubble = image != null && image.hasOnClickListeners() ? image : null;
            }
        }
        bubble.performClick();
        ActivityController<NewPlayImageActivity> viewer = Robolectric.buildActivity(NewPlayImageActivity.class,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent).setup();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        viewer.get().findViewById(R.id.button_play_image_more).performClick();
        viewer.get().findViewById(R.id.play_image_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // share to contacts
        Intent forward = shadowOf(viewer.get()).getNextStartedActivity();
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(forward, 0);
        assertEquals(ContactSelectActivity.class.getName(), target.activityInfo.name);

        ActivityController<ContactSelectActivity> picker = pickTwoContacts(
                forward.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name), "1370000888");
        ((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent group = null;
        for (int i = 0; i < 500 && group == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            group = shadowOf(picker.get()).getNextStartedActivity();
        }
        ActivityController<GroupChatActivity> groupChat = Robolectric.buildActivity(GroupChatActivity.class, group).setup();
        // one upload for both, each with a link of its own
        String first = linkedBody("13700008881");
        assertTrue(first, first != null && first.startsWith("[ http://img.example/s/") && first.contains("_0 ]"));
        String id = first.substring("[ http://img.example/s/".length(), first.indexOf("_0 ]"));
        String second = linkedBody("13700008882");
        assertTrue(second, second != null && second.startsWith("[ http://img.example/s/" + id + "_1 ]"));
        assertEquals(2, server.receivers(id));
        assertTrue(server.image(id).length > 0);
        groupChat.pause().stop().destroy();
        picker.pause().stop().destroy();
        viewer.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /** The body of the address's stored message (phone store or the app's) holding the text, else null. */
    private static String storedBody(String address, String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Uri uri : new Uri[] { Uri.parse("content://sms/"), Threads.YmsColumns.CONTENT_URI }) {
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { "body" },
                        "address = ? AND body LIKE ?", new String[] { address, "%" + text + "%" }, null);
                try {
                    if (c != null && c.moveToFirst()) {
                        return c.getString(0);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /**
     * A long text sent in a chat opened from the inbox shows "Read all"; it opens the reading screen
     * with the whole text, whose forward goes to the contact picker, and the two contacts picked each get it.
     */
    @Test
    public void longTextReadInFullIsForwardedToTheContactsPicked() throws Exception {
        // this phone, not an earlier test's: the main screen's start-up route reads the SIM and the account's number
        ReflectionHelpers.setStaticField(com.quararex.sdw.woa.dualsim.DualSimManager.class, "instance", null);
        com.quararex.youni.utils.AccountUtils.clearCache();
        StringBuilder longText = new StringBuilder();
        for (int n = 1; longText.length() <= 200; n++) {
            longText.append("Line ").append(n).append(" of the minutes of the team meeting. ");
        }
        String text = longText.toString().trim();
        ContentValues sms = new ContentValues();
        sms.put("address", "13700003333");
        sms.put("body", text);
        sms.put("date", 1000L);
        sms.put("type", 2);
        sms.put("protocol", "youni");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, sms);
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
        ActivityController<YouniActivity> inbox = Robolectric.buildActivity(YouniActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YouniActivity.class).putExtra("param_youni_index", 0)).setup();
        ListView threads = (ListView) inbox.get().findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < 1000 && row == -1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (int k = 0; threads.getAdapter() != null && k < threads.getAdapter().getCount() - threads.getFooterViewsCount(); k++) {
                Object item = threads.getAdapter().getItem(k);
                if (item instanceof ConversationInfo && "13700003333".equals(((ConversationInfo) item).address)) {
                    row = k;
                }
            }
        }
        threads.performItemClick(threads.getChildAt(row), row, threads.getAdapter().getItemId(row));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        inbox.pause().stop().destroy();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        View readAll = null;
        for (int i = 0; i < 1000 && readAll == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            readAll = ViewTexts.find(chat.get().getMessageList(), chat.get().getString(R.string.read_large_text));
        }
        assertEquals(View.VISIBLE, readAll.getVisibility());
        readAll.performClick();
        Intent read = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(LargeTextScanActivity.class.getName(), read.getComponent().getClassName());
        ActivityController<LargeTextScanActivity> reader = Robolectric.buildActivity(LargeTextScanActivity.class, read).setup();
        assertEquals(text, ((TextView) reader.get().findViewById(R.id.text_content)).getText().toString());
        assertEquals("13700003333", ((TextView) reader.get().findViewById(R.id.title)).getText().toString());
        reader.get().findViewById(R.id.btn_more_menu).performClick();
        reader.get().findViewById(R.id.text_forward).performClick();
        Intent forward = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(ContactSelectActivity.class.getName(), forward.getComponent().getClassName());

        ActivityController<ContactSelectActivity> picker = pickTwoContacts(forward, "1370000999");
        Intent group = null;
        for (int i = 0; i < 500 && group == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            group = shadowOf(picker.get()).getNextStartedActivity();
        }
        assertEquals(GroupChatActivity.class.getName(), group.getComponent().getClassName());
        ActivityController<GroupChatActivity> groupChat = Robolectric.buildActivity(GroupChatActivity.class, group).setup();
        assertEquals(text, storedBody("13700009991", text));
        assertEquals(text, storedBody("13700009992", text));
        groupChat.pause().stop().destroy();
        picker.pause().stop().destroy();
        reader.pause().stop().destroy();
        chat.pause().stop().destroy();
    }

    /** The long link of the stored message's attachment (as the upload answered it), fetched from the server. */
    private static byte[] longLinkOf(String address, String body) throws Exception {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
                new String[] { "_id" }, "address = ? AND body = ?", new String[] { address, body }, null);
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return get(com.quararex.youni.attachment.db.AttachmentDao.findByMessageId(RuntimeEnvironment.getApplication(), id)
                .getServerUrl());
    }

    /** What a link gives, fetched from the server that stands in for its host. */
    private static byte[] get(String link) throws Exception {
        java.io.InputStream in = new java.net.URL(com.quararex.youni.http.HttpUtils.serverUrl(link)).openStream();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** A voice file shared to two contacts picked goes up once, each gets its own link, and the links give the audio. */
    @Test
    public void audioFileSharedToTwoContactsIsSentWithALinkForEach() throws Exception {
        File voice = new File(Environment.getExternalStorageDirectory(), "p46_voice.amr");
        voice.getParentFile().mkdirs();
        byte[] bytes = new byte[3000];
        new java.util.Random(46).nextBytes(bytes);
        FileOutputStream out = new FileOutputStream(voice);
        out.write(bytes);
        out.close();
        Intent share = new Intent("com.quararex.youni.send_select").setClass(RuntimeEnvironment.getApplication(),
                ContactSelectActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(voice)).putExtra("play_duration", 4);
        ActivityController<ContactSelectActivity> picker = pickTwoContacts(share, "1370000444");
        ((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent group = null;
        for (int i = 0; i < 500 && group == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            group = shadowOf(picker.get()).getNextStartedActivity();
        }
        ActivityController<GroupChatActivity> groupChat = Robolectric.buildActivity(GroupChatActivity.class, group).setup();
        String first = linkedBody("13700004441", "<http://img.example/%");
        String second = linkedBody("13700004442", "<http://img.example/%");
        assertTrue(first, first != null && first.startsWith("<http://img.example/s/") && first.contains("_0>"));
        String id = first.substring("<http://img.example/s/".length(), first.indexOf("_0>"));
        assertTrue(second, second != null && second.startsWith("<http://img.example/s/" + id + "_1>"));
        assertArrayEquals(bytes, longLinkOf("13700004441", first));
        assertArrayEquals(bytes, longLinkOf("13700004442", second));
        groupChat.pause().stop().destroy();
        picker.pause().stop().destroy();
    }

    /**
     * A video the phone holds, forwarded from its message through the new-message screen to a number typed there,
     * goes up as its cover and its video in packets; the message's link is stored, and the links give both.
     */
    @Test
    public void videoForwardedFromTheNewMessageScreenIsSentAndItsLinksGiveItAndItsCover() throws Exception {
        byte[] video = new byte[250000];
        new java.util.Random(47).nextBytes(video);
        java.io.ByteArrayOutputStream cover = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
        new File(com.quararex.youni.attachment.AttachmentPaths.videoDir).mkdirs();
        for (String name : new String[] { "p46clip.3gp", "p46clip.jpg" }) {
            FileOutputStream out = new FileOutputStream(new File(com.quararex.youni.attachment.AttachmentPaths.videoDir, name));
            out.write(name.endsWith(".3gp") ? video : cover.toByteArray());
            out.close();
        }
        ContentValues held = new ContentValues();
        held.put("address", "13700002222");
        held.put("body", "Our trip");
        held.put("subject", "p46clip.3gp");
        held.put("date", 1000L);
        held.put("type", 1);
        held.put("protocol", "youni");
        Uri message = RuntimeEnvironment.getApplication().getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, held);
        // with the inbox switched off, the message's forward opens the new-message screen
        ReflectionHelpers.setStaticField(com.quararex.youni.inbox.InboxListFragment.class, "inboxEnabled", false);
        try {
            ActivityController<com.quararex.youni.activities.RecipientsActivity> screen = Robolectric.buildActivity(
                    com.quararex.youni.activities.RecipientsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                            com.quararex.youni.activities.RecipientsActivity.class).putExtra("_id",
                            Long.parseLong(message.getLastPathSegment()))).setup();
            shadowOf(Looper.getMainLooper()).idle();
            ((android.widget.EditText) screen.get().findViewById(R.id.recipients_editor)).getText().insert(0, "13700003456");
            screen.get().findViewById(R.id.attachment_preview_send).performClick();
            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                    shadowOf(screen.get()).getNextStartedActivity()).setup();
            String body = linkedBody("13700003456", "( http://img.example/%");
            assertTrue(body, body != null && body.startsWith("( http://img.example/s/"));
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
                    new String[] { "_id" }, "address = ? AND body = ?", new String[] { "13700003456", body }, null);
            c.moveToFirst();
            com.quararex.youni.attachment.db.AttachmentRecord sent = com.quararex.youni.attachment.db.AttachmentDao
                    .findByMessageId(RuntimeEnvironment.getApplication(), c.getString(0));
            c.close();
            assertArrayEquals(video, get(sent.getServerUrl()));
            assertArrayEquals(cover.toByteArray(), get(sent.getThumbnailServerUrl()));
            chat.pause().stop().destroy();
            screen.pause().stop().destroy();
        } finally {
            ReflectionHelpers.setStaticField(com.quararex.youni.inbox.InboxListFragment.class, "inboxEnabled", true);
        }
    }

    /**
     * Opens the contact picker with the forward, where nothing can be sent with nobody picked, and
     * sends to two new contacts, the numbers prefix + 1 and prefix + 2.
     */
    private static ActivityController<ContactSelectActivity> pickTwoContacts(Intent forward, String prefix) throws Exception {
        for (int n = 1; n <= 2; n++) {
            ContentValues contact = new ContentValues();
            contact.put("contact_id", 70 + n);
            contact.put("display_name", "Friend " + n);
            contact.put("pinyin_name", "friend" + n);
            contact.put("header_letter", "f");
            contact.put("phone_number", prefix + n);
            RuntimeEnvironment.getApplication().getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, contact);
        }
        ActivityController<ContactSelectActivity> picker = Robolectric.buildActivity(ContactSelectActivity.class, forward).setup();
        ListView contacts = (ListView) picker.get().findViewById(R.id.contactLv);
        for (int i = 0; i < 500 && contacts.getAdapter().getCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View save = picker.get().findViewById(R.id.saveBtn);
        assertFalse(save.isEnabled());
        shadowOf(contacts).performItemClick(1); // row 0 is the search bar
        shadowOf(contacts).performItemClick(2);
        save.performClick();
        return picker;
    }

    /** A file picked in the chat goes up in chunks; the SMS carries its short link, whose page names it and links its bytes. */
    @Test
    public void fileBrowsedFromTheChatGoesUpInOrderedChunksAndItsLinkIsStored() throws Exception {
        // the browser opens at the storage path it read first in this run (a static of its view)
        File file = new File((String) ReflectionHelpers.getStaticField(FileBrowserView.class, "rootPath"), "p2a_notes.bin");
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[250000];
        new java.util.Random(5).nextBytes(bytes);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        ConversationInfo item = new ConversationInfo();
        item.address = "13700006666";
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("item", item)).setup();
        ChatActivity chat = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ChatComposerTest.more(chat, R.string.model_input_more_panel_file);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // the picker: "other files", then the file's row in the browser
        ActivityController<FileSelectActivity> select = Robolectric.buildActivity(FileSelectActivity.class, pick.intent).setup();
        select.get().findViewById(R.id.category_other).performClick();
        Intent browse = shadowOf(select.get()).getNextStartedActivityForResult().intent;
        ActivityController<FileBrowserActivity> browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup();
        ListView list = (ListView) browser.get().findViewById(R.id.filelist);
        int row = 0;
        while (!file.getPath().equals(list.getAdapter().getItem(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        shadowOf(select.get()).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser.get()).getResultIntent());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        String body = linkedBody("13700006666", "| http://file.example/%");
        assertTrue(body, body != null && body.startsWith("| http://file.example/s/"));
        // the receiver's link gives the file
        assertArrayEquals(bytes, longLinkOf("13700006666", body));
        // the SMS sent carries the short link: its page, as the app reads it, names the file and links its bytes
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 500 && (sms.getLastSentTextMessageParams() == null
                || !body.equals(sms.getLastSentTextMessageParams().getText())); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(body, sms.getLastSentTextMessageParams().getText());
        org.w3c.dom.Document page = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(get(body.substring(2, body.indexOf(' ', 2)))));
        assertEquals("p2a_notes.bin", page.getElementById("fileName").getAttribute("value"));
        assertEquals("250000", page.getElementById("fileSize").getAttribute("value"));
        assertArrayEquals(bytes, get(page.getElementById("downloadUrl").getAttribute("href")));
        assertEquals(404, ((java.net.HttpURLConnection) new java.net.URL(server.getUrl() + "/s/f99_0").openConnection()).getResponseCode());
        browser.pause().stop().destroy();
        select.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /** Adds a row under content://mms/ID/part or /addr. */
    private static void mmsRow(long id, String table, String... pairs) {
        android.content.ContentValues row = new android.content.ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://mms/" + id + "/" + table), row);
    }

    @Test
    public void sentMmsOfTheConversationOpensInShowMmsFromItsBubble() throws Exception {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.content.ContentValues sms = new android.content.ContentValues();
        sms.put("address", "13700004444");
        sms.put("body", "pictures follow");
        sms.put("date", 1000L);
        Uri text = resolver.insert(Uri.parse("content://sms/sent"), sms);
        Cursor c = resolver.query(text, new String[] { "thread_id" }, null, null, null);
        c.moveToFirst();
        long thread = c.getLong(0);
        c.close();
        android.content.ContentValues pdu = new android.content.ContentValues();
        pdu.put("thread_id", thread);
        pdu.put("msg_box", 2);
        pdu.put("m_type", 128);
        pdu.put("sub", "Trip");
        pdu.put("sub_cs", 106);
        pdu.put("ct_t", "application/vnd.wap.multipart.related");
        pdu.put("date", 1700000000L);
        Uri mms = resolver.insert(Uri.parse("content://mms"), pdu);
        long id = Long.parseLong(mms.getLastPathSegment());
        mmsRow(id, "addr", "address", "insert-address-token", "type", "137", "charset", "106");
        mmsRow(id, "addr", "address", "13700004444", "type", "151", "charset", "106");
        mmsRow(id, "part", "ct", "text/plain", "chset", "106", "cl", "a.txt", "text", "See you at noon");
        mmsRow(id, "part", "ct", "text/plain", "chset", "106", "cl", "b.txt", "text", "bring the map");

        ConversationInfo item = new ConversationInfo();
        item.address = "13700004444";
        item.status = String.valueOf(thread);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("item", item)).setup();
        android.widget.ListView list = controller.get().getMessageList();
        for (int i = 0; i < 1000 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.view.View bubble = null;
        for (int i = 0; i < list.getChildCount() && bubble == null; i++) {
            bubble = list.getChildAt(i).findViewById(R.id.audio_play_layout);
        }
        bubble.performClick();
        Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.quararex.youni.mms.ui.ShowMMS.class.getName(), show.getComponent().getClassName());
        assertEquals(mms, show.getData());
        controller.pause().stop().destroy();
    }

    /**
     * Chat messages forwarded together to the contacts picked, a photo among them whose file is gone from the
     * phone: the photo can't be forwarded, and the rest reaches both contacts.
     */
    @Test
    public void messagesForwardedTogetherReachTheContactsPickedWhenAPhotoAmongThemIsGone() throws Exception {
        ContentValues photo = new ContentValues();
        photo.put("address", "13700001212");
        photo.put("body", "[ http://img.example/s/gone_0 ]");
        photo.put("subject", "p46gone.jpg");
        photo.put("date", 1000L);
        photo.put("type", 1);
        photo.put("protocol", "youni");
        Uri message = RuntimeEnvironment.getApplication().getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, photo);
        java.util.ArrayList<String> ids = new java.util.ArrayList<String>();
        ids.add(message.getLastPathSegment());
        // as the chat's forward chooser opens the picker for the messages selected
        Intent forward = new Intent(RuntimeEnvironment.getApplication(), ContactSelectActivity.class)
                .setAction("com.quararex.youni.send_select_forward").putExtra("sms_body", "See you at the station")
                .putExtra("msg_ids", ids).putExtra("mms", false);
        ActivityController<ContactSelectActivity> picker = pickTwoContacts(forward, "1370000121");
        ((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent group = null;
        for (int i = 0; i < 500 && group == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            group = shadowOf(picker.get()).getNextStartedActivity();
        }
        assertEquals(picker.get().getString(R.string.can_not_forward), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ActivityController<GroupChatActivity> groupChat = Robolectric.buildActivity(GroupChatActivity.class, group).setup();
        assertEquals("See you at the station", storedBody("13700001211", "See you at the station"));
        assertEquals("See you at the station", storedBody("13700001212", "See you at the station"));
        groupChat.pause().stop().destroy();
        picker.pause().stop().destroy();
    }

    /** A photo whose file is gone from the phone, forwarded from its message, can't be forwarded; the picker still opens. */
    @Test
    public void photoWhoseFileIsGoneForwardedFromItsMessageCantBeForwarded() throws Exception {
        ContentValues photo = new ContentValues();
        photo.put("address", "13700001313");
        photo.put("body", "[ http://img.example/s/gone_0 ]");
        photo.put("subject", "p46gone2.jpg");
        photo.put("date", 1000L);
        photo.put("type", 1);
        photo.put("protocol", "youni");
        Uri message = RuntimeEnvironment.getApplication().getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, photo);
        // as the message's forward opens the picker
        Intent forward = new Intent(RuntimeEnvironment.getApplication(), ContactSelectActivity.class).putExtra("is_newchat", true)
                .putExtra("_id", Long.parseLong(message.getLastPathSegment())).putExtra("mms", false);
        ActivityController<ContactSelectActivity> picker = Robolectric.buildActivity(ContactSelectActivity.class, forward).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picker.get().getString(R.string.can_not_forward), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(picker.get().isFinishing());
        picker.pause().stop().destroy();
    }
}
