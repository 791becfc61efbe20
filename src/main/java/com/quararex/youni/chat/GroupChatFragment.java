package com.quararex.youni.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.ChatBgRelativeLayout;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.backpicture.BackPictureManager;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.FrameLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.EmotionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Group sending (GroupChatActivity): one message to several recipients at once, each getting it
 * as a message of their own, and the group's earlier sends with how many arrived. The recipients
 * come as the "item" extra (a ConversationInfo with recipients); the text left in the input stays
 * as the group's draft.
 */
public class GroupChatFragment extends Fragment implements NewInputViewWithOneRow.InputListener,
        FrameLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    /**
     * Hands each load of the group's messages to the list, on the UI thread.
     */
    final class MessageAdapter implements Loader.OnLoadCompleteListener<Cursor> {
        final GroupChatFragment fragment;

        MessageAdapter(GroupChatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
            listView.post(new ShowLoadedCursor(this, cursor, -1));
        }

        static final class ShowLoadedCursor implements Runnable
        {
            final GroupChatFragment.MessageAdapter adapter;
            private final Cursor cursor;
            private final int position;
            ShowLoadedCursor(GroupChatFragment.MessageAdapter adapter,
                    Cursor cursor, int position)
            {
                super();
                this.adapter = adapter;
                this.cursor = cursor;
                this.position = position;
            }

            @Override
            public final void run()
            {
                // The list may already be gone when this runs after a late load.
                if(adapter.fragment.messageList != null) {
                    adapter.fragment.messageList.changeCursor(cursor);
                }
                if(adapter.fragment.pendingScroll){
                    if(cursor != null){
                        int _position = position;
                        // -1 means scroll to the end; with an empty cursor the count less one is -1 and no
                        // scroll happens.
                        if(_position == -1){
                            _position = cursor.getCount() - 1;				// 设置列表显示尾部最后一条消息
                        }
                        if(_position >= 0){
                            adapter.fragment.listView.setSelectionFromTop(_position, 0);
                        }
                    }
                }
                // Cleared in every case so only the load that asked for it scrolls.
                adapter.fragment.pendingScroll = false;
            }
        }
    }

    MessageSender messageSender;
    ConversationInfo conversation;
    /** The group's thread: one for all the recipients together. */
    long threadId;
    String address;
    String[] recipients;
    /** The thread the failed sends are listed under. */
    public long groupInfo;
    NewInputViewWithOneRow composer;
    String pendingText;
    /** A sticker picked in the emotion panel, waiting in the preview. */
    AttachmentRecord pendingAttachment;
    /** The message being composed: the group's draft. */
    MessageObject messageObject;
    boolean serviceAvailable = true;
    boolean networkConnected = true;
    boolean needsBackground = true;
    String wallpaperPath;
    ChatBgRelativeLayout backgroundLayout;
    View bottomBar;
    MessageListAdapter messageList;
    public ListAdapter listAdapter;
    boolean pendingScroll = true;
    ListView listView;
    public boolean showingFailMsg;
    public boolean pendingRefresh;

    private TextView titleView;
    private MessageLoader loader;
    private MessageAdapter loadListener;
    private ChatStateReceiver receiver;
    private boolean busy;

    public static GroupChatFragment newInstance() {
        return new GroupChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_chat_fragment, container, false);
        titleView = (TextView) view.findViewById(R.id.title_text);
        backgroundLayout = (ChatBgRelativeLayout) view.findViewById(R.id.root);
        bottomBar = view.findViewById(R.id.bottom_bar);
        listView = (ListView) view.findViewById(R.id.list);
        composer = (NewInputViewWithOneRow) view.findViewById(R.id.input);
        composer.setListener(this);
        backgroundLayout.setSizeListener(new BackgroundSizeListener(this));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messageSender = MessageSender.getInstance();
        receiver = new ChatStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quararex.youni.action_wallpaper_changed");
        filter.addAction("android.intent.action.SERVICE_STATE");
        filter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
        filter.addAction("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED");
        filter.addAction("service_connected");
        getActivity().registerReceiver(receiver, filter);
        openGroup(getActivity().getIntent());
    }

    /**
     * Finds the recipients and the group's thread, loads the sends and the draft, and sends what
     * the intent carries.
     */
    private void openGroup(Intent intent) {
        conversation = (ConversationInfo) intent.getSerializableExtra("item");
        if (conversation == null || conversation.recipients == null || conversation.recipients.length == 0) {
            Toast.makeText(getActivity(), R.string.invalid_phonenumber_warning, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }
        recipients = conversation.recipients;
        address = TextUtils.join(" ", recipients);
        threadId = Threads.getOrCreateThreadId(getActivity(), recipients);
        groupInfo = threadId;
        titleView.setText(getThreadTitle(threadId));
        messageObject = newMessage("");

        messageList = new MessageListAdapter(getActivity(), null, true, 50, 0,
                new ContactPhotoLoader(getActivity(), R.drawable.default_portrait_normal), threadId, address, false);
        listAdapter = messageList;
        listView.setAdapter(messageList);
        loadListener = new MessageAdapter(this);
        loader = new MessageLoader(getActivity(), conversation.threadId, threadId);
        loader.registerListener(0, loadListener);
        loader.startLoading();
        new LoadDraftTask(this).execute();

        String body = intent.getStringExtra("sms_body");
        if (body == null) {
            body = intent.getStringExtra("invite_content_for_money_tree");
        }
        if (body != null) {
            composer.setInputText(body);
        }
        MessageObject prepared = (MessageObject) intent.getSerializableExtra("messageobject");
        if (prepared != null) {
            prepared.setGroupAddresses(recipients);
            prepared.setGroup(true);
            send(prepared);
        }
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra("uri_arraylist");
        if (uris != null && !uris.isEmpty()) {
            sendAttachments(uris, null, 0);
        }
        String caption = intent.getStringExtra("preview_text");
        if (!TextUtils.isEmpty(caption)) {
            sendText(caption, null, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (messageObject != null) {
            String text = composer.getInputText().toString();
            ChatHelper.saveComposedMessage(text, messageObject, pendingText);
            pendingText = text;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // packages installed in the emotion shop meanwhile get their tabs
        composer.initEmotionTabs(getActivity());
        if (pendingRefresh) {
            pendingRefresh = false;
            showingFailMsg = false;
            notifyListChanged();
        }
    }

    @Override
    public void onDestroy() {
        if (loader != null) {
            loader.unregisterListener(loadListener);
            loader.reset();
        }
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        composer.release();
        super.onDestroy();
    }

    // ---- what the receiver and the size listener report

    final void onWallpaperChanged(Intent intent) {
        String number = intent.getStringExtra("number");
        if (messageObject != null
                && (messageObject.getAddressKey().equals(number) || "default_wallpaper".equals(number))) {
            wallpaperPath = BackPictureManager.resolveWallpaperPath(getActivity(), messageObject.getAddressKey(), 0);
            BackPictureManager.applyRelativeBackground(getActivity(), backgroundLayout,
                    backgroundLayout.getWidth(), backgroundLayout.getHeight(), wallpaperPath);
        }
    }

    final void updateServiceState() {
        composer.setSendEnabled(serviceAvailable || networkConnected);
    }

    final void clearPendingWork() {
        busy = false;
    }

    final void onNetworkLost() {
        composer.setSendEnabled(serviceAvailable);
    }

    // ---- what the activity asks

    public final boolean handleBackPressed() {
        return false;
    }

    public final String getIdentifyNumber() {
        return messageObject != null ? messageObject.getAddressKey() : null;
    }

    public final long getThreadId() {
        return threadId;
    }

    public final boolean loadThread(long thread) {
        return thread == threadId || (conversation != null && thread == conversation.threadId);
    }

    public final MessageObject getConversation() {
        return messageObject;
    }

    /** The recipients' names, or their numbers. */
    public final String getThreadTitle(long thread) {
        if (conversation != null && !TextUtils.isEmpty(conversation.groupName)) {
            return conversation.groupName;
        }
        if (conversation != null && !TextUtils.isEmpty(conversation.memberNames)) {
            return conversation.memberNames;
        }
        return address;
    }

    /** The protocol of a stored message of the thread (sms, youni...), null when it is gone. */
    public final String getMessageProtocol(long messageId) {
        MessageObject message = MessageSender.getInstance().loadCleanMessage(Long.toString(messageId));
        return message != null ? message.getMessageType() : null;
    }

    public final void notifyListChanged() {
        if (loader != null) {
            pendingScroll = true;
            loader.onContentChanged();
        }
    }

    public final void onNotify(int type) {
        if (messageList != null) {
            messageList.notifyDataSetChanged();
        }
    }

    public final void onActivityKeyDown() {
        composer.hideEmotions();
    }

    public final boolean isSlideAllowed() {
        return !busy;
    }

    public final String[] getValues() {
        return recipients;
    }

    public final void setInputText(String text) {
        composer.setInputText(text);
    }

    // ---- sending

    private MessageObject newMessage(String body) {
        MessageObject message = new MessageObject();
        message.setAddress(recipients[0]);
        message.setGroupAddresses(recipients);
        message.setGroup(true);
        if (conversation != null && !TextUtils.isEmpty(conversation.groupName)) {
            // the group's name: ChatHelper.sendToRecipients adds its fill-the-group entry by it
            message.setName(conversation.groupName);
        }
        message.setBody(body);
        message.setThreadId(threadId);
        message.setRead(true);
        message.setDate(Long.valueOf(System.currentTimeMillis()));
        message.setMessageType(ChatHelper.isChatSwitchYouni() ? "youni" : "sms");
        message.sortKey = composer.getSendAtTime();
        return message;
    }

    private void send(MessageObject message) {
        ChatHelper.sendToRecipients(message, true);
        notifyListChanged();
    }

    /**
     * Sends the text to every recipient.
     */
    public final void sendText(String text, String mailMode, int size) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        send(newMessage(text));
    }

    private void sendAttachment(AttachmentRecord record, String caption) {
        if (record == null) {
            Toast.makeText(getActivity(), R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
            return;
        }
        MessageObject message = newMessage(caption == null ? "" : caption);
        message.setAttachment(record);
        EmotionUtils.markEmotion(message);
        send(message);
    }

    /**
     * Sends a photo (path) or a video with its picture (path_video) to every recipient.
     */
    public final void sendMessage(int position, String path, String pathVideo, int size) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            listView.post(new StorageUnavailableToast(this));
            return;
        }
        sendAttachment(ChatHelper.loadAttachmentFromPath(TextUtils.isEmpty(pathVideo) ? path : pathVideo), null);
    }

    /**
     * Sends a file of the given size from its path.
     */
    public final void sendMessageWithIds(int size, String path, String caption, int mode) {
        sendAttachment(ChatHelper.loadAttachmentById(size, ":" + System.currentTimeMillis() + ":" + path), caption);
    }

    /**
     * Sends a photo from its path.
     */
    public final void sendMessageTo(String path, String caption, int mode) {
        sendAttachment(ChatHelper.loadAttachmentFromPath(path), caption);
    }

    /**
     * Marks the group thread's messages read.
     */
    public final void clearUnread(int box) {
        messageSender.clearThread(threadId);
    }

    /**
     * Sends the picked images one by one, and the caption as a text after them.
     */
    public final void sendAttachments(List<Uri> uris, String caption, int mode) {
        for (Uri uri : new ArrayList<Uri>(uris)) {
            sendAttachment(ChatHelper.loadAttachmentFromPath(uri.getPath()), null);
        }
        if (!TextUtils.isEmpty(caption)) {
            sendText(caption, null, 0);
            composer.setInputText("");
        }
    }

    @Override
    public void onSendRequested(int attachmentStatus) {
        if (busy) {
            return;
        }
        if (attachmentStatus == 1 && pendingAttachment != null) {
            composer.hideAttachmentPreview();
            sendAttachment(pendingAttachment, null);
            pendingAttachment = null;
            return;
        }
        String text = composer.getInputText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            Toast.makeText(getActivity(), R.string.empty_message_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        composer.setInputText("");
        sendText(text, null, 0);
    }

    @Override
    public void onAudioReady(int duration) {
        File recorded = new File(AttachmentPaths.externalRoot, "youni_audio.amr");
        File audio = new File(AttachmentPaths.externalRoot,
                Long.toHexString(Double.doubleToLongBits(Math.random())) + ".amr");
        recorded.renameTo(audio);
        sendAttachment(ChatHelper.loadAttachmentByType(duration, audio.getPath()), null);
    }

    @Override
    public void onPhotoRequested() {
        ChatHelper.openPhotoSourcePicker(getActivity(), false);
    }

    @Override
    public void onAttachmentCleared() {
        pendingAttachment = null;
    }

    @Override
    public void onAttachmentAdded(String description, String mimetype, int infoType, String token) {
        pendingAttachment = EmotionUtils.pickEmotion(getActivity(), description, mimetype, infoType, token);
        if (pendingAttachment != null) {
            composer.showAttachmentPreview(1, Uri.fromFile(new File(AttachmentPaths.emotionDir, pendingAttachment.getFilename())), null);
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
            composer.onKeyboardShown();
        } else {
            composer.onKeyboardHidden();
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
                sendMessage(0, photo.getPath(), null, 0);
            }
            break;
        }
        case 14:
            onAudioReady(data.getIntExtra("record_audio_duration", 0));
            break;
        case 60:
            if (data != null && data.getData() != null) {
                File file = new File(data.getData().getPath());
                sendAttachment(ChatHelper.loadAttachmentById((int) file.length(),
                        ":" + System.currentTimeMillis() + ":" + file.getPath()), null);
            }
            break;
        default:
            break;
        }
    }

    static final class ChatStateReceiver extends BroadcastReceiver {
        final GroupChatFragment fragment;

        ChatStateReceiver(GroupChatFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles wallpaper changes, service state, and network or service connect events for the
            // open chat.
            if(action.equals("com.quararex.youni.action_wallpaper_changed"))
                fragment.onWallpaperChanged(intent);
            else
                if(action.equals("android.intent.action.SERVICE_STATE")) {
                    Bundle bundle = intent.getExtras();
                    if(bundle != null) {
                        // Out of service and power off mean not available; any other state keeps
                        // the last flag, and the view is updated in each case.
                        switch(bundle.getInt("state")) {

                        case ServiceState.STATE_IN_SERVICE:
                            fragment.serviceAvailable = true;
                            break;

                        case ServiceState.STATE_OUT_OF_SERVICE:
                        case ServiceState.STATE_POWER_OFF:
                            fragment.serviceAvailable = false;
                            break;
                        }
                    }
                    fragment.updateServiceState();
                } else {
                    if ("com.quararex.youni.ACTION_XNETWORK_CONNECTED".equals(action)) {
                        // Pending work is cleared before the connected flag changes, in each network
                        // branch.
                        fragment.clearPendingWork();
                        fragment.networkConnected = true;
                        fragment.composer.setSendEnabled(false);
                    } else if ("com.quararex.youni.ACTION_XNETWORK_DISCONNECTED".equals(action)) {
                        fragment.clearPendingWork();
                        fragment.networkConnected = false;
                        fragment.onNetworkLost();
                    } else if ("service_connected".equals(action)) {
                        fragment.clearPendingWork();
                        // On service connect the network is not known from the intent, so the active
                        // connection is checked.
                        ConnectivityManager mConnectivityManager = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                        if ((activeNetworkInfo != null) && (activeNetworkInfo.isAvailable())) {
                            fragment.networkConnected = true;
                            fragment.composer.setSendEnabled(false);
                        } else {
                            fragment.networkConnected = false;
                            fragment.onNetworkLost();
                        }
                    }
                }
        }
    }

    static final class BackgroundSizeListener implements ChatBgRelativeLayout.SizeChangeListener {
        final GroupChatFragment fragment;

        BackgroundSizeListener(GroupChatFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void onSizeChanged(boolean sizeChanged, int i, int j) {
            if(sizeChanged) {
                // The wallpaper is resolved and applied once, on the first size change, since it needs
                // the real layout size.
                if(fragment.needsBackground) {
                    fragment.needsBackground = false;
                    fragment.wallpaperPath = BackPictureManager.resolveWallpaperPath(fragment.getActivity(), fragment.messageObject.getAddressKey(), 0);
                    BackPictureManager.applyRelativeBackground(fragment.getActivity(), fragment.backgroundLayout, i, j, fragment.wallpaperPath);
                }
                        // The bottom bar is hidden over a custom wallpaper and shown over the default
                        // one or none.
                        if(!"resource_default_1".equals(fragment.wallpaperPath) && !TextUtils.isEmpty(fragment.wallpaperPath))
                            fragment.bottomBar.setVisibility(View.INVISIBLE);
                        else
                            fragment.bottomBar.setVisibility(View.VISIBLE);

                }
        }
    }

    // 获取草稿
    static final class LoadDraftTask extends AsyncTask<Object, Object, Object> {
        private final GroupChatFragment fragment;

        LoadDraftTask(GroupChatFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        protected final Object doInBackground(Object... arg0) {
            // The draft is looked up by thread id first, then by address for a draft saved before the
            // thread existed.
            MessageObject draft = fragment.messageSender.getDraftByThread(String.valueOf(fragment.threadId));
            if (null == draft) {
                draft = fragment.messageSender.getDraftByThread(fragment.address + "");
            }
            return draft;
        }

        @Override
        protected final void onPostExecute(Object result) {
            MessageObject draft = (MessageObject) result;
            if (draft != null && draft.getBody() != null) {
                if(fragment.composer == null){
                    return;
                }
                // The draft text is only filled in when the composer is empty, so text already typed
                // is kept.
                if (fragment.composer.getInputText() == null || fragment.composer.getInputText().length() == 0) {
                    fragment.composer.setInputText(draft.getBody());
                    fragment.composer.setDraftId(draft.getMessageId());
                }
                fragment.pendingText = draft.getBody();
                // The draft's message id is taken so a later save or send reuses that draft row.
                fragment.messageObject.setMessageId(draft.getMessageId());
            }
        }
    }

    // sdcard未就绪时，提示用户
    static final class StorageUnavailableToast implements Runnable
    {
        private final GroupChatFragment fragment;

        StorageUnavailableToast(GroupChatFragment fragment)
        {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void run()
        {
            // Posted to the UI thread because a toast must be shown from a looper thread.
            Toast.makeText(fragment.getActivity(), R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
        }
    }
}
