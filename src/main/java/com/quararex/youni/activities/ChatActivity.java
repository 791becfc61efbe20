package com.quararex.youni.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.chat.SingleChatLoader;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.FrameLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.chat.MultiImagePreview;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.playimage.NewPlayImageActivity;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.EmotionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The conversation with one peer: its messages, newest at the bottom, and the input to send a
 * text, an emotion, a photo, a voice note or a file. The peer comes as the "item" extra (a
 * ConversationInfo), as "number" with the chat send action, or as "thread_id" from a
 * notification or a search hit. A message prepared elsewhere ("messageobject",
 * "message_object_list") is sent on arrival; an unsent text stays as the thread's draft.
 */
public class ChatActivity extends BaseChatActivity implements NewInputViewWithOneRow.InputListener,
		FrameLayoutThatDetectsSoftKeyboard.SoftKeyboardListener, Loader.OnLoadCompleteListener<Object> {

	/** Rows loaded at first; older ones come on demand. */
	private static final int PAGE_SIZE = 50;

	ConversationInfo conversation;
	String address;
	/** The app's own thread of the peer (negative ids). */
	long threadId;
	/** The phone's SMS thread of the peer, -1 when there is none. */
	long conversationId = -1;
	private SingleChatLoader loader;
	private final HashMap<Long, String> protocols = new HashMap<Long, String>();
	private String draftText;
	private long draftId;
	/** A location or a vcard text waiting in the attachment preview. */
	private String pendingText;
	private AttachmentRecord attachment;
	private MultiImagePreview imagePreview;
	private String highlight;
	private long focusMessageId = -1;
	private boolean resendHandled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		initViews();
		inputView.setListener(this);
		((FrameLayoutThatDetectsSoftKeyboard) findViewById(R.id.content)).setListener(this);
		openConversation(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		saveDraft();
		openConversation(intent);
	}

	/**
	 * Finds the peer and the threads from the intent, loads the messages and the draft, and sends
	 * what the intent carries. Without a peer there is nothing to show.
	 */
	private void openConversation(Intent intent) {
		conversation = (ConversationInfo) intent.getSerializableExtra("item");
		long givenThread = intent.getLongExtra("thread_id", 0);
		address = null;
		if (conversation != null) {
			// rows that open a chat with a number (a group invitation, a request's menu) set phoneNumber only
			address = TextUtils.isEmpty(conversation.address) ? conversation.phoneNumber : conversation.address;
			// the inbox's binder keeps the row's thread id in status (ConversationBinder.buildItem)
			givenThread = TextUtils.isEmpty(conversation.status) ? 0 : Long.parseLong(conversation.status);
		} else if (intent.getStringExtra("number") != null) {
			address = intent.getStringExtra("number");
		} else if (givenThread != 0) {
			address = addressOfThread(givenThread);
		}
		if (TextUtils.isEmpty(address)) {
			Toast.makeText(this, R.string.invalid_phonenumber_warning, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		entrance = intent.getIntExtra("entrance", -1);
		highlight = intent.getStringExtra("highlight");
		focusMessageId = intent.getLongExtra("_id", -1);

		chatInfo.primaryNumber = address;
		chatInfo.secondaryNumber = conversation != null ? conversation.phoneNumber : null;
		threadId = givenThread < 0 ? givenThread : Threads.getOrCreateThreadId(this, address);
		conversationId = givenThread > 0 ? givenThread : -1;
		titleView.setText(getDisplayName());

		adapter = new MessageListAdapter(this, null, true, PAGE_SIZE, 0,
				new ContactPhotoLoader(this, R.drawable.default_portrait_normal), threadId, address, false);
		adapter.setItemHandler(messageHandler);
		listView.setAdapter(adapter);
		if (loader != null) {
			loader.unregisterListener(this);
			loader.reset();
		}
		loader = new SingleChatLoader(this, conversationId, threadId, protocols, 0, PAGE_SIZE);
		loader.registerListener(0, this);
		loader.startLoading();

		String body = intent.getStringExtra("sms_body");
		if (body == null) {
			body = intent.getStringExtra("invite_content_for_money_tree");
		}
		loadDraft();
		if (body != null) {
			inputView.setInputText(body);
		} else if (draftText != null) {
			inputView.setInputText(draftText);
		}

		MessageObject prepared = (MessageObject) intent.getSerializableExtra("messageobject");
		if (prepared != null) {
			send(prepared);
		}
		Object list = intent.getSerializableExtra("message_object_list");
		if (list instanceof List) {
			for (Object message : (List<?>) list) {
				send((MessageObject) message);
			}
		}
		ArrayList<Uri> uris = intent.getParcelableArrayListExtra("uri_arraylist");
		if (uris != null && !uris.isEmpty()) {
			sendAttachments(uris, null, 0);
		}
		String caption = intent.getStringExtra("preview_text");
		if (!TextUtils.isEmpty(caption)) {
			sendText(caption, false);
		}
		ChatHelper.clearChatListPosition();
	}

	/**
	 * The address of a thread: the app's threads keep it with the thread, the phone's SMS with
	 * each message.
	 */
	private String addressOfThread(long thread) {
		Cursor cursor = null;
		try {
			if (thread < 0) {
				cursor = getContentResolver().query(Threads.ThreadColumns.CONTENT_URI,
						new String[] { "recipient_ids" }, "_id=?",
						new String[] { String.valueOf(thread) }, null);
			} else {
				cursor = getContentResolver().query(Uri.parse("content://sms/"),
						new String[] { "address" }, "thread_id=?",
						new String[] { String.valueOf(thread) }, null);
			}
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	public void onLoadComplete(Loader<Object> loader, Object data) {
		adapter.swapCursor((Cursor) data);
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
		listView.setSelection(adapter.getCount() - 1);
	}

	/**
	 * The draft is the thread's message of type 3 (MessageSender.saveDraft).
	 */
	private void loadDraft() {
		draftText = null;
		draftId = 0;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(SmsHelper.getSmsBaseUri(threadId),
					new String[] { "_id", "body" }, "thread_id=? AND type=3",
					new String[] { String.valueOf(threadId) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				draftId = cursor.getLong(0);
				draftText = cursor.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void saveDraft() {
		if (address == null) {
			return;
		}
		MessageObject draft = new MessageObject();
		draft.setMessageId(draftId);
		draft.setAddress(address);
		draft.setThreadId(threadId);
		ChatHelper.saveComposedMessage(getInputText(), draft, draftText);
		draftText = getInputText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChatHelper.restoreChatListPosition();
		// packages installed in the emotion shop meanwhile get their tabs
		inputView.initEmotionTabs(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveDraft();
	}

	@Override
	protected void onDestroy() {
		if (loader != null) {
			loader.unregisterListener(this);
			// the list lets go of the cursor the loader closes
			adapter.swapCursor(null);
			loader.reset();
		}
		inputView.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (imagePreview != null) {
			reloadChat();
		} else if (!inputView.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	// ---- the peer

	public final String getPeerNumber() {
		return address;
	}

	public final String[] getRecipients() {
		return new String[] { address };
	}

	public final String[] getRecipientNumbers() {
		return getRecipients();
	}

	public final long getThreadId() {
		return threadId;
	}

	public final boolean isShowingThread(long thread) {
		return thread == threadId || thread == conversationId;
	}

	public final String getDisplayName() {
		if (conversation != null && !TextUtils.isEmpty(conversation.displayName)) {
			return conversation.displayName;
		}
		return address;
	}

	public final boolean isPeerOnline() {
		return UserStatusUtils.getUserStatus(null, address, false) > 0;
	}

	/**
	 * Switches the chat to youni messages first (or back to SMS) and shows the list again with
	 * the new hint.
	 */
	public final void messageYounifirstSwitch(boolean youniFirst, String number) {
		ChatHelper.setChatSwitchYouni(youniFirst);
		adapter.notifyDataSetChanged();
	}

	public final void onAvatarClicked() {
		Intent intent = new Intent(this, UserInfoWallActivity.class);
		intent.putExtra("mobile", address);
		startActivity(intent);
	}

	// ---- the list

	/**
	 * Leaves an image or file preview and loads the messages again.
	 */
	public final void reloadChat() {
		if (imagePreview != null) {
			switcher.removeView(imagePreview);
			imagePreview = null;
		}
		switcher.setDisplayedChild(0);
		refreshConversation();
	}

	public final void refreshConversation() {
		loader.onContentChanged();
	}

	public final void updateConversation() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Marks the messages of the conversation read.
	 */
	public final void clearUnread(int box) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("read", 1);
		getContentResolver().update(Threads.YmsColumns.CONTENT_URI, values,
				"thread_id=? AND read=0", new String[] { String.valueOf(threadId) });
	}

	public final void openImage(View view, String filename, String shortUrl, boolean animation) {
		Intent intent = new Intent(this, NewPlayImageActivity.class);
		intent.putExtra("short_url", shortUrl);
		intent.putExtra("filename", filename);
		intent.putExtra("identifyNumber", address);
		intent.putExtra("threadId", threadId);
		intent.putExtra("animation", false);
		startActivityForResult(intent, 81);
	}

	// ---- sending

	private MessageObject newMessage(String body) {
		MessageObject message = new MessageObject();
		message.setAddress(address);
		message.setBody(body);
		message.setThreadId(threadId);
		message.setRead(true);
		message.setDate(Long.valueOf(System.currentTimeMillis()));
		message.setMessageType(ChatHelper.isChatSwitchYouni() ? "youni" : "sms");
		message.sortKey = inputView.getSendAtTime();
		return message;
	}

	private void send(MessageObject message) {
		appendMessage(message);
		ChatHelper.sendMessage(message);
	}

	/**
	 * A youni text that can't leave now (no network) is offered as an SMS instead.
	 */
	final void sendText(String text, boolean sms) {
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (!sms && ChatHelper.isChatSwitchYouni() && (network == null || !network.isConnected())) {
			showSendAsSmsDialog(text, getDisplayName());
			return;
		}
		MessageObject message = newMessage(text);
		if (sms) {
			message.setMessageType("sms");
		}
		send(message);
	}

	@Override
	protected final void sendAsSms(String text) {
		sendText(text, true);
	}

	private void sendAttachment(AttachmentRecord record, String caption) {
		if (record == null) {
			Toast.makeText(this, R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
			return;
		}
		MessageObject message = newMessage(caption == null ? "" : caption);
		message.setSubject(record.getFilename());
		message.setAttachment(record);
		EmotionUtils.markEmotion(message);
		send(message);
	}

	/**
	 * Sends a file of the given size from its path.
	 */
	public final void sendMessageWithIds(int size, String path, String caption, int mode) {
		sendAttachment(ChatHelper.loadAttachmentById(size,
				":" + System.currentTimeMillis() + ":" + path), caption);
	}

	/**
	 * Sends a photo from its path.
	 */
	public final void sendMessageTo(String path, String caption, int mode) {
		sendAttachment(ChatHelper.loadAttachmentFromPath(path), caption);
	}

	/**
	 * Sends the picked images one by one, and the caption as a text after them.
	 */
	public final void sendAttachments(List<Uri> uris, String caption, int mode) {
		for (Uri uri : new ArrayList<Uri>(uris)) {
			sendAttachment(ChatHelper.loadAttachmentFromPath(uri.getPath()), null);
		}
		if (!TextUtils.isEmpty(caption)) {
			sendText(caption, false);
			inputView.setInputText("");
		}
		reloadChat();
	}

	public final void resendMessage(MessageObject message, long messageId, boolean sms) {
		if (message == null) {
			message = MessageSender.getInstance().getMessage(String.valueOf(messageId));
		}
		if (message == null) {
			return;
		}
		resendHandled = true;
		if (sms) {
			message.setMessageType("sms");
		}
		ChatHelper.sendMessage(message);
	}

	public final boolean isResendHandled() {
		return resendHandled;
	}

	/**
	 * A location picked in the functions panel waits in the preview until it is sent.
	 */
	public final void setLocationText(String text) {
		pendingText = text;
		attachment = null;
		String emotionText = EmotionManager.getDefaultEmotionText();
		if (text != null && text.indexOf(emotionText) != -1) {
			String location = text.replaceAll(emotionText, "");
			int begin = location.indexOf("[http://maps.google.com/maps");
			int end = location.indexOf("]", begin + 1);
			if (begin != -1 && end > begin) {
				text = location.substring(0, begin) + location.substring(end + 1);
			}
		}
		if (TextUtils.isEmpty(text)) {
			text = getString(R.string.emotion_location_mylocation);
		}
		inputView.showAttachmentPreview(8, null, text);
	}

	@Override
	public void onSendRequested(int attachmentStatus) {
		if (busy) {
			return;
		}
		String text = getInputText();
		if (attachmentStatus == 1 && (attachment != null || pendingText != null)) {
			if (attachment != null) {
				sendAttachment(attachment, pendingText);
			} else {
				sendText(pendingText, false);
			}
			attachment = null;
			pendingText = null;
			inputView.hideAttachmentPreview();
			return;
		}
		if (TextUtils.isEmpty(text.trim())) {
			Toast.makeText(this, R.string.empty_message_warning, Toast.LENGTH_SHORT).show();
			return;
		}
		inputView.setInputText("");
		sendText(text, false);
	}

	@Override
	public void onAudioReady(int duration) {
		File recorded = new File(AttachmentPaths.externalRoot, "youni_audio.amr");
		String fileName = Long.toHexString(Double.doubleToLongBits(Math.random())) + ".amr";
		File audio = new File(AttachmentPaths.externalRoot, fileName);
		recorded.renameTo(audio);
		sendAttachment(ChatHelper.loadAttachmentByType(duration, audio.getPath()), null);
	}

	@Override
	public void onAttachmentCleared() {
		attachment = null;
		pendingText = null;
	}

	@Override
	public void onAttachmentAdded(String description, String mimetype, int infoType, String token) {
		// a sticker picked in the emotion panel: package id, item, type and package name
		attachment = EmotionUtils.pickEmotion(this, description, mimetype, infoType, token);
		if (attachment != null) {
			inputView.showAttachmentPreview(1, Uri.fromFile(new File(AttachmentPaths.emotionDir, attachment.getFilename())), null);
		}
	}

	@Override
	public void onAttachmentImageClick() {
	}

	@Override
	public void onSendLongPress() {
	}

	@Override
	public void onPhotoRequested() {
		ChatHelper.openPhotoSourcePicker(this, false);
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
		} else {
			inputView.onKeyboardHidden();
		}
	}

	/**
	 * Photos come back as 10 (gallery), 11 (camera), 15 and 17 (picked images, previewed before
	 * they are sent); 14 is a voice note, 60 a file. A cancelled pick leaves the preview.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		dispatchLocked = false;
		if (requestCode == 81) {
			return;
		}
		if (resultCode != RESULT_OK) {
			if (imagePreview != null) {
				reloadChat();
			}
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
				sendMessageTo(photo.getPath(), null, 0);
			}
			break;
		}
		case 14:
			onAudioReady(data.getIntExtra("record_audio_duration", 0));
			break;
		case 15:
		case 17: {
			Uri image = data != null ? data.getData() : null;
			if (image == null) {
				File capture = new File(AttachmentPaths.externalRoot, "youni_camera.jpg");
				if (capture.exists()) {
					image = Uri.fromFile(capture);
				}
			}
			if (image != null) {
				if (imagePreview == null) {
					imagePreview = new MultiImagePreview(this, requestCode);
					switcher.addView(imagePreview);
					switcher.setInAnimation(null);
					switcher.setOutAnimation(null);
					switcher.setDisplayedChild(switcher.indexOfChild(imagePreview));
					imagePreview.setSendAtTime(inputView.getSendAtTime());
					imagePreview.setCaption(getInputText());
				}
				imagePreview.addImage(image);
			}
			break;
		}
		case 18:
			if (data != null && data.getBooleanExtra("text_changed", false)) {
				String text = data.getStringExtra("text");
				inputView.setInputText(text);
				if (imagePreview != null) {
					imagePreview.setCaption(text);
				}
			}
			break;
		case 53: {
			// the picked send time: the next message waits for it (RecipientsActivity does the same)
			long time = data != null ? data.getLongExtra("set_at_time_data", -1L) : -1L;
			inputView.setDraftId(time);
			if (imagePreview != null) {
				imagePreview.setSendAtTime(time);
			}
			break;
		}
		case 60:
			if (data != null && data.getData() != null) {
				File file = new File(data.getData().getPath());
				sendMessageWithIds((int) file.length(), file.getPath(), null, 0);
			}
			break;
		default:
			break;
		}
	}
}
