package com.quararex.youni.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.quararex.youni.AppContext;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.SelectMucContactsActivity;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.ChatBgLinearLayout;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.archive.ArHelper;
import com.quararex.youni.modules.archive.ArchiveChatActivity;
import com.quararex.youni.modules.backpicture.BackPictureManager;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.FrameLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.wine.model.WineResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The chat of one room (NewMucChatActivity): its messages, newest at the bottom, and the input to
 * send a text, a photo, a voice note or a file to every member. The room comes from the activity
 * through setRoomArgs; the text left in the input stays as the room's draft.
 */
public class MucChatFragment extends Fragment implements NewInputViewWithOneRow.InputListener,
        FrameLayoutThatDetectsSoftKeyboard.SoftKeyboardListener, Loader.OnLoadCompleteListener<Object> {

    /** Rows loaded at first; older ones come on demand. */
    private static final int PAGE_SIZE = 50;

    private RoomItem room;
    /** The app's thread of the room. */
    private long roomThreadId = -1;
    /** The phone store's thread of the room, -1 when there is none yet. */
    private long conversationId = -1;
    private String highlight;
    private long focusMessageId = -1;
    private boolean inviteVisible;
    private boolean busy;

    /** The message being composed: the room's draft. */
    MessageObject draft;
    boolean firstLoad = true;
    String wallpaperPath;
    ChatBgLinearLayout rootLayout;
    View titleLayout;
    AttachmentRecord pendingAttachment;
    public MessageListAdapter messageAdapter;

    private TextView titleView;
    private TextView inviteView;
    private ListView listView;
    private NewInputViewWithOneRow inputView;
    private MucChatLoader loader;
    private final HashMap<Long, String> protocols = new HashMap<Long, String>();
    private RoomChangeReceiver roomReceiver;
    private GiftInfoReceiver giftReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.muc_chat_fragment, container, false);
        titleLayout = view.findViewById(R.id.title_layout);
        titleView = (TextView) view.findViewById(R.id.title_text);
        inviteView = (TextView) view.findViewById(R.id.invite);
        rootLayout = (ChatBgLinearLayout) view.findViewById(R.id.root);
        listView = (ListView) view.findViewById(R.id.list);
        inputView = (NewInputViewWithOneRow) view.findViewById(R.id.input);
        inputView.setListener(this);
        rootLayout.setSizeListener(new BackgroundSizeListener(this));
        view.findViewById(R.id.btn_archive).setOnClickListener(new OpenArchiveClick(this));
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectMucContactsActivity.class);
                intent.putExtra("room", (android.os.Parcelable) room);
                intent.putExtra("flag", SelectMucContactsActivity.ACTIVITY_FLAG_MUC_ADD_MEMBER);
                startActivity(intent);
            }
        });
        inviteView.setVisibility(inviteVisible ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        roomReceiver = new RoomChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.youni.muc.OCCUPANT_CHANGE_ACTION");
        filter.addAction("com.youni.muc.ROOM_NAME_CHANGE_ACTION");
        filter.addAction("com.youni.muc.MUC_INIT_SUCCESS_ACTION");
        filter.addAction("com.youni.muc.MUC_HAS_CHANGE_ACTION");
        filter.addAction("com.youni.muc.ROOM_CHANGE");
        filter.addAction("com.quararex.youni.action_wallpaper_changed");
        filter.addAction("com.quararex.youni.action.CONTACT_PHOTO_CHANGE");
        getActivity().registerReceiver(roomReceiver, filter);
        giftReceiver = new GiftInfoReceiver(this);
        getActivity().registerReceiver(giftReceiver, new IntentFilter("action_gift_info_changed"));
        if (room != null) {
            openRoom();
        }
    }

    /**
     * The room to show: its app thread (comId), its thread in the phone store (id), and a message
     * to show first (messageId, with the text to highlight).
     */
    public final void setRoomArgs(long comId, long id, RoomItem room, long initialThreadId,
            String highlight, long messageId) {
        this.room = room;
        this.roomThreadId = comId;
        this.conversationId = id;
        this.highlight = highlight;
        this.focusMessageId = messageId;
        if (getActivity() != null && listView != null) {
            openRoom();
        }
    }

    private void openRoom() {
        titleView.setText(room.getDisplayName(getActivity()));
        draft = new MessageObject();
        draft.setAddress(room.roomJid);
        draft.roomJid = room.roomJid;
        draft.setThreadId(roomThreadId);

        // Column indices come by name from the first loaded rows (MucChatLoader's projection).
        messageAdapter = new MessageListAdapter(getActivity(), null, false, PAGE_SIZE, 0,
                new ContactPhotoLoader(getActivity(), R.drawable.default_portrait_normal),
                roomThreadId, room.roomJid, true);
        listView.setAdapter(messageAdapter);
        if (loader != null) {
            loader.unregisterListener(this);
            loader.reset();
        }
        loader = new MucChatLoader(getActivity(), room.roomJid, protocols, 0, PAGE_SIZE);
        loader.registerListener(0, this);
        loader.startLoading();
        loadDraft();
    }

    @Override
    public void onLoadComplete(Loader<Object> loader, Object data) {
        messageAdapter.swapCursor((Cursor) data);
        if (focusMessageId != -1) {
            Cursor cursor = (Cursor) data;
            for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
                if (cursor.getLong(0) == focusMessageId) {
                    listView.setSelection(i);
                    focusMessageId = -1;
                    return;
                }
            }
        }
        requestScrollBottom(false);
    }

    /**
     * The draft is the room thread's message of type 3.
     */
    private void loadDraft() {
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
                    new String[] { "_id", "body" }, "thread_id=? AND type=3",
                    new String[] { String.valueOf(roomThreadId) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                draft.setMessageId(cursor.getLong(0));
                draft.setBody(cursor.getString(1));
                inputView.setInputText(draft.getBody());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // packages installed in the emotion shop meanwhile get their tabs
        inputView.initEmotionTabs(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (draft != null) {
            String text = inputView.getInputText().toString();
            ChatHelper.saveComposedMessage(text, draft, draft.getBody());
            draft.setBody(text);
        }
    }

    @Override
    public void onDestroy() {
        if (loader != null) {
            loader.unregisterListener(this);
            loader.reset();
        }
        if (roomReceiver != null) {
            getActivity().unregisterReceiver(roomReceiver);
            getActivity().unregisterReceiver(giftReceiver);
        }
        inputView.release();
        super.onDestroy();
    }

    /**
     * The room's changes: name, members, settings, wallpaper and photos.
     */
    final void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (room == null) {
            return;
        }
        if ("com.quararex.youni.action_wallpaper_changed".equals(action)) {
            String number = intent.getStringExtra("number");
            if (room.roomJid.equals(number) || "default_wallpaper".equals(number)) {
                firstLoad = true;
                rootLayout.requestLayout();
            }
        } else if ("com.youni.muc.ROOM_CHANGE".equals(action)) {
            Bundle extras = intent.getExtras();
            RoomItem changed = extras != null ? (RoomItem) extras.getParcelable("room") : null;
            if (changed != null && room.roomJid.equals(changed.roomJid)) {
                room = changed;
                titleView.setText(room.getDisplayName(getActivity()));
            }
        } else if ("com.quararex.youni.action.CONTACT_PHOTO_CHANGE".equals(action)) {
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        } else {
            // Name, members or the whole room changed: read the room again, unless the change
            // names another room.
            String roomJid = intent.getStringExtra("room_jid");
            if (roomJid != null && !roomJid.equals(room.roomJid)) {
                return;
            }
            RoomItem stored = RoomManager.getRoom(room.roomJid);
            if (stored != null) {
                room = stored;
            }
            titleView.setText(room.getDisplayName(getActivity()));
        }
    }

    // ---- what the activity asks

    public final boolean onBackPressed() {
        return false;
    }

    public final void setInviteVisible(boolean visible) {
        inviteVisible = visible;
        if (inviteView != null) {
            inviteView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void requestScrollBottom(boolean reload) {
        if (reload && loader != null) {
            loader.onContentChanged();
        }
        if (messageAdapter != null) {
            listView.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /**
     * Leaves an image preview and loads the messages again.
     */
    public final void showMessageList() {
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    /** The room's address, which the image viewer and the wallpaper go by. */
    public final String getDraftSubject() {
        return room != null ? room.roomJid : null;
    }

    public final long getRoomId() {
        return roomThreadId;
    }

    public final RoomItem getRoom() {
        return room;
    }

    public final ListView getMessageList() {
        return listView;
    }

    public final void reset() {
        if (inputView != null) {
            inputView.hideEmotions();
        }
    }

    public final void hideKeyboard() {
        inputView.hideKeyboard();
    }

    public final boolean isBatchMode() {
        return busy;
    }

    public final void setBatchMode(boolean busy) {
        this.busy = busy;
    }

    public final boolean isSameRoom(long threadId) {
        return threadId == roomThreadId || threadId == conversationId;
    }

    /** The protocol a shown message came by. */
    public final String getTitleById(long messageId) {
        return protocols.get(messageId);
    }

    /**
     * Deletes the messages checked in the list.
     */
    public final void updateStatus(int box) {
        for (MessageListAdapter.SelectedMessage selected : new ArrayList<MessageListAdapter.SelectedMessage>(
                messageAdapter.getSelectedItems())) {
            deleteMessage(selected.messageId);
        }
        messageAdapter.getSelectedItems().clear();
        showMessageList();
    }

    public final void deleteSelectedMessage() {
        MessageListAdapter.SelectedMessage selected = messageAdapter.getSingleSelectedItem();
        if (selected != null) {
            deleteMessage(selected.messageId);
            showMessageList();
        }
    }

    private void deleteMessage(long messageId) {
        getActivity().getContentResolver().delete(Uri.parse("content://sms/" + messageId), null, null);
    }

    public final void resendMessage(boolean sms) {
        MessageListAdapter.SelectedMessage selected = messageAdapter.getSingleSelectedItem();
        if (selected == null) {
            return;
        }
        MessageObject message = MessageSender.getInstance().getMessage(String.valueOf(selected.messageId));
        if (message != null) {
            message.roomJid = room.roomJid;
            ChatHelper.sendMessage(message);
        }
    }

    // ---- sending

    private MessageObject newMessage(String body) {
        MessageObject message = new MessageObject();
        message.setAddress(room.roomJid);
        message.roomJid = room.roomJid;
        message.setBody(body);
        message.setThreadId(roomThreadId);
        message.setRead(true);
        message.setDate(Long.valueOf(System.currentTimeMillis()));
        message.setMessageType("youni");
        message.sortKey = inputView.getSendAtTime();
        return message;
    }

    private void sendText(String text) {
        ChatHelper.sendMessage(newMessage(text));
        requestScrollBottom(true);
    }

    /**
     * Sends the waiting attachment (or, without one, a note that it could not be read) with the
     * given text.
     */
    final void sendPending(String text, boolean attachment, long threadId, long time) {
        if (attachment && pendingAttachment == null) {
            return;
        }
        MessageObject message = newMessage(text == null ? "" : text);
        if (attachment) {
            message.setAttachment(pendingAttachment);
            EmotionUtils.markEmotion(message);
            pendingAttachment = null;
        }
        if (time > 0) {
            message.sortKey = time;
        }
        ChatHelper.sendMessage(message);
        requestScrollBottom(true);
    }

    final void setAttachment(AttachmentRecord record) {
        pendingAttachment = record;
        if (record == null) {
            Toast.makeText(getActivity(), R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
            return;
        }
        sendPending(null, true, roomThreadId, 0);
    }

    /**
     * Sends a file of the given size from its path.
     */
    public final void sendAttachmentById(int size, String path, String caption, int mode) {
        pendingAttachment = ChatHelper.loadAttachmentById(size, ":" + System.currentTimeMillis() + ":" + path);
        sendPending(caption, true, roomThreadId, 0);
    }

    /**
     * Sends a photo from its path.
     */
    public final void sendAttachmentPair(String path, String caption, int mode) {
        pendingAttachment = ChatHelper.loadAttachmentFromPath(path);
        sendPending(caption, true, roomThreadId, 0);
    }

    /**
     * Sends the picked images one by one, and the caption as a text after them.
     */
    public final void sendUriList(List<Uri> uris, String caption, int mode) {
        for (Uri uri : new ArrayList<Uri>(uris)) {
            new MediaAttachmentTask(this, uri).execute();
        }
        if (!TextUtils.isEmpty(caption)) {
            sendText(caption);
        }
        showMessageList();
    }

    /**
     * A location picked in the functions panel goes into the input.
     */
    public final void sendTypedText(String text) {
        inputView.setInputText(text);
    }

    /**
     * Marks the room's messages read.
     */
    public final void sendPendingCard(int box) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        getActivity().getContentResolver().update(Threads.YmsColumns.CONTENT_URI, values,
                "thread_id=? AND read=0", new String[] { String.valueOf(roomThreadId) });
    }

    @Override
    public void onSendRequested(int attachmentStatus) {
        if (busy || room == null) {
            return;
        }
        if (attachmentStatus == 1 && pendingAttachment != null) {
            inputView.hideAttachmentPreview();
            sendPending(null, true, roomThreadId, 0);
            return;
        }
        String text = inputView.getInputText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            Toast.makeText(getActivity(), R.string.empty_message_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        inputView.setInputText("");
        sendText(text);
    }

    @Override
    public void onAudioReady(int duration) {
        File recorded = new File(AttachmentPaths.externalRoot, "youni_audio.amr");
        File audio = new File(AttachmentPaths.externalRoot,
                Long.toHexString(Double.doubleToLongBits(Math.random())) + ".amr");
        recorded.renameTo(audio);
        pendingAttachment = ChatHelper.loadAttachmentByType(duration, audio.getPath());
        sendPending(null, true, roomThreadId, 0);
    }

    @Override
    public void onPhotoRequested() {
        ChatHelper.openPhotoSourcePicker(getActivity(), true);
    }

    @Override
    public void onAttachmentCleared() {
        pendingAttachment = null;
    }

    @Override
    public void onAttachmentAdded(String description, String mimetype, int infoType, String token) {
        // a sticker picked in the emotion panel waits in the preview
        pendingAttachment = EmotionUtils.pickEmotion(getActivity(), description, mimetype, infoType, token);
        if (pendingAttachment != null) {
            inputView.showAttachmentPreview(1, Uri.fromFile(new File(AttachmentPaths.emotionDir, pendingAttachment.getFilename())), null);
        }
    }

    @Override
    public void onAttachmentImageClick() {
    }

    @Override
    public void onSendLongPress() {
    }

    @Override
    public void onEditTouched() {
    }

    @Override
    public void onEditClicked() {
    }

    @Override
    public void onTextEditStarted() {
    }

    @Override
    public void onTextChanged() {
    }

    @Override
    public void onEmotionsOpened() {
    }

    @Override
    public void onMoreOpened() {
    }

    @Override
    public void onVoiceStarted() {
    }

    @Override
    public void onEmotionItemSelected(EmotionPackageInfo emotion, View emotionView) {
    }

    @Override
    public void onPluginsChanged() {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        if (visible) {
            inputView.onKeyboardShown();
            requestScrollBottom(false);
        } else {
            inputView.onKeyboardHidden();
        }
    }

    /**
     * Photos come back as 10 (gallery) and 11 (camera), a voice note as 14, a file as 60.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case 10:
        case 11: {
            Uri photo = data != null ? data.getData() : null;
            File capture = new File(AttachmentPaths.externalRoot, "youni_camera.jpg");
            if (photo == null && capture.exists()) {
                photo = Uri.fromFile(capture);
            }
            if (photo != null) {
                new MediaAttachmentTask(this, photo).execute();
            }
            break;
        }
        case 14:
            onAudioReady(data.getIntExtra("record_audio_duration", 0));
            break;
        case 60:
            if (data != null && data.getData() != null) {
                File file = new File(data.getData().getPath());
                sendAttachmentById((int) file.length(), file.getPath(), null, 0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Size listener that applies the chat wallpaper on first load and picks the title bar style.
     */
    static final class BackgroundSizeListener implements ChatBgLinearLayout.SizeChangeListener
    {

        final MucChatFragment fragment;

        BackgroundSizeListener(MucChatFragment mucChatFragment)
        {
            fragment = mucChatFragment;
        }

        @Override
        public final void onSizeChanged(boolean flag, int i, int j)
        {
            // Only reacts when the flag is set; otherwise the size change is ignored.
            if (!flag) {
                return;
            }
            if (fragment.firstLoad) {
                fragment.firstLoad = false;
                fragment.wallpaperPath = BackPictureManager.resolveWallpaperPath(fragment
                        .getActivity(), fragment.draft.getAddress(), 0);
                BackPictureManager.applyLinearBackground(fragment.getActivity(), fragment.rootLayout, i, j,
                        fragment.wallpaperPath);
            }
            // The title bar keeps its default background only for the default wallpaper or no
            // wallpaper at all.
            if (!"resource_default_1".equals(fragment.wallpaperPath) && !TextUtils.isEmpty(fragment.wallpaperPath)) {
                fragment.titleLayout.setBackgroundColor(Color.TRANSPARENT);
                return;
            } else {
                fragment.titleLayout.setBackgroundColor(0xFF2D6FB5);
                return;
            }
        }
    }

    /**
     * Forwards every received broadcast to the fragment unchanged.
     */
    static final class RoomChangeReceiver extends BroadcastReceiver
    {

        final MucChatFragment fragment;

        RoomChangeReceiver(MucChatFragment mucChatFragment)
        {
            fragment = mucChatFragment;
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            fragment.handleBroadcast(intent);
        }
    }

    /**
     * Refreshes the message list when gift info changes.
     */
    static final class GiftInfoReceiver extends BroadcastReceiver
    {

        final MucChatFragment fragment;

        GiftInfoReceiver(MucChatFragment mucChatFragment)
        {
            fragment = mucChatFragment;
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Checking for null covers broadcasts that arrive before the adapter exists.
            if ("action_gift_info_changed".equals(intent.getAction()) && fragment.messageAdapter != null)
            {
                fragment.messageAdapter.notifyDataSetChanged();
                return;
            } else
            {
                return;
            }
        }
    }

    /**
     * Loads the attachment for a picked media uri in the background and hands it to the fragment.
     */
    static final class MediaAttachmentTask extends AsyncTask
    {

        final MucChatFragment fragment;
        private final Uri uri;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            // A detached fragment returns null, skipping the lookup.
            if (fragment.getActivity() == null)
            {
                return null;
            } else
            {
                String s = uri.getPath();
                long l = FileUtils2.getMediaId(s);
                // The key has the form ":<current millis>:<path>", so repeated picks of the same file
                // get distinct keys.
                return ChatHelper.loadAttachmentById((int)l, (new StringBuilder(":")).append(System.currentTimeMillis()).append(":").append(s).toString());
            }
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            obj = (AttachmentRecord)obj;
            super.onPostExecute(obj);
            fragment.setAttachment(((AttachmentRecord) (obj)));
        }

        MediaAttachmentTask(MucChatFragment mucChatFragment, Uri uri1)
        {
            fragment = mucChatFragment;
            uri = uri1;
        }
    }

    /**
     * Click handler that opens the archive screen for the current draft's contact.
     */
    static final class OpenArchiveClick implements View.OnClickListener
    {

        final MucChatFragment fragment;

        @Override
        public final void onClick(View paramView) {
            AppContext.getInstance();
            ArHelper.isAutoArchiveEnabled();
            Intent intent = new Intent(fragment.getActivity(), ArchiveChatActivity.class);
            // An alternate number, when present, takes precedence over the draft address.
            if (!TextUtils.isEmpty(fragment.draft.getLocalNumber())) {
                intent.putExtra("number", fragment.draft.getLocalNumber());
            } else {
                intent.putExtra("number", fragment.draft.getAddress());
            }
            fragment.startActivity(intent);
        }

        OpenArchiveClick(MucChatFragment mucChatFragment)
        {
            fragment = mucChatFragment;
        }
    }

    /**
     * Resolves a wine resource into an attachment off the UI thread, then continues sending with it.
     */
    static final class WineAttachmentTask extends AsyncTask
    {

        final MucChatFragment fragment;
        private final String key;
        private final long time;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            return ChatHelper.loadAttachmentFromWine(((WineResource[]) aobj)[0]);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            obj = (AttachmentRecord)obj;
            // A null record shows a toast, but the flow still continues with a null attachment.
            if (obj == null) {
                Toast.makeText(fragment.getActivity(), R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
            }
            fragment.pendingAttachment = ((AttachmentRecord) (obj));
            fragment.sendPending(key, true, 0L, time);
        }

        WineAttachmentTask(MucChatFragment mucChatFragment, String s, long l)
        {
            fragment = mucChatFragment;
            key = s;
            time = l;
        }
    }
}
