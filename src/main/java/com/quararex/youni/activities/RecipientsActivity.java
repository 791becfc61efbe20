/*
 * Composes a new message: the user picks recipients through RecipientsView and types in
 * NewInputViewWithOneRow. The message may carry an image, several images, audio, video, a file, an
 * emoticon, a location or a contact card, or it may start from a forwarded SMS or MMS or a shared
 * Intent. Pending content lives in the attachment, attachmentUris, pendingText and mmsDraft
 * fields. onCreate, onActivityResult and the input callbacks fill these fields, and
 * updateSendState reads them to enable sending. A send goes through onSendRequested and send: an
 * MMS draft is persisted and sent on a background thread, and anything else becomes a
 * MessageObject handed to ChatActivity or GroupChatActivity, after which this screen finishes. A
 * scheduled-send tip can interrupt sending through dialog 4 and request 53, and onStop keeps
 * unsent text either as a thread draft or in shared preferences for the next onCreate.
 */
package com.quararex.youni.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.google.android.mms.util.SqliteWrapper;
import com.sd.android.mms.model.MmsPart;
import com.sd.android.mms.model.MmsSession;
import com.sd.android.mms.model.MmsSlide;
import com.sd.android.mms.data.ContactNameResolver;
import com.sd.android.mms.transaction.MmsTransactionSender;
import com.sd.android.mms.transaction.TransactionSender;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.attachment.AttachmentException;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentDao;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.emotion.EmotionCache;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.inbox.InboxListFragment;
import com.quararex.youni.mms.ui.AttachmentEditor;
import com.quararex.youni.mms.ui.MmsUtils;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.chat.BackgroundFunctionsView;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.FrameLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.chat.MultiImagePreview;
import com.quararex.youni.modules.chat.SendAtTimeTip;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.minipage.MiniPageContactHelper;
import com.quararex.youni.modules.newchat.RecipientList;
import com.quararex.youni.modules.newchat.RecipientsEditor;
import com.quararex.youni.modules.newchat.RecipientsView;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.NetworkUtils;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.widget.T9Keyboard;

import android.provider.Telephony;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements the input, attachment-editor, keyboard and recipient-update callbacks itself, so most
 * user actions arrive as calls on this instance.
 */
public class RecipientsActivity extends BaseSingleChatActivity implements View.OnClickListener, AttachmentEditor.Listener, NewInputViewWithOneRow.InputListener, FrameLayoutThatDetectsSoftKeyboard.SoftKeyboardListener, RecipientsView.UpdateListener {
	/**
	 * Content Uri string of the external image store; onCreate treats a shared stream whose Uri
	 * starts with it as an image even when its MIME type does not start with image/.
	 */
	public static final String EXTERNAL_IMAGE_URI;

	static {
		EXTERNAL_IMAGE_URI = MediaStore.Images.Media.getContentUri("external").toString();
	}

	/**
	 * Created lazily in loadForwardMessage when an MMS is forwarded; while it is null,
	 * hasAttachmentContent and updateSendState rely on the input view alone.
	 */
	private AttachmentEditor attachmentEditor;
	/**
	 * The single attachment that goes out with the next message; each attach path replaces it, and
	 * sendMessage stores its filename as the message subject.
	 */
	private AttachmentRecord attachment;
	/**
	 * Image Uris gathered for sending; showImageAttachment adds each shown image once,
	 * onUrisSelected replaces the whole list, and startChat forwards the extra ones as
	 * uri_arraylist.
	 */
	private ArrayList<Uri> attachmentUris;
	private BroadcastReceiver statusReceiver;
	private BroadcastReceiver serviceStateReceiver;
	/**
	 * Shared MessageSender instance, used to choose the primary recipient index and to look up an
	 * existing thread draft.
	 */
	private MessageSender contactManager;
	/**
	 * Set only after a forwarded MMS with a slideshow type above 0 has been loaded; while it is
	 * set, send takes the MMS path and onStop saves no text draft.
	 */
	private MmsSession mmsDraft;
	/**
	 * Persister that loads forwarded MMS PDUs and writes outgoing ones to the outbox.
	 */
	private PduPersister mmsClient;
	private NewInputViewWithOneRow inputView;
	private AvatarLoader portraitLoader;
	private SharedPreferences prefs;
	/**
	 * Set when the user accepts the scheduled-send tip; a later request 53 result then sends the
	 * text parked in SendAtTimeTip.
	 */
	private boolean waitingSchedule = false;
	/**
	 * Copied into MessageObject.flagged. Only the force-send popup button sets it, and
	 * onSendRequested clears it unless that popup is showing.
	 */
	private boolean forceSend = false;

	/**
	 * While true, onResume calls UserStatusUtils.setAvailable with false for groupInfo.
	 */
	boolean showSendHint = true;
	/**
	 * One-shot guard for the connectivity warnings in onEditTouched: once a warning toast is shown
	 * it turns false, and later touches check nothing.
	 */
	private boolean checkNetwork = true;
	private final Handler uiHandler = new Handler();
	/**
	 * Selected SIM slot. It stays -1 on single-SIM devices, becomes 0 or 1 in onCreate when dual
	 * SIM is supported, and afterwards changes only through switchSim.
	 */
	int simIndex = -1;
	/**
	 * Network API from AppContext; onSendRequested asks about group sending only when its isReady
	 * reports true.
	 */
	ServiceProxy groupInfo = null;
	RecipientsView recipientsView;
	/**
	 * Mirrors soft-keyboard visibility from onKeyboardVisibilityChanged; onSendLongPress uses it
	 * to mark the force popup for dismissal when the keyboard hides.
	 */
	private boolean editorFocused = false;
	/**
	 * Handler passed to MiniPageContactHelper.sendVCardMessage in the request 20 branch; each
	 * message it receives carries card_content, name and phone, which become pendingText and the
	 * card preview.
	 */
	private Handler cardHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			pendingText = bundle.getString("card_content");
			String _name = bundle.getString("name");
			String _number = bundle.getString("phone");
			showVcard(_name, _number);
		}
	};
	/**
	 * True when the force popup was opened while the keyboard was up, so that hiding the keyboard
	 * dismisses it.
	 */
	boolean forcePopupShown = false;

	/**
	 * Builds an emoticon attachment. The emoticon is extracted into emotionDir under the name from
	 * EmotionUtils.emoFileName, and a negative size from extractEmotion leaves the current
	 * attachment untouched. Only the bounds are decoded, so no bitmap is allocated. The MIME type
	 * 'emotion/<id>' carries the id that sendMessage parses back into the emotion type.
	 */
	@Override
	public final void onAttachmentAdded(String styleTitle, String shopTitle, int emoTitle, String emoPackageVersion) {
		String emoFileName = EmotionUtils.emoFileName(styleTitle, shopTitle, String.valueOf(emoTitle));
		String emoFilePath = AttachmentPaths.emotionDir + "/" + emoFileName;
		int emoSize = EmotionCache.extractEmotion(styleTitle, shopTitle, emoFilePath);
		if (emoSize >= 0) {
			AttachmentRecord record = new AttachmentRecord();
			// 获取表情图片尺寸
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(emoFilePath, opts);
			record.setImageHeight(opts.outHeight);
			record.setImageWidth(opts.outWidth);
			record.setFilename(emoFileName);
			record.setFileSize((int) FileUtils2.getFileSize(emoFilePath));
			record.setMimeType("emotion/" + emoTitle);
			attachment = record;
			showImageAttachment(record, null);
			updateSendState();
			EmotionUtils.saveNameAsync(this, styleTitle, emoPackageVersion);
		}
	}

	/**
	 * Drops every form of pending attachment at once: the single record, the text carried with it
	 * and the multi-image list. The list is cleared in place, so a caller holding the same
	 * ArrayList sees it empty as well.
	 */
	@Override
	public final void onAttachmentCleared() {
		attachment = null;
		pendingText = null;
		if (attachmentUris != null) {
			attachmentUris.clear();
		}
	}

	/**
	 * Opens the multi-image preview. It is created and pushed onto the switcher only on first use,
	 * with animations off so the switch is instant. On every call it is refreshed, every Uri in
	 * attachmentUris is added again, and the current schedule time and caption are copied in.
	 */
	@Override
	public final void onAttachmentImageClick() {
		if (attachmentPreview == null) {
			attachmentPreview = new MultiImagePreview(this, 15);
			switcher.addView(attachmentPreview);
			switcher.setInAnimation(null);
			switcher.setOutAnimation(null);
			switcher.showPrevious();
		}
		attachmentPreview.refresh();
		if (attachmentUris != null) {
			for (int i = 0; i < attachmentUris.size(); i++) {
				attachmentPreview.addImage(attachmentUris.get(i));
			}
		}
		attachmentPreview.setSendAtTime(inputView.getSendAtTime());
		attachmentPreview.setCaption(inputView.getInputText().toString());
	}

	/**
	 * Refreshes the send button first, then forgets the record only when neither editor slides nor
	 * a preview remain, so removing one of several items keeps the current attachment.
	 */
	@Override
	public final void onAttachmentRemoved() {
		updateSendState();
		if (!hasAttachmentContent()) {
			attachment = null;
		}
	}

	/**
	 * Turns the fixed temporary recording into an attachment. The file is renamed to a random hex
	 * name built from the bits of Math.random() plus .amr, so the next recording to the same
	 * temporary path leaves it alone. A failed or null record shows the unsupported-format toast
	 * and keeps the previous attachment.
	 */
	@Override
	public final void onAudioReady(int duration) {
		File tempAudioFile = new File(AttachmentPaths.externalRoot, "youni_audio.amr");
		String fileName = Long.toHexString(Double.doubleToLongBits(Math.random())) + ".amr";
		tempAudioFile.renameTo(new File(AttachmentPaths.externalRoot, fileName));
		AttachmentRecord record = null;
		try {
			record = AttachmentHelper.createAudioAttachmentFromSource(this, duration, fileName);
		} catch (AttachmentException e) {
			e.printStackTrace();
		}
		if (record == null) {
			Toast.makeText(this, R.string.unsupported_attachment_format, Toast.LENGTH_SHORT)
					.show();
		} else {
			attachment = record;
			showAudioAttachment(attachment, null);
		}
	}

	@Override
	public final void onEditClicked() {
		RecipientsView view = this.recipientsView;
		view.isInputVisible();
	}

	@Override
	public final void onEditClicked2() {
	}

	/**
	 * Runs connectivity checks when the editor is touched, until one warning has been shown. On a
	 * connected network whose extra info contains 'wap', a single-SIM device whose operator code
	 * is outside the three listed gets the WAP tip. On any other connected network, a foreign
	 * recipient number gets the may-fail tip. With no connection the toast is airplane mode, else
	 * noNetwork, else no SIM, checked in that order.
	 */
	@Override
	public final void onEditTouched() {
		if (checkNetwork) {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// 查询网络制式
				String type = info.getExtraInfo();
				if (type != null && type.toLowerCase().contains("wap")) {
					if (!DualSimManager.getInstance(this.getApplicationContext()).isSupportedDualSim()) {
						String operator = DualSimManager.getInstance(this).getSimOperator();
						// The listed operator codes get no toast and leave checkNetwork set, so
						// the check runs again on the next touch.
						if ("46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator)) {
						} else {
							Toast.makeText(getApplicationContext(), R.string.tip_for_wap, Toast.LENGTH_LONG).show();
							checkNetwork = false;
						}
					}
				} else {
					// 如果有号码可能发送失败，则提示用户
					String[] recipients = getRecipientNumbers();
					// getRecipientNumbers returns null when there are no recipients or a number is
					// invalid, and then no foreign-number check runs; it may also add the typed
					// search text to the recipient list.
					if (recipients != null) {
						for (String number : recipients) {
							if (PhoneNumberUtils2.isForeignNumber(number)) {
								Toast.makeText(getApplicationContext(), R.string.send_may_failed, Toast.LENGTH_LONG).show();
								checkNetwork = false;
								break;
							}
						}
					}
				}
			} else {
				if (Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
					Toast.makeText(getApplicationContext(), R.string.air_mode, Toast.LENGTH_LONG).show();
				} else if (noNetwork) {
					Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_sim, Toast.LENGTH_LONG).show();
				}
				checkNetwork = false;
			}
		}
	}

	@Override
	public final void onEmotionsOpened() {
	}

	/**
	 * Previews the chosen emoticon through the EmotionPreview helper created in onCreate;
	 * onPluginsChanged dismisses that same helper.
	 */
	@Override
	public final void onEmotionItemSelected(EmotionPackageInfo emoInfo, View emoImage) {
		EmotionUtils.showPreview(popupHelper, emoInfo, emoImage);
	}

	/**
	 * A picked location replaces any attachment, because setLocationText clears it, and then the
	 * send button is refreshed.
	 */
	public final void onLocationPicked(String place) {
		setLocationText(place);
		updateSendState();
	}

	@Override
	public final void onMoreOpened() {
	}

	@Override
	public final void onPhotoRequested() {
	}

	@Override
	public final void onPluginsChanged() {
		popupHelper.dismiss();
	}

	/**
	 * Offers the force-send popup on a long press. It appears only when dual SIM is unsupported,
	 * no SIM is selected or the selected SIM is the default, no send time is scheduled and
	 * airplane mode is off. The popup is inflated once and reused, and its buttons route to
	 * onClick. It is anchored bottom-right: at density 2 with an input 96 px high, the offsets are
	 * x = 22 and y = 4*2+96 = 104 px.
	 */
	@Override
	public final void onSendLongPress() {
		if (!DualSimManager.getInstance(getApplicationContext()).isSupportedDualSim() || simIndex == -1
				|| simIndex == DualSimManager.getInstance(getApplicationContext()).getDefaultSim()) {
			if (inputView.getSendAtTime() == -1L && !NetworkUtils.isAirplaneModeOn(AppContext.getInstance())) {
				if (editorFocused) {
					forcePopupShown = true;
				}
				if (forcePopup == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View popupView = inflater.inflate(R.layout.sms_force_popup, null);
					forcePopup = new PopupWindow(popupView, -2, -2, true);
					forcePopup.setBackgroundDrawable(new BitmapDrawable());
					View forceSend = popupView.findViewById(R.id.sms_force_send);
					View forceCancel = popupView.findViewById(R.id.sms_force_cancel);
					forceSend.setOnClickListener(this);
					forceCancel.setOnClickListener(this);
				}
				// Skips showing while the input view has no window token, because showAtLocation
				// places the popup in that view's window.
				if (inputView.getWindowToken() != null) {
					float density = getResources().getDisplayMetrics().density;
					int topMargin = (int) (4.0F * density + inputView.getHeight());
					forcePopup.showAtLocation(
							inputView,
							Gravity.BOTTOM | Gravity.RIGHT,
							(int) (11.0F * density),
							topMargin);
				}
			}
		}
	}

	/**
	 * Entry point for sending. With no chosen recipients and no valid address in the search box,
	 * it opens the contact picker instead. Otherwise the numbers are validated. With more than one
	 * number and a ready network API, a dialog asks whether to send as a group and sets groupSend
	 * before send runs; either answer still sends.
	 */
	@Override
	public final void onSendRequested(final int mode) {
		// forceSend survives only for a send started from the force popup; any other send clears
		// it.
		if (forcePopup == null || !forcePopup.isShowing()) {
			forceSend = false;
		}
		boolean hasRecipients;
		if (recipientsView.getRecipientsList().isEmpty()) {
			hasRecipients = false;
		} else {
			hasRecipients = true;
		}
		if (!hasRecipients && !RecipientsEditor.isValidAddress(recipientsView.getSearchText())) {
			recipientsView.openContactPicker();
		} else {
			final String[] recipients = getRecipientNumbers();
			if (recipients != null) {
				// Reset before the dialog, so the answer from an earlier send does not carry into
				// this one.
				groupSend = false;
				if (recipients.length > 1 && groupInfo != null && groupInfo.isReady()) {
					new YNAlertDialog.Builder(this).setMessage(R.string.info)
							.setTitle(R.string.group_take_recipients_dialog_message)
							.setPositiveButton(R.string.group_take_recipients_dialog_yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											groupSend = true;
											send(recipients, mode);
										}
									})
							.setNegativeButton(R.string.group_take_recipients_dialog_no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											groupSend = false;
											send(recipients, mode);
										}
									}).show();
				} else {
					send(recipients, mode);
				}
			}
		}
	}

	/**
	 * Besides refreshing the send button, clearing the schedule drops waitingSchedule, so a later
	 * request 53 result no longer sends the parked text.
	 */
	@Override
	public final void onTextChanged() {
		updateSendState();
		if (inputView.getSendAtTime() == -1L) {
			waitingSchedule = false;
		}
	}

	@Override
	public final void onTextEditStarted() {
	}

	@Override
	public final void onUpdate() {
		updateSendState();
	}

	/**
	 * Forwards keyboard changes to the recipients view and, while it is visible, to the input
	 * view; hiding the keyboard also closes a force popup that was opened while it was up.
	 */
	@Override
	public final void onKeyboardVisibilityChanged(boolean showed) {
		editorFocused = showed;
		recipientsView.updateInputMode(showed, inputView.getMode());
		if (inputView.getVisibility() == View.VISIBLE) {
			if (showed) {
				inputView.onKeyboardShown();
			} else {
				if (forcePopupShown) {
					dismissForcePopup();
				}
				inputView.onKeyboardHidden();
			}
		}
	}

	@Override
	public final void onVoiceStarted() {
	}

	private FrameLayoutThatDetectsSoftKeyboard rootLayout;
	private PopupWindow forcePopup;

	/** 是否群发 */
	private boolean groupSend;

	/**
	 * 立即发送
	 */
	private void send(final String[] recipients, int mode) {
		// Mode 0 sends the typed text, or the MMS draft when one exists. Any other mode sends
		// pendingText as the body and the typed text as the caption.
		if (mode == 0) {
			final String preview_text = inputView.getInputText().toString();
			// An empty message is rejected only when there is no attachment content either;
			// whitespace-only text counts as empty.
			if (!hasAttachmentContent() && TextUtils.isEmpty(preview_text.trim())) {
				Toast.makeText(this, R.string.empty_message_warning,
						Toast.LENGTH_SHORT).show();
			} else if (mmsDraft != null) {
				// Only the first recipient is checked for the krobot_001 address, and a match
				// stops the MMS send with a toast.
				if (recipients[0].contains("krobot_001")) {
					Toast.makeText(this, R.string.mms_send_to_secretary,
							Toast.LENGTH_SHORT).show();
				} else {
					// Copied into finals so that the background thread uses the persister, draft
					// and request as they are now.
					final PduPersister sender = mmsClient;
					final MmsSession mmsDraft = this.mmsDraft;
					final SendReq req = new SendReq();

					int count = recipients.length;
					EncodedStringValue[] temp;
					// With zero recipients the To header is left unset; send is reached only with
					// a non-null array from getRecipientNumbers, which is never empty.
					if (count > 0) {
						temp = new EncodedStringValue[count];
						for (int i = 0; i < count; i++) {
							temp[i] = new EncodedStringValue(recipients[i]);
						}
					} else {
						temp = null;
					}

					if (temp != null) {
						req.setTo(temp);
					}
					if (!TextUtils.isEmpty(preview_text)) {
						req.setSubject(new EncodedStringValue(preview_text));
					}
					// The MMS Date header counts seconds, so the millisecond clock is divided by
					// 1000.
					req.setDate(System.currentTimeMillis() / 1000);
					mmsDraft.prepareForSend();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Receives a clone because threadIdFor rewrites its array in place
							// with a '+' and network prefix; the original numbers stay intact for
							// the conversation opened below.
							sendMms(RecipientsActivity.this, recipients.clone(), null, sender, mmsDraft, req);
						}
					}).start();
					Toast.makeText(this, R.string.mms_sending_notification,
							Toast.LENGTH_SHORT).show();
					// The conversation opened after sending points at the primary recipient: index
					// 0 for a single recipient, otherwise the index from
					// MessageSender.getPrimaryIndex. The recipient-list entry at that index
					// supplies the display name.
					ConversationInfo conversationInfo = new ConversationInfo();
					int scrollTo = 0;
					if (recipients.length > 1) {
						conversationInfo.recipients = recipients;
						scrollTo = contactManager.getPrimaryIndex(recipients);
					}

					conversationInfo.address = recipients[scrollTo];
					conversationInfo.displayName = this.recipientsView.getRecipientsList().get(scrollTo).getDisplayName();
					conversationInfo.resolveDisplayName(this, recipients[scrollTo]);
					inputView.setInputText("");
					inputView.setSendEnabled(false);
					Intent localIntent = new Intent(this, ChatActivity.class);
					localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					localIntent.putExtra("item", conversationInfo);
					startActivity(localIntent);
					// With CLEAR_TOP and finish(), the chat screen takes the place of this compose
					// screen.
					finish();
				}
			} else {
				sendMessage(recipients, preview_text, "", 0);
			}
		} else {
			final String preview_text = inputView.getInputText().toString();
			sendMessage(recipients, pendingText, preview_text, 0);
		}
	}

	/**
	 * Shows preview type 2 with no image; a null or empty title falls back to a caption with the
	 * formatted file size.
	 */
	private void showAudioAttachment(AttachmentRecord record, String title) {
		if (TextUtils.isEmpty(title)) {
			String attachmentInfo = getString(R.string.attachment_preview_info_size,
					FileUtils2.formatSize(record.getFileSize()));
			inputView.showAttachmentPreview(2, null, attachmentInfo);
		} else {
			inputView.showAttachmentPreview(2, null, title);
		}
	}

	/**
	 * Shows preview type 3 for a generic file. The stored filename starts with a prefix that
	 * substring(15) drops to get the path: attachFile builds it as ':' + currentTimeMillis + ':',
	 * which is 15 characters while the timestamp has 13 digits. Files of category 2 get a micro
	 * video thumbnail on API 8 and later, saved as file_icon.png under externalRoot and recycled
	 * once saved. Other categories show no icon.
	 */
	private void showFileAttachment(AttachmentRecord record, String title) {
		Uri fileIconUri = null;
		Bitmap fileIcon = null;
		int type = FileUtils.getFileCategory(new File(record.getFilename().substring(15)));
		switch (type) {
		case 2:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				fileIcon = ThumbnailUtils.createVideoThumbnail(record.getFilename().substring(15),
						MediaStore.Video.Thumbnails.MICRO_KIND);
			}
			break;
		}
		if (fileIcon != null) {
			BitmapUtils2.saveBitmap(this, fileIcon, "file_icon.png");
			fileIconUri = Uri.fromFile(new File(AttachmentPaths.externalRoot, "file_icon.png"));
			fileIcon.recycle();
		}
		if (TextUtils.isEmpty(title)) {
			String fileSize = FileUtils2.formatSize(record.getFileSize());
			String fileName = record.getFilename().substring(15);
			fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
			// Names over 10 characters keep at most 10 characters before the extension:
			// 'holiday_photos.jpeg' has its dot at 14 and becomes 'holiday_ph....jpeg', and a name
			// with no dot, or one that starts with a dot, is cut to 10 characters plus '...'.
			if (fileName.length() > 10) {
				int index = fileName.lastIndexOf(".");
				if (index > 0) {
					fileName = fileName.substring(0, Math.min(index, 10)) + "..."
							+ fileName.substring(index);
				} else {
					fileName = fileName.substring(0, 10) + "...";
				}
			}
			String attachmentInfo = getString(R.string.file_preview_info, fileName, fileSize);
			inputView.showAttachmentPreview(3, fileIconUri, attachmentInfo);
		} else {
			inputView.showAttachmentPreview(3, fileIconUri, title);
		}
	}

	/**
	 * Pre-fills the screen from a forwarded message id. An SMS is reloaded through MessageSender,
	 * its link or delimiter markup is stripped, and its subject is matched against attachment
	 * kinds in turn (file id, JPEG, audio, video, text, emoticon). Each kind rebuilds an
	 * AttachmentRecord from the server copy when AttachmentDao knows one and from local files
	 * otherwise. An MMS is loaded from the system store and bound to an AttachmentEditor. Branches
	 * that build an attachment return early, so the card and plain-text handling at the end runs
	 * only when none matched.
	 */
	private void loadForwardMessage(Intent intent, long messageId) {
		AttachmentRecord _attachment = null;
		int slideshowType = 0;
		// getExtras() is non-null here, because onCreate calls this only from inside a non-null
		// extras bundle.
		boolean isMms = intent.getExtras().getBoolean("mms");
		if (!isMms) {
			MessageObject messageObject = MessageSender.getInstance().loadCleanMessage(
					Long.toString(messageId));
			if (null != messageObject) {
				String text = messageObject.getBody();
				// A two-element split means the body carried group recipients; only the first part
				// is kept as the text.
				String[] newRecipients = GroupRecipients.splitRecipientsFromBody(text);
				if (newRecipients != null && newRecipients.length == 2) {
					text = newRecipients[0];
				}
				// modifyText becomes the body with the attachment link removed and serves as the
				// caption. text keeps the full body, and plain messages get the forwarder's name
				// as a prefix.
				String modifyText = text;
				if (!TextUtils.isEmpty(text)) {
					int beginIndex = -1;
					int endIndex = -1;
					boolean isAttachment = true;

					// Each bracket style, with or without a space, sets beginIndex one past the
					// opening bracket and endIndex on the closing one. In the spaced forms the
					// search finds the space before the closing bracket, and the +1 moves onto the
					// bracket. Both pipe forms look for ' |' as the closing mark.
					if (text.startsWith("[http://n.shortlink.example/")) {
						beginIndex = text.indexOf("[http://n.shortlink.example/") + 1;
						endIndex = text.indexOf("]");
					} else if (text.startsWith("[ http://n.shortlink.example/")) {
						beginIndex = text.indexOf("[ http://n.shortlink.example/") + 1;
						endIndex = text.indexOf(" ]") + 1;
					} else if (text.startsWith("<http://n.shortlink.example/")) {
						beginIndex = text.indexOf("<http://n.shortlink.example/") + 1;
						endIndex = text.indexOf(">");
					} else if (text.startsWith("< http://n.shortlink.example/")) {
						beginIndex = text.indexOf("< http://n.shortlink.example/") + 1;
						endIndex = text.indexOf(" >") + 1;
					} else if (text.startsWith("{http://n.shortlink.example/")) {
						beginIndex = text.indexOf("{http://n.shortlink.example/") + 1;
						endIndex = text.indexOf("}");
					} else if (text.startsWith("{ http://n.shortlink.example/")) {
						beginIndex = text.indexOf("{ http://n.shortlink.example/") + 1;
						endIndex = text.indexOf(" }") + 1;
					} else if (text.startsWith("(http://n.shortlink.example/")) {
						beginIndex = text.indexOf("(http://n.shortlink.example/") + 1;
						endIndex = text.indexOf(")");
					} else if (text.startsWith("( http://n.shortlink.example/")) {
						beginIndex = text.indexOf("( http://n.shortlink.example/") + 1;
						endIndex = text.indexOf(" )") + 1;
					} else if (text.startsWith("|http://n.shortlink.example/")) {
						beginIndex = text.indexOf("|http://n.shortlink.example/") + 1;
						endIndex = text.indexOf(" |") + 1;
					} else if (text.startsWith("| http://n.shortlink.example/")) {
						beginIndex = text.indexOf("| http://n.shortlink.example/") + 1;
						endIndex = text.indexOf(" |") + 1;
					} else {
						isAttachment = false;
						// Without a link, the markup sought is a segment between two NUL
						// characters; indexOf(0) searches for the character with code 0.
						beginIndex = text.indexOf(0);
						endIndex = text.indexOf(0, beginIndex + 1);
					}

					// For a link, the bracketed part is cut out and everything from the last '('
					// onward is dropped. For example, '[<link>] photo (12KB)' becomes ' photo
					// (12KB)' and then ' photo '. A '(' at index 0 empties the caption.
					if (beginIndex != -1 && endIndex != -1 && endIndex > beginIndex) {
						if (isAttachment) {
							modifyText = text.substring(0, --beginIndex) + text.substring(++endIndex);
							endIndex = modifyText.lastIndexOf("(");
							if (endIndex > 0) {
								modifyText = modifyText.substring(0, endIndex);
							} else if (endIndex != -1) {
								modifyText = "";
							}
						} else {
							// For a NUL-delimited segment, the segment and both NULs are removed,
							// and the forward name, when given, is put in brackets in front.
							String strippedText = text.substring(0, beginIndex) + text.substring(++endIndex,
									text.length());
							String recipientName = intent.getStringExtra("forward_message_name");
							if (!TextUtils.isEmpty(recipientName)) {
								text = "[" + recipientName + "]" + strippedText;
							} else {
								text = strippedText;
							}
						}
					} else {
						// With no markup, the body stays whole and only the bracketed forward name
						// is added.
						String recipientName = intent.getStringExtra("forward_message_name");
						if (!TextUtils.isEmpty(recipientName)) {
							text = "[" + recipientName + "]" + text;
						}
					}
				}
				// A map message becomes a location preview instead of text, with no attachment
				// lookup.
				if (AttachmentHelper.isMapMessage(text)) {
					setLocationText(text);
				} else {
					// The subject holds the attachment path; a null subject goes straight to the
					// card and plain-text handling below.
					String attachmentPath = messageObject.getSubjectNumber();
					if (attachmentPath != null) {
						if (AttachmentHelper.isFileIdMessage(attachmentPath)) {
							// For a file id, the path after the 15-character prefix is the local
							// file, and a server URL from AttachmentDao is reused when there is
							// one. The value named duration is the file size, and a size of 0 on
							// either route yields no attachment and the can-not-forward toast.
							pendingText = modifyText;
							AttachmentRecord draftAttachment = AttachmentDao.findByFilename(this,
									attachmentPath);
							String fileName = attachmentPath.substring(15);
							if (draftAttachment != null && draftAttachment.getServerUrl() != null) {
								int duration = draftAttachment.getFileSize();
								if (duration == 0) {
									duration = (int) FileUtils2.getFileSize(fileName);
								}
								if (duration > 0) {
									try {
										// A fresh ':' + time + ':' prefix is built around the
										// path, matching the 15 characters that showFileAttachment
										// strips.
										_attachment = AttachmentHelper.createUnknownFileAttachment(
												this,
												duration,
												":" + System.currentTimeMillis() + ":" + fileName,
												draftAttachment.getServerUrl());
									} catch (AttachmentException e) {
										e.printStackTrace();
									}
								}
							} else {
								int duration = (int) FileUtils2.getFileSize(fileName);
								if (duration > 0) {
									try {
										_attachment = AttachmentHelper.createUnknownFileAttachmentByName(
												this,
												duration,
												":" + System.currentTimeMillis() + ":" + fileName);
									} catch (AttachmentException e) {
										e.printStackTrace();
									}
								}
							}
							if (_attachment == null) {
								Toast.makeText(this, R.string.can_not_forward, Toast.LENGTH_SHORT)
										.show();
							} else {
								attachment = _attachment;
								showFileAttachment(attachment, modifyText);
							}
							return;
						} else if (AttachmentHelper.isJpegFile(attachmentPath)) {
							// For a JPEG, attachmentImage records whether the large copy is
							// available, and showImageAttachment then picks attachmentImageDir
							// over thumbnailDir for the preview Uri.
							boolean attachmentImage = false;
							pendingText = modifyText;
							AttachmentRecord draftAttachment = AttachmentDao.findByFilename(this,
									attachmentPath);
							if (draftAttachment != null && draftAttachment.getServerUrl() != null) {
								attachmentImage = true;
								try {
									_attachment = AttachmentHelper.createImageAttachmentFromFile(
											this,
											draftAttachment.getImageHeight(),
											draftAttachment.getImageWidth(),
											attachmentPath,
											draftAttachment.getServerUrl(),
											draftAttachment.getThumbnailServerUrl());
								} catch (AttachmentException e) {
									e.printStackTrace();
								}
							} else {
								// Without a remote copy, the image is rebuilt from attachmentImageDir
								// and then from thumbnailDir. The "large" preview flag is set only
								// when the large copy existed.
								Bitmap originalBitmap = BitmapUtils2.loadBitmapFile(attachmentPath,
										AttachmentPaths.attachmentImageDir);
								if (originalBitmap == null) {
									originalBitmap = BitmapUtils2.loadBitmapFile(attachmentPath,
											AttachmentPaths.thumbnailDir);
								} else {
									attachmentImage = true;
								}
								try {
									_attachment = AttachmentHelper.createImageAttachment(this, originalBitmap);
								} catch (AttachmentException e) {
									e.printStackTrace();
								}
							}
							if (_attachment == null) {
								Toast.makeText(this, R.string.can_not_forward, Toast.LENGTH_SHORT)
										.show();
							} else {
								attachment = _attachment;
								showImageAttachment(_attachment, attachmentImage, modifyText);
							}
							return;
						} else if (AttachmentHelper.isAudioFile(attachmentPath)) {
							pendingText = modifyText;
							int portId = 0;
							int lastIndex = attachmentPath.lastIndexOf('_');
							int length = attachmentPath.length();
							// A number between the last '_' and the last five characters becomes
							// portId. With 'rec_30abcde', lastIndex is 3 and length is 11, so
							// substring(4, 6) yields '30'. When there is no room between them,
							// portId stays 0.
							if (lastIndex != -1 && lastIndex + 1 < length - 5) {
								portId = Integer.parseInt(attachmentPath.substring(lastIndex + 1,
										length - 5));
							}
							AttachmentRecord draftAttachment = AttachmentDao.findByFilename(this,
									attachmentPath);
							if (draftAttachment != null && draftAttachment.getServerUrl() != null) {
								try {
									_attachment = AttachmentHelper.createAudioAttachment(this, portId, attachmentPath,
											draftAttachment.getServerUrl());
								} catch (AttachmentException e) {
									e.printStackTrace();
								}
							} else {
								try {
									_attachment = AttachmentHelper.createAudioAttachmentFromFile(this, portId, attachmentPath);
								} catch (AttachmentException e) {
									e.printStackTrace();
								}
							}
							if (_attachment == null) {
								Toast.makeText(this, R.string.can_not_forward, Toast.LENGTH_SHORT)
										.show();
							} else {
								attachment = _attachment;
								showAudioAttachment(attachment, modifyText);
							}
							return;
						} else if (AttachmentHelper.isVideoFile(attachmentPath)) {
							pendingText = modifyText;
							int portId = 0;
							int lastIndex = attachmentPath.lastIndexOf('_');
							int length = attachmentPath.length();
							// Same suffix parsing as the audio branch.
							if (lastIndex != -1 && lastIndex + 1 < length - 5) {
								portId = Integer.parseInt(attachmentPath.substring(lastIndex + 1,
										length - 5));
							}
							AttachmentRecord draftAttachment = AttachmentDao.findByFilename(this,
									attachmentPath);
							// The remote route needs both a server URL and a thumbnail URL.
							// Otherwise the video and its sibling .jpg are copied with
							// FileUtils2.copyFile to names built from the current millisecond
							// time, keeping the .3gp or .mp4 extension, before the attachment is
							// built from the path.
							if (draftAttachment != null && draftAttachment.getServerUrl() != null
									&& draftAttachment.getThumbnailServerUrl() != null) {
								try {
									_attachment = AttachmentHelper.createVideoAttachment(this, portId, attachmentPath,
											draftAttachment.getServerUrl(), draftAttachment.getThumbnailServerUrl());
								} catch (AttachmentException e) {
									e.printStackTrace();
								}
							} else {
								long createTime = System.currentTimeMillis();
								if (attachmentPath.endsWith(".3gp")) {
									FileUtils2.copyFile(attachmentPath, AttachmentPaths.videoDir,
											createTime + ".3gp", AttachmentPaths.videoDir);
									FileUtils2.copyFile(attachmentPath.replace("3gp", "jpg"),
											AttachmentPaths.videoDir, createTime + ".jpg",
											AttachmentPaths.videoDir);
								} else {
									FileUtils2.copyFile(attachmentPath, AttachmentPaths.videoDir,
											createTime + ".mp4", AttachmentPaths.videoDir);
									FileUtils2.copyFile(attachmentPath.replace("mp4", "jpg"),
											AttachmentPaths.videoDir, createTime + ".jpg",
											AttachmentPaths.videoDir);
								}
								try {
									_attachment = AttachmentHelper.createVideoAttachmentFromName(this, portId, attachmentPath);
								} catch (AttachmentException e) {
									e.printStackTrace();
								}
							}
							if (_attachment == null) {
								Toast.makeText(this, R.string.can_not_forward, Toast.LENGTH_SHORT)
										.show();
							} else {
								attachment = _attachment;
								// The thumbnail sits next to the video in videoDir, with 'mp4' or
								// '3gp' in the filename replaced by 'jpg'.
								Uri thumbUri;
								if (attachment.getFilename().endsWith(".mp4")) {
									thumbUri = Uri.fromFile(new File(AttachmentPaths.videoDir, attachment
											.getFilename().replace("mp4", "jpg")));
								} else {
									thumbUri = Uri.fromFile(new File(AttachmentPaths.videoDir, attachment
											.getFilename().replace("3gp", "jpg")));
								}
								// Without a caption, the video preview text combines the size with
								// the record's image width and height, held in variables named
								// versionCode and freeLevel.
								if (TextUtils.isEmpty(modifyText)) {
									String attachmentSize = FileUtils2.formatSize(_attachment.getFileSize());
									int versionCode = _attachment.getImageWidth();
									int freeLevel = _attachment.getImageHeight();
									String attachmentInfo = getString(R.string.attachment_preview_info,
											attachmentSize, versionCode, freeLevel);
									inputView.showAttachmentPreview(4, thumbUri, attachmentInfo);
								} else {
									inputView.showAttachmentPreview(4, thumbUri, modifyText);
								}
							}
							return;
						} else if (AttachmentHelper.isTextFile(attachmentPath)) {
							// A text attachment applies only when the file exists in textDir, and
							// then its full text goes into the input box. Otherwise control falls
							// through to the card and plain-text handling.
							if (FileUtils2.existsIn(attachmentPath, AttachmentPaths.textDir)) {
								String forwardText = AttachmentHelper.getFullDisplayText(attachmentPath);
								inputView.setInputText(forwardText);
								return;
							}
						} else if (AttachmentHelper.isEmoticonFile(attachmentPath)) {
							// An emoticon path is relative to emotionDir. When the split name has
							// three parts, the third becomes the 'emotion/<n>' MIME type that
							// sendMessage reads.
							pendingText = modifyText;
							String attachmentPathWithSdcard = AttachmentPaths.emotionDir + File.separator
									+ attachmentPath;
							AttachmentRecord _attach = new AttachmentRecord();
							// 获取表情图片尺寸
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(attachmentPathWithSdcard, opts);
							_attach.setImageHeight(opts.outHeight);
							_attach.setImageWidth(opts.outWidth);
							_attach.setFilename(attachmentPath);
							_attach.setFileSize((int) FileUtils2.getFileSize(attachmentPathWithSdcard));
							String versions[] = EmotionUtils.splitEmoFileName(attachmentPath);
							if (versions.length == 3) {
								_attach.setMimeType("emotion/" + versions[2]);
							}
							attachment = _attach;
							showImageAttachment(_attach, null);
							return;
						}
					}
					// A body starting with the card marker restores the card preview from its
					// parsed fields, but only when a phone field is present. Any other body goes
					// into the input box as text, with the forward-name prefix.
					if (modifyText.startsWith("youni名片")) {
						pendingText = modifyText;
						if (modifyText.startsWith("youni名片")) {
							HashMap<String, String> info = MiniPageContactHelper
									.parseCardText(modifyText);
							String _name = info.get("姓名");
							String _number = info.get("电话");
							if (!TextUtils.isEmpty(_number)) {
								showVcard(_name, _number);
							}
						}
					} else {
						inputView.setInputText(text);
					}
				}
			}
		} else {
			try {
				// Loads the PDU for this message id from the system MMS store; a non-null subject
				// becomes the input text.
				Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
				MultimediaMessagePdu mmsItem = (MultimediaMessagePdu) this.mmsClient.load(uri);

				if (mmsItem.getSubject() != null) {
					inputView.setInputText(mmsItem.getSubject().getString());
				}

				// The body is parsed, exported to a PDU and parsed again, so the session bound
				// below is built from exportPdu's output.
				MmsSession mmsSession = MmsSession.fromPdu(this, MmsSession.fromPdu(this, mmsItem.getBody()).exportPdu(this));
				// 确认mms session
				int type = MmsUtils.getSlideshowType(mmsSession);
				// getSlideshowType returns -1 when it recognises nothing; slideshowType then stays
				// 0 and mmsDraft keeps its value.
				if (type != -1) {
					slideshowType = type;
				}

				// 创建文本编辑view
				if (attachmentEditor == null) {
					// The editor is created once and reused for later forwards, with this activity
					// as its listener.
					attachmentEditor = new AttachmentEditor(this, this.uiHandler, findViewById(R.id.attachment_editor));
					attachmentEditor.setListener(this);
				}

				MmsSession draftSession;
				if (mmsSession == null) {
					// 新建mms draft
					draftSession = MmsSession.createEmpty(this);
					MmsSlide slideN = new MmsSlide(draftSession);
					MmsPart part = new MmsPart(this, "text/plain", "text_0.txt", draftSession
							.getLayout().getTextRegion());
					slideN.addPart(part);
					draftSession.addSlide(slideN);
					mmsDraft = null;
				} else {
					draftSession = mmsSession;
				}

				// Slide 0 must exist and carry a text part before binding, so an empty session
				// gets one slide and a missing text part is added.
				if (draftSession != null) {
					// 绑定slide
					if (draftSession.size() == 0) {
						MmsSlide slideN = new MmsSlide(draftSession);
						draftSession.addSlide(slideN);
					}
					if (!draftSession.getSlide(0).hasText()) {
						MmsPart part = new MmsPart(this, "text/plain", "text_0.txt", draftSession
								.getLayout().getTextRegion());
						draftSession.getSlide(0).addPart(part);
					}
					attachmentEditor.bindSession(draftSession, slideshowType);
				}

				// Only a recognised slideshow turns on the MMS send path.
				if (slideshowType > 0) {
					mmsDraft = mmsSession;
				}
			} catch (MmsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Preference key for text typed before any recipient was chosen. onStop writes it, onCreate
	 * restores it, and an empty string means there is no draft.
	 */
	private static final String RECIPIENTS_ACTIVITY_DRAFT = "recipients_activity_draft";

	/**
	 * Visible only on dual-SIM devices, where its label reads SIM1 for simIndex 0 and SIM2 for 1.
	 */
	Button simSwitchButton;
	/**
	 * Holds the compose layout and any pushed MultiImagePreview; showPrevious reveals a preview
	 * and showNext returns to compose, each with animations cleared first.
	 */
	private ViewAnimator switcher;
	private MultiImagePreview attachmentPreview;
	/** 没有网络 */
	boolean noNetwork;

	BackgroundFunctionsView backgroundView;
	LinearLayout foregroundView;
	ImageView separatorView;

	/**
	 * Emoticon preview helper created in onCreate and shared by onEmotionItemSelected and
	 * onPluginsChanged.
	 */
	private EmotionUtils.EmotionPreview popupHelper;

	public final RecipientList getRecipientsList() {
		return recipientsView.getRecipientsList();
	}

	/**
	 * Attachment content means editor slides from a forwarded MMS or a visible attachment preview
	 * in the input view; typed text alone does not count.
	 */
	private boolean hasAttachmentContent() {
		return (this.attachmentEditor != null && this.attachmentEditor.getSlideCount() > 0)
				|| this.inputView.isAttachmentPreviewVisible();
	}

	/**
	 * Collects the numbers to send to. On every call, a valid address still in the search box is
	 * first added to the recipient list. Returns null when there are no numbers, or when any
	 * number fails NumberFormatUtils.isValidNumber and, after its separators are stripped, also
	 * fails the well-formed SMS check; that case shows a toast. Numbers that fail only the first
	 * check are replaced in the returned array by their stripped form.
	 */
	private String[] getRecipientNumbers() {
		String search = recipientsView.getSearchText();
		RecipientList recipientList = recipientsView.getRecipientsList();
		if (RecipientsEditor.isValidAddress(search)) {
			recipientList.addRecipient(search, search, 0L);
		}

		String[] recipients = recipientList.getNumbers();
		if (recipients == null || recipients.length == 0) {
			return null;
		}

		for (int i = 0; i < recipients.length; i++) {
			if (!NumberFormatUtils.isValidNumber(recipients[i])) {
				recipients[i] = PhoneNumberUtils2.stripSeparators(recipients[i]);
				if (!PhoneNumberUtils2.isWellFormedSmsAddress(recipients[i])) {
					Toast.makeText(this, R.string.invalid_phonenumber_warning, Toast.LENGTH_SHORT)
							.show();
					return null;
				}
			}
		}
		return recipients;
	}

	/**
	 * 发送普通信息；savebtn 为 0 时先检查是否需要提示定时发送
	 */
	private void sendMessage(String[] recipients, String preview_text,
			final String caption_text, final int savebtn) {
		// With savebtn 0, the scheduled-send tip may take over. That happens when the prompt limit
		// is not reached, no send time is set, the cancel-tip window allows it and at least one
		// recipient is a known contact who has not seen the tip. Then dialog 4 opens, each such
		// recipient's prompt is counted, and the text is parked in SendAtTimeTip without sending.
		// The dialog buttons or the request 53 result call back with savebtn 1, which skips the
		// tip.
		if (savebtn == 0) {
			boolean isInputOnTime;
			if (!SendAtTimeTip.hasReachedPromptLimit(this)) {
				String[] recipients1 = getRecipientNumbers();
				int length = recipients1.length;
				String[] recipients2 = new String[length];
				int tipCount = 0;
				int needTip = 0;
				for (int i = 0; i < length; i++) {
					if (ContactNameResolver.getInstance().lookup(this, recipients1[i], false) != null
							&& !SendAtTimeTip.isTipShown(recipients1[i])) {
						needTip = 1;
						recipients2[tipCount] = recipients1[i];
						tipCount++;
					}
				}

				if (needTip != 0 && this.inputView.getSendAtTime() == -1L
						&& SendAtTimeTip.isCancelTipTime() && tipCount > 0) {
					showDialog(4);
					for (int i = 0; i < tipCount; i++) {
						SendAtTimeTip.countPromptAndSave(recipients2[i], this);
					}
					isInputOnTime = true;
				} else {
					isInputOnTime = false;
				}
			} else {
				isInputOnTime = false;
			}
			if (isInputOnTime) {
				SendAtTimeTip.setSendAtTimePlain(
						preview_text,
						caption_text);
				return;
			}
		}
		// The conversation address is the primary recipient: index 0 for a single recipient,
		// otherwise the index from MessageSender.getPrimaryIndex.
		int scrollTo = 0;
		ConversationInfo conversationInfo = new ConversationInfo();
		if (recipients.length > 1) {
			conversationInfo.recipients = recipients;
			scrollTo = contactManager.getPrimaryIndex(recipients);
		}

		conversationInfo.address = recipients[scrollTo];
		conversationInfo.displayName = recipientsView.getRecipientsList().get(scrollTo).getDisplayName();
		conversationInfo.resolveDisplayName(this, recipients[scrollTo]);

		MessageObject messageObject = new MessageObject();
		messageObject.setAddress(recipients[scrollTo]);
		messageObject.setFullNumber(recipients[scrollTo]);
		messageObject.setGroupAddresses(recipients);
		messageObject.setGroupLocalNumbers(recipients);
		messageObject.setBody(preview_text);
		messageObject.setRead(true);
		messageObject.setGroup(recipients.length > 1);
		messageObject.setDate(Long.valueOf(System.currentTimeMillis()));
		messageObject.setSecretary(false);
		messageObject.setSimId(simIndex);
		messageObject.flagged = forceSend;
		// sortKey carries the scheduled send time, which is -1 when none is set.
		messageObject.sortKey = inputView.getSendAtTime();
		if (groupSend) {
			messageObject.normalizeSubject();
		}

		if (this.attachment != null) {
			messageObject.setSubject(this.attachment.getFilename());
			messageObject.setAttachment(this.attachment);
		}

		inputView.setInputText("");
		inputView.setSendEnabled(false);
		// Emoticon attachments become an emoticon message with an empty body. The type number
		// comes from the MIME suffix, then from the third part of the split filename when that
		// part is all digits, and defaults to 1; for example, 'emotion/3' gives 3. A file not
		// already in emotionDir is extracted first, and an extraction size of 0 or less ends the
		// method without sending.
		if (this.attachment != null
				&& !TextUtils.isEmpty(this.attachment.getMimeType())
				&& this.attachment.getMimeType().startsWith("emotion")) {
			String emoticonFileName = this.attachment.getFilename();
			int versionCode2 = 1;
			String emoticonFilePath2 = this.attachment.getMimeType().replace(
					"emotion/", "");
			if (TextUtils.isDigitsOnly(emoticonFilePath2)) {
				versionCode2 = Integer.parseInt(emoticonFilePath2);
			}
			String emotionName;
			String stylePath;
			if (!TextUtils.isEmpty(emoticonFileName) && AttachmentHelper.isEmoticonFile(emoticonFileName)) {
				String[] emoticonInfo = EmotionUtils
						.splitEmoFileName(emoticonFileName);
				versionCode2 = TextUtils.isDigitsOnly(emoticonInfo[2]) ? Integer
						.parseInt(emoticonInfo[2]) : versionCode2;
				emotionName = emoticonInfo[0];
				stylePath = emoticonInfo[1];
			} else {
				emotionName = "";
				stylePath = "";
			}
			String emoticonFilePath = AttachmentPaths.emotionDir + "/"
					+ emoticonFileName;
			if (FileUtils2.existsIn(emoticonFileName,
					AttachmentPaths.emotionDir)) {
				messageObject.setSubject(emoticonFileName);
			} else {
				if (EmotionCache.extractEmotion(
						emotionName, stylePath,
						emoticonFilePath) <= 0) {
					return;
				}
				messageObject.setSubject(emoticonFileName);
			}
			messageObject.setMessageType("youni");
			messageObject.setEmotion(true);
			messageObject.setEmotionId(stylePath);
			messageObject.setEmotionPkgId(emotionName);
			messageObject.setEmotionName(emotionName);
			messageObject.setEmotionType(versionCode2);
			messageObject.setBody("");
			this.attachment.setFilename(emoticonFileName);
			messageObject.setAttachment(this.attachment);
			startChat(caption_text, conversationInfo, messageObject);
		} else {
			startChat(caption_text, conversationInfo, messageObject);
		}
	}

	/**
	 * Opens GroupChatActivity when the message reports a group member and ChatActivity otherwise,
	 * passing the conversation, the message and the caption, then finishes this screen.
	 */
	private void startChat(String caption_text, ConversationInfo conversationInfo, MessageObject messageObject) {
		Class<?> localClass = messageObject.isGroupMember() ? GroupChatActivity.class : ChatActivity.class;
		Intent localIntent = new Intent(this, localClass);
		localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		localIntent.putExtra("item", conversationInfo);
		localIntent.putExtra("messageobject", messageObject);
		localIntent.putExtra("preview_text", caption_text);
		// With more than one selected image, the image already carried by the MessageObject is
		// taken out of the list, so the remaining Uris are passed as "uri_arraylist" without a
		// duplicate. The lookup tries thumbnailDir first and then attachmentImageDir, as in
		// onUrisSelected.
		if (this.attachmentUris != null && this.attachmentUris.size() > 1) {
			AttachmentRecord record = messageObject.getAttachment();
			if (record != null) {
				File file = new File(AttachmentPaths.thumbnailDir, record.getFilename());
				if (!file.exists()) {
					file = new File(AttachmentPaths.attachmentImageDir, record.getFilename());
				}
				if (file.exists()) {
					Uri localUri2 = Uri.fromFile(file);
					if (this.attachmentUris.contains(localUri2)) {
						this.attachmentUris.remove(localUri2);
					}
				}
			}
			localIntent.putParcelableArrayListExtra(
					"uri_arraylist", this.attachmentUris);
		}
		startActivity(localIntent);
		finish();
	}

	/**
	 * Text that travels with an attachment, card or location. The forward, share and picker paths
	 * set it; send uses it as the body for a non-zero mode; it is cleared with the attachment and
	 * on each accepted activity result.
	 */
	private String pendingText;

	/**
	 * Builds the four dialogs opened through showDialog. Id 1 says attachment and text go
	 * separately, ids 2 and 3 offer the wireless and location settings, and id 4 is the
	 * scheduled-send tip. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1: // 提示图片和文字分开发送
			dialog = new YNAlertDialog.Builder(this)
					.setMessage(R.string.send_attachment_text_seperate_alert_title)
					.setTitle(R.string.send_attachment_text_seperate_alert)
					.setPositiveButton(
							R.string.alert_dialog_i_known,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int id) {
									dialogInterface.dismiss();
								}
							}).create();
			break;
		case 2:
			dialog = new YNAlertDialog.Builder(this)
					.setMessage(
							R.string.location_dialog_no_network_service_title)
					.setTitle(
							R.string.location_dialog_no_network_service_content)
					.setPositiveButton(
							R.string.location_dialog_no_network_service_btn_set_now,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int id) {
									dialogInterface.dismiss();
									startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS));
								}
							})
					.setNegativeButton(
							R.string.location_dialog_no_location_service_btn_cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int id) {
									dialogInterface.dismiss();
								}
							}).create();
			break;
		case 3:
			dialog = new YNAlertDialog.Builder(this)
					.setMessage(R.string.location_dialog_no_location_service_title)
					.setTitle(R.string.location_dialog_no_location_service_content)
					.setPositiveButton(
							R.string.location_dialog_no_location_service_btn_set_now,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int id) {
									dialogInterface.dismiss();
									startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							})
					.setNegativeButton(
							R.string.location_dialog_no_location_service_btn_cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int id) {
									dialogInterface.dismiss();
								}
							}).create();
			break;
		case 4:
			dialog = new YNAlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_info)
					.setMessage(R.string.send_on_time_tip_title)
					.setTitle(R.string.send_on_time_tip_message)
					.setPositiveButton(R.string.send_on_time_tip_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Accepting opens the date-time picker and marks
									// waitingSchedule, so the request 53 result sends the parked
									// text with the chosen time.
									waitingSchedule = true;
									ChatHelper.openDateTimePicker(RecipientsActivity.this, inputView.getSendAtTime());
								}
							})
					.setNegativeButton(R.string.send_on_time_tip_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Declining sends the parked text at once with savebtn 1, so
									// the tip does not reopen, and records the cancellation for
									// the current recipients.
									waitingSchedule = false;
									if (SendAtTimeTip.hasPlainSet) {
										sendMessage(getRecipientNumbers(),
												SendAtTimeTip.plainFirst,
												SendAtTimeTip.plainSecond, 1);
										SendAtTimeTip.hasPlainSet = false;
									}
									SendAtTimeTip
											.recordCancelTip(
													RecipientsActivity.this, getRecipientNumbers());
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Runs on the background thread started by send. The thread id is looked up first, and then
	 * the request with the session body is persisted to the outbox. Rows of type 3 in that thread
	 * are then deleted, and an MmsTransactionSender sends the persisted message; exceptions from
	 * that final send are caught and ignored.
	 */
	static void sendMms(RecipientsActivity activity, String[] recipients, Uri uri, PduPersister sender,
			MmsSession session, SendReq request) {
		long threadId = activity.threadIdFor(recipients);
		final boolean updateExisting = false;
		Uri messageUri;
		if (!updateExisting) {
			messageUri = sendMmsPdu(sender, request, session);
		} else {
			if (updateExisting) {
				sender.updateHeaders(null, request);
				PduBody pdu = session.toPdu();
				try {
					sender.updateParts(null, pdu, null);
				} catch (MmsException e) {
				}
				session.syncParts(pdu);
			}
			messageUri = null;
		}
		SqliteWrapper.delete(activity, activity.getContentResolver(),
				ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId), "type=3", null);
		TransactionSender transaction = new MmsTransactionSender(activity, messageUri);
		try {
			transaction.sendMessage(threadId);
		} catch (Exception e) {
		}
	}

	/**
	 * Attaches the session body to the request, persists it under the MMS outbox and syncs the
	 * session parts with the persisted body; any MmsException yields null.
	 */
	private static Uri sendMmsPdu(PduPersister client, SendReq req,
			MmsSession draft) {
		Uri messageUri;
		try {
			PduBody pdu = draft.toPdu();
			req.setBody(pdu);
			messageUri = client.persist(req, Telephony.Mms.Outbox.CONTENT_URI, true, false, null);
			draft.syncParts(pdu);
		} catch (MmsException e) {
			messageUri = null;
		}
		return messageUri;
	}

	/**
	 * Finds or creates the telephony thread for a set of numbers. When PhoneUtils.isInternational
	 * is false and the network type is non-zero, each number without '+' is rewritten in place as
	 * '+' + type + number; type 7 turns '5551234' into '+75551234'. Callers that need the original
	 * numbers therefore pass a copy. Duplicates collapse in the HashSet, and any failure returns
	 * -1.
	 */
	private long threadIdFor(String[] recipients) {
		HashSet<String> recipientsSet = new HashSet<String>();
		if (!PhoneUtils.isInternational(this)
				&& NetworkHelper.getNetworkType(this) != 0) {
			for (int i = 0; i < recipients.length; i++) {
				if (recipients[i] == null || recipients[i].startsWith("+")) {
					continue;
				}
				recipients[i] = "+" + NetworkHelper.getNetworkType(this) + recipients[i];
			}
		}
		recipientsSet.addAll(Arrays.asList(recipients));
		long result = -1L;
		try {
			result = Telephony.Threads.getOrCreateThreadId(this, recipientsSet);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Dispatches every activity result. The recipients view gets the first chance at each result.
	 * Requests 14 and 15 re-enable the attach buttons. A non-OK result for any request except 53
	 * and 17 tears down the image preview and switches back to compose; an accepted result clears
	 * pendingText first. Codes of 100 and up are plugin results, lower codes go through the
	 * switch, and after the switch the editor, if any, slides in and onTextChanged refreshes the
	 * send state.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Results the recipients view handles end here, before any attachment state is touched.
		if (recipientsView.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		if (requestCode == 15
				|| requestCode == 14) {
			inputView.enableAttachButtons();
		}

		if (requestCode != 53
				&& requestCode != 17 && resultCode != RESULT_OK) {
			if (switcher != null && attachmentPreview != null) {
				switcher.removeView(attachmentPreview);
			}
			attachmentPreview = null; // 取消返回时切换回编辑界面
			switcher.setInAnimation(null);
			switcher.setOutAnimation(null);
			switcher.showNext();
			return;
		} else {
			pendingText = null;
		}
		if (requestCode >= 100) {
			if (data == null) {
				return;
			}
			Bundle extras = data.getExtras();
			if (extras != null) {
				backgroundView.handlePluginResult(requestCode);

				String text = extras.getString(Intent.EXTRA_TEXT);
				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				AttachmentRecord rec = null;
				String dataType = extras.getString("data_type");
				int audioDuration = extras.getInt("play_duration");
				boolean textReplace = extras.getBoolean("is_used_text");
				// Plugin streams under the media authority are resolved to file Uris, and Uris
				// into the app's own data directory are dropped, so in that case only the text is
				// used.
				if (uri != null) {
					String scheme = uri.getAuthority();
					if (scheme != null && "media".equals(scheme)) {
						uri = FileUtils.resolveFileUri(this, uri);
					}
					if (uri != null && isAppDataFileUri(uri)) {
						uri = null;
					}
				}

				pendingText = text;
				// is_used_text means the plugin's text replaces the typed text, so the input is
				// cleared and the separate-send alert is not offered.
				if (textReplace) {
					inputView.setInputText("");
				}

				// data_type picks the attach route: 'file' and unknown types attach as files,
				// 'audio' uses play_duration with the resolved path, and 'image' goes through
				// attachUri. With a type but no usable stream, only the text goes into the input,
				// and the send state is not refreshed.
				if (dataType != null) {
					if (uri != null) {
						if (dataType.equalsIgnoreCase("file")) {
							attachFile(uri, text);
							if (!textReplace && !TextUtils.isEmpty(inputView.getInputText().toString())) {
								showAttachmentTextSeparateAlert();
							}
						} else if (dataType.equalsIgnoreCase("audio")) {

							if (uri != null) {
								if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
									uri = FileUtils.resolveFileUri(this, uri);
								}
								if (uri != null) {
									try {
										rec = AttachmentHelper.createAudioAttachmentFromSource(this, audioDuration, uri.getPath());
									} catch (AttachmentException e) {
										e.printStackTrace();
									}
									if (rec == null) {
										Toast.makeText(this, R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
									} else {
										attachment = rec;
										showAudioAttachment(attachment, text);
									}
								}
							}
							if (!textReplace && !TextUtils.isEmpty(inputView.getInputText().toString())) {
								showAttachmentTextSeparateAlert();
							}
						} else if (dataType.equalsIgnoreCase("image")) {
							attachUri(uri, text);
							if (!textReplace && !TextUtils.isEmpty(inputView.getInputText().toString())) {
								showAttachmentTextSeparateAlert();
							}
						} else {
							attachFile(uri, text);
							if (!textReplace && !TextUtils.isEmpty(inputView.getInputText().toString())) {
								showAttachmentTextSeparateAlert();
							}
						}
					} else {
						if (!TextUtils.isEmpty(text)) {
							inputView.setInputText(text);
						}
						return;
					}
				} else if (uri != null) {
					attachUri(uri, text);
				} else {
					if (!TextUtils.isEmpty(text)) {
						inputView.setInputText(text);
					}
				}
			}

			updateSendState();

			return;
		}
		switch (requestCode) {
		case 10:
			if (data != null && data.getData() != null) {
				attachUri(data.getData(), "");
			}

			if (!TextUtils.isEmpty(inputView.getInputText().toString())) {
				showAttachmentTextSeparateAlert();
			}

			break;
		case 11: {
			Uri photoUri = null;
			// Request 11 prefers the capture file in externalRoot over the returned Uri.
			File photoFile = new File(AttachmentPaths.externalRoot, "youni_camera.jpg");
			if (photoFile.exists()) {
				photoUri = Uri.fromFile(photoFile);
			} else {
				if (data != null && data.getData() != null) {
					photoUri = data.getData();
				}
			}

			if (photoUri != null) {
				attachUri(photoUri, "");
			}

			if (!TextUtils.isEmpty(inputView.getInputText().toString())) {
				showAttachmentTextSeparateAlert();
			}

			break;
		}
		case 14:
			onAudioReady(data.getIntExtra("record_audio_duration", 0));
			if (!TextUtils.isEmpty(inputView.getInputText().toString())) {
				showAttachmentTextSeparateAlert();
			}
			break;
		// The returned Uri is preferred here, and the capture file is only a fallback. A new
		// MultiImagePreview is pushed onto the switcher each time and shown with animations
		// disabled.
		case 15: {
			Uri imageUri;
			if (data != null && data.getData() != null) {
				imageUri = data.getData();
			} else {
				File photoFile = new File(AttachmentPaths.externalRoot, "youni_camera.jpg");
				if (photoFile.exists()) {
					imageUri = Uri.fromFile(photoFile);
				} else if (data != null && data.getData() != null) {
					imageUri = data.getData();
				} else {
					imageUri = null;
				}
			}
			if (imageUri != null) {
				if ("media".equals(imageUri.getAuthority())) {
					imageUri = FileUtils.resolveFileUri(this, imageUri);
				}
				if (imageUri != null) {
					attachmentPreview = new MultiImagePreview(this, requestCode);
					switcher.addView(attachmentPreview);
					switcher.setInAnimation(null);
					switcher.setOutAnimation(null);
					switcher.showPrevious();
					attachmentPreview.addImage(imageUri);
					attachmentPreview.setSendAtTime(inputView.getSendAtTime());
					attachmentPreview.setCaption(inputView.getInputText().toString());
				}
			}
			break;
		}
		case 17: {
			Uri imageUri = null;
			if (data != null && data.getData() != null) {
				imageUri = data.getData();
			}
			if (imageUri != null) {
				if ("media".equals(imageUri.getAuthority())) {
					imageUri = FileUtils.resolveFileUri(this, imageUri);
				}
				if (imageUri != null) {
					if (attachmentPreview == null) {
						attachmentPreview = new MultiImagePreview(this, requestCode);
						switcher.addView(attachmentPreview);
						switcher.setInAnimation(null);
						switcher.setOutAnimation(null);
						switcher.showPrevious();
						attachmentPreview.setSendAtTime(inputView.getSendAtTime());
					}
					attachmentPreview.addImage(imageUri);
				}
			}
			break;
		}
		case 18:
			if (data != null && data.getBooleanExtra("text_changed", false)) {
				String text = data.getStringExtra("text");
				inputView.setInputText(text);
				if (attachmentPreview != null) {
					attachmentPreview.setCaption(text);
				}
			}
			break;
		case 20: {
			// The first selected contact becomes the card, and the card text later arrives on
			// cardHandler.
			String[] numbers = data.getStringArrayExtra("recipients_numbers");
			String cardName = data.getStringArrayExtra("recipients_names")[0];
			String cardNumber = numbers[0];
			MiniPageContactHelper.sendVCardMessage(cardHandler, cardName, cardNumber);
			inputView.showAttachmentLayer(0);
			break;
		}
		// Request 53 is the date-time picker. When the user had accepted the tip, cancelling still
		// sends the parked text with a draft id of -1. An OK result sends the parked text with the
		// set_at_time_data value and stores that value on the input and the preview.
		case 53:
			if (resultCode != RESULT_OK) {
				if (waitingSchedule && SendAtTimeTip.hasPlainSet) {
					inputView.setDraftId(-1L);
					sendMessage(getRecipientNumbers(), SendAtTimeTip.plainFirst,
							SendAtTimeTip.plainSecond, 1);
					SendAtTimeTip.hasPlainSet = false;
				}
				break;
			}
			if (data != null) {
				long draftId = data.getLongExtra("set_at_time_data", -1L);
				if (waitingSchedule) {
					inputView.setDraftId(draftId);
					sendMessage(getRecipientNumbers(), SendAtTimeTip.plainFirst,
							SendAtTimeTip.plainSecond, 1);
					SendAtTimeTip.hasPlainSet = false;
				}
				if (draftId != -1L) {
					inputView.setDraftId(draftId);
					if (attachmentPreview != null) {
						attachmentPreview.setSendAtTime(draftId);
					}
				}
			}
			break;
		case 58:
			// A delete chosen from the image menu removes that position from the preview; a
			// missing position arrives as -1 and is ignored.
			if (data != null && data.getIntExtra("menu_id", -1) == R.id.menu_delete) {
				int position = data.getIntExtra("position", -1);
				if (position >= 0 && attachmentPreview != null) {
					attachmentPreview.removeImage(position);
				}
			}
			break;
		case 60:
			attachFile(data.getData(), "");
			if (!TextUtils.isEmpty(inputView.getInputText().toString())) {
				showAttachmentTextSeparateAlert();
			}
			break;
		default:
			break;
		}

		// Slides the attachment editor up from 150 times its own height over 500 ms whenever an
		// editor exists. onTextChanged then refreshes the send button and the schedule flag.
		if (attachmentEditor != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.attachment_editor);
			TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 150.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(500);
			layout.startAnimation(anim);
		}

		onTextChanged();
	}

	/**
	 * Shows dialog 1 only while the default preferences lack the flag; the flag is committed
	 * before showing, so later attachments with text stay silent.
	 */
	private void showAttachmentTextSeparateAlert() {
		SharedPreferences _prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean isAlerted = _prefs.getBoolean(
				"SEND_ATTACHMENT_TEXT_SEPERATE_ALERT", false);
		if (!isAlerted) {
			SharedPreferences.Editor editor = _prefs.edit();
			editor.putBoolean("SEND_ATTACHMENT_TEXT_SEPERATE_ALERT", true);
			editor.commit();
			showDialog(1);
		}
	}

	/**
	 * Sending is enabled by typed text or attachment content. The editor's own send button turns
	 * on only at exactly 4 slides and turns off when there is nothing to send; at other slide
	 * counts it keeps its last state.
	 */
	public final void updateSendState() {
		boolean hasAttachment = inputView.getTextLength() > 0 || hasAttachmentContent();
		if (hasAttachment) {
			if (attachmentEditor != null) {
				if (attachmentEditor.getSlideCount() == 4) {
					attachmentEditor.setShowSendButton(true);
				}
			}
			inputView.setSendEnabled(true);
		} else {
			if (attachmentEditor != null) {
				attachmentEditor.setShowSendButton(false);
			}
			inputView.setSendEnabled(false);
		}
	}

	/**
	 * When the inbox is enabled, this screen only redirects to YouNi and finishes, without
	 * registering receivers. onDestroy checks whether the receivers were created so it never
	 * unregisters receivers that were never registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (InboxListFragment.isInboxEnabled()) {
			Intent inbox = new Intent(this, YouniActivity.class);
			inbox.putExtra("param_youni_index", 0);
			inbox.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			inbox.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(inbox);
			this.finish();
			this.overridePendingTransition(R.anim.slide_in_top,
					R.anim.slide_out_bottom);
		} else {
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			setContentView(R.layout.recipients_list);
			this.prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			this.contactManager = MessageSender.getInstance();
			this.portraitLoader = new AvatarLoader(this,
					R.drawable.default_portrait);
			((Button) findViewById(R.id.backBtn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							RecipientsActivity.this.onBackPressed();
						}
					});
			this.inputView = (NewInputViewWithOneRow) this
					.findViewById(R.id.input);
			this.inputView.setListener((NewInputViewWithOneRow.InputListener) this);

			this.findViewById(R.id.recipients_editor)
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
						}
					});

			this.rootLayout = (FrameLayoutThatDetectsSoftKeyboard) findViewById(R.id.recipients_activity_root);
			this.rootLayout.setListener(this);
			T9Keyboard keyboard = ((T9Keyboard) findViewById(R.id.t9_keyboard));
			this.recipientsView = new RecipientsView(this,
					findViewById(R.id.recipients_edit_view), this.portraitLoader,
					keyboard);
			this.recipientsView.setUpdateListener(this);

			simSwitchButton = (Button) findViewById(R.id.double_sim_switch);

			// On dual-SIM devices the default SIM is preselected, with -1 treated as slot 0. The
			// button uses the youni style when the chosen slot is the default and the other-SIM
			// style otherwise, each in its disabled variant unless both SIMs are ready.
			if (DualSimManager.getInstance(RecipientsActivity.this)
					.isSupportedDualSim()) {
				simSwitchButton.setVisibility(View.VISIBLE);
				simIndex = DualSimManager.getInstance(RecipientsActivity.this)
						.getDefaultSim();

				if (simIndex == -1) {
					simIndex = 0;
				}
				if (simIndex == 0) {
					simSwitchButton.setText("SIM1");
				} else {
					simSwitchButton.setText("SIM2");
				}
				if (simIndex == (DualSimManager
						.getInstance(RecipientsActivity.this).getDefaultSim())) {
					if (DualSimManager.getInstance(RecipientsActivity.this)
							.isBothSimReady()) {
						simSwitchButton.setBackgroundResource(R.drawable.youni_sim);
					} else {
						simSwitchButton
								.setBackgroundResource(R.drawable.youni_sim_disabled);
					}

					simSwitchButton.setTextColor(getResources().getColor(
							R.color.another_sim));
				} else {
					if (DualSimManager.getInstance(RecipientsActivity.this)
							.isBothSimReady()) {
						simSwitchButton.setBackgroundResource(R.drawable.another_sim);
					} else {
						simSwitchButton
								.setBackgroundResource(R.drawable.another_sim_disabled);
					}

					simSwitchButton.setTextColor(getResources().getColor(
							R.color.another_sim));
				}

				simSwitchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchSim();
					}
				});
			} else {
				simSwitchButton.setVisibility(View.GONE);
			}

			backgroundView = (BackgroundFunctionsView) findViewById(R.id.recipients_background_view);
			foregroundView = (LinearLayout) findViewById(R.id.recipients_forground_view);
			separatorView = (ImageView) findViewById(R.id.forground_background_seperator);
			switcher = (ViewAnimator) findViewById(R.id.chatactivity_switcher);
			backgroundView.markRefreshRequested(true);

			groupInfo = AppContext.getInstance()
					.getNetworkApi();
			recipientsView.setSessionInfo(groupInfo);
			// Both receivers are registered here and unregistered in onDestroy; their onReceive
			// bodies are empty.
			this.statusReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
				}
			};
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.quararex.youni.ACTION_STATUS_LOADED");
			intentFilter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
			intentFilter.addAction("android.intent.action.SCREEN_ON");
			intentFilter.addAction("android.intent.action.SCREEN_OFF");
			this.registerReceiver(this.statusReceiver, intentFilter);

			IntentFilter filter = new IntentFilter(
					"android.intent.action.SERVICE_STATE");

			serviceStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
				}
			};
			registerReceiver(serviceStateReceiver, filter);

			this.mmsClient = PduPersister.getPduPersister(getApplicationContext());
			// Intent extras are read in priority order: a ConversationInfo item (as a card to send
			// or a number to type), then sms_body, then an _id to forward, then an ACTION_SEND or
			// newchat send share. A shared stream is attached as an image when its MIME type
			// starts with image/ or its Uri lies in the external image store, and as a file
			// otherwise; a null MIME type attaches nothing.
			Intent receiveIntent = this.getIntent();
			if (receiveIntent != null) {
				Bundle localBundle = receiveIntent.getExtras();
				if (localBundle != null) {
					boolean sendCard = localBundle.getBoolean("send_card",
							false);
					ConversationInfo localConversationInfo1 = (ConversationInfo) localBundle
							.get("item");
					if (localConversationInfo1 != null) {
						if (sendCard) {
							pendingText = MiniPageContactHelper.buildCardText(
									localConversationInfo1.displayName,
									localConversationInfo1.groupId,
									localConversationInfo1.address);
							showVcard(localConversationInfo1.displayName,
									localConversationInfo1.address);
						} else if (!TextUtils
								.isEmpty(localConversationInfo1.phoneNumber)) {
							this.inputView
									.setInputText(localConversationInfo1.phoneNumber);
						}
					} else {
						String smsBody = localBundle.getString("sms_body");
						if (smsBody != null) {
							this.inputView.setInputText(smsBody);
						} else {
							long threadId = localBundle.getLong("_id", -1);
							if (threadId != -1) {
								loadForwardMessage(receiveIntent, threadId);
							} else {
								Bundle bundle = receiveIntent.getExtras();
								if (bundle != null) {
									String action = receiveIntent.getAction();
									boolean bIsSend = Intent.ACTION_SEND.equals(action) || "com.quararex.youni.newchat.send".equals(action);
									if (bIsSend) {
										if (bundle.containsKey(Intent.EXTRA_STREAM)) {
											final Uri uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
											if (uri != null && !isAppDataFileUri(uri)) {
												String type = receiveIntent.getType();
												if (type != null) {
													if (type.startsWith("image/") || uri.toString().startsWith(EXTERNAL_IMAGE_URI)) {
														attachUri(uri, "");
													} else {
														attachFile(uri, "");
													}
												}
											}
										}
										if (bundle.containsKey(Intent.EXTRA_TEXT)) {
											final String attachmentText = bundle.getString(Intent.EXTRA_TEXT);
											inputView.setInputText(attachmentText);
										}
									}
								}
							}
						}
					}
				}
			}

			// Content from the intent takes precedence over the stored pre-recipient draft and
			// clears it; otherwise a non-empty stored draft is typed back in.
			if (attachment != null || this.inputView.getTextLength() > 0) {
				prefs.edit().putString(RECIPIENTS_ACTIVITY_DRAFT, "").commit();
			} else {
				String locationdraft = prefs.getString(RECIPIENTS_ACTIVITY_DRAFT, "");
				if (!("".equals(locationdraft))) {
					this.inputView.setInputText(locationdraft);
				}
			}

			findViewById(R.id.tab_title);
			TopBackgroundManager.prepare();
			this.popupHelper = EmotionUtils.EmotionPreview.getInstance(this);
		}
	}

	/**
	 * True for file Uris, or Uris with no scheme, whose canonical path is the app's data directory
	 * or lies under it. Canonical paths resolve '..' and symbolic links, so '<dataDir>/x/../y'
	 * still matches. A sibling named dataDir plus '2' does not match, because the prefix test
	 * includes the separator. A path that cannot be canonicalised counts as inside.
	 */
	private boolean isAppDataFileUri(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
			return false;
		}
		String path = uri.getPath();
		if (path == null) {
			return false;
		}
		try {
			String filePath = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Toggles between slots 0 and 1, but only when the target slot reports state 5 from
	 * getSimStateForSlot; any other state shows a not-ready toast and keeps the selection. The
	 * toast names the user's own number when the new slot is the default SIM and the operator
	 * label otherwise, and the button style follows the same choice. A simIndex of -1 changes
	 * nothing.
	 */
	private void switchSim() {
		if (simIndex == 1) {
			if (DualSimManager.getInstance(AppContext.getInstance()).getSimStateForSlot(0) != 5) {
				Toast.makeText(this, R.string.double_sim_select_first_not_ready, Toast.LENGTH_SHORT).show();
			} else {
				simIndex = 0;
				simSwitchButton.setText("SIM1");
				if (DualSimManager.getInstance(AppContext.getInstance()).getDefaultSim() == 0) {
					Toast.makeText(this, getString(R.string.double_sim_select_first) + "\n"
							+ getString(R.string.double_sim_youni_sim) + " " + AccountUtils.getSelfPhoneNumber(),
							Toast.LENGTH_SHORT).show();
					simSwitchButton.setBackgroundResource(R.drawable.youni_sim);
					simSwitchButton.setTextColor(getResources().getColor(R.color.another_sim));
				} else {
					Toast.makeText(this, getString(R.string.double_sim_select_first) + "\n"
							+ DualSimManager.getInstance(AppContext.getInstance()).getOperatorLabel(0),
							Toast.LENGTH_SHORT).show();
					simSwitchButton.setBackgroundResource(R.drawable.another_sim);
					simSwitchButton.setTextColor(getResources().getColor(R.color.another_sim));
				}
			}
		} else if (simIndex == 0) {
			if (DualSimManager.getInstance(AppContext.getInstance()).getSimStateForSlot(1) != 5) {
				Toast.makeText(this, R.string.double_sim_select_second_not_ready, Toast.LENGTH_SHORT).show();
			} else {
				simIndex = 1;
				simSwitchButton.setText("SIM2");
				if (DualSimManager.getInstance(AppContext.getInstance()).getDefaultSim() == 1) {
					Toast.makeText(this, getString(R.string.double_sim_select_second) + "\n"
							+ getString(R.string.double_sim_youni_sim) + " " + AccountUtils.getSelfPhoneNumber(),
							Toast.LENGTH_SHORT).show();
					simSwitchButton.setBackgroundResource(R.drawable.youni_sim);
					simSwitchButton.setTextColor(getResources().getColor(R.color.another_sim));
				} else {
					Toast.makeText(this, getString(R.string.double_sim_select_second) + "\n"
							+ DualSimManager.getInstance(AppContext.getInstance()).getOperatorLabel(1),
							Toast.LENGTH_SHORT).show();
					simSwitchButton.setBackgroundResource(R.drawable.another_sim);
					simSwitchButton.setTextColor(getResources().getColor(R.color.another_sim));
				}
			}
		}
	}

	/**
	 * Restarts the input, plugins, emoticon tabs and avatar loading that onPause suspends.
	 * AccountUtils.activityState is set to 0 here, 1 in onStart and onPause, 3 in onStop and 7 in
	 * onDestroy.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.recipientsView.resumeInput();
		this.backgroundView.loadPluginItems();
		this.inputView.initEmotionTabs((Context) this);
		AccountUtils.activityState = 0;
		if (showSendHint) {
			UserStatusUtils.setAvailable(groupInfo, false);
		}
		this.portraitLoader.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.recipientsView.suspendInput();
		AccountUtils.activityState = 1;
		this.portraitLoader.pause();
	}

	/**
	 * Keeps unsent plain text when there is no attachment. Blank text clears the stored draft.
	 * Without an MMS draft, text with recipients is saved with ChatHelper.saveDraft into the
	 * recipients' thread, reusing the id of any draft already there. Text without recipients goes
	 * to the RECIPIENTS_ACTIVITY_DRAFT preference for the next onCreate.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		AccountUtils.activityState = 3;
		if (this.attachment == null) {
			final String input = this.inputView.getInputText().toString();
			if (TextUtils.isEmpty(input.trim())) {
				this.prefs.edit().putString(
						RecipientsActivity.RECIPIENTS_ACTIVITY_DRAFT, "").commit();
			} else if (this.mmsDraft == null) {
				final String[] recipients = this.getRecipientNumbers();
				if (recipients != null && recipients.length > 0) {
					// threadIdFor rewrites recipients in place, so the saved draft's addresses may
					// carry the added '+' prefix.
					final long threadId = this.threadIdFor(recipients);
					if (threadId != -1) {
						MessageObject draft = this.contactManager
								.getDraftByThread(new StringBuilder(String
										.valueOf(threadId)).toString());
						final MessageObject newMessage = new MessageObject();
						newMessage.setAddress(recipients[0]);
						newMessage.setGroupAddresses(recipients);
						newMessage.setBody(input);
						newMessage.setRead(true);
						newMessage
								.setGroup(recipients.length > 1);
						newMessage.setDate(Long.valueOf(System.currentTimeMillis()));
						newMessage.setSecretary(false);
						newMessage.setThreadId(threadId);
						if (draft != null && draft.getMessageId() > 0L) {
							newMessage.setMessageId(draft.getMessageId());
						}
						ChatHelper.saveDraft(this, newMessage);
						this.prefs.edit()
								.putString(RecipientsActivity.RECIPIENTS_ACTIVITY_DRAFT, "")
								.commit();
					}
				} else {
					this.prefs.edit()
							.putString(RecipientsActivity.RECIPIENTS_ACTIVITY_DRAFT, input)
							.commit();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AccountUtils.activityState = 1;
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		// The send-time tip state is reset even when this screen only redirected to the inbox.
		super.onDestroy();
		SendAtTimeTip.resetSendAtTimeState();
		AccountUtils.activityState = 7;
		if (statusReceiver != null) {
			ActivityStack.unregisterActivity(this);
			this.unregisterReceiver(statusReceiver);
			this.unregisterReceiver(serviceStateReceiver);
			this.portraitLoader.release();
			this.recipientsView.unregister();
			this.inputView.release();
		}
	}

	/**
	 * Clears the keyboard flag at once but dismisses the popup 200 ms later, posted on the input
	 * view; whether it is showing is checked now, not when the delayed task runs.
	 */
	private void dismissForcePopup() {
		forcePopupShown = false;
		if (forcePopup != null && forcePopup.isShowing()) {
			inputView.postDelayed(new Runnable() {
				@Override
				public void run() {
					forcePopup.dismiss();
				}
			}, 200);
		}
	}

	/**
	 * Force send has no break. It sets forceSend and runs a normal send request, which keeps the
	 * flag because the popup is still showing, then falls through to dismiss the popup just as
	 * cancel does.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sms_force_send:
				forceSend = true;
				onSendRequested(0);
			case R.id.sms_force_cancel:
				dismissForcePopup();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return recipientsView.handleMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return recipientsView.handleMenuItem(item);
	}

	@Override
	public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData,
			boolean globalSearch) {
		recipientsView.restoreInputFocus();
	}

	/**
	 * Any key closes the force popup. Back is consumed with no action while the recipients input
	 * is visible. Otherwise Back goes to the image preview, then to the input view, and finishes
	 * with the slide_in_top/slide_out_bottom transition only when neither handles it. Other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		dismissForcePopup();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recipientsView.isInputVisible()) {
				return result;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (attachmentPreview != null) {
				attachmentPreview.handleBackPressed();
			} else if (!inputView.handleBackPressed()) {
				finish();
				overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public final String getInputText() {
		return inputView.getInputText().toString();
	}

	public final void showNoNetworkDialog() {
		showDialog(2);
	}

	public final void showNoLocationDialog() {
		showDialog(3);
	}

	/**
	 * Makes a location the pending content: the text becomes pendingText and any attachment is
	 * dropped. Only when the text contains the default emoticon text is every occurrence removed
	 * (replaceAll reads it as a regular expression) and a bracketed maps link cut out; for
	 * example, 'Here [<maps link>] now' becomes 'Here  now'. Empty text falls back to the
	 * my-location string, shown as preview type 8.
	 */
	private void setLocationText(String text) {
		pendingText = text;
		attachment = null;
		String defaultEmotionText = EmotionManager.getDefaultEmotionText();
		if (text != null && text.indexOf(defaultEmotionText) != -1) {
			String locationText = text.replaceAll(defaultEmotionText, "");
			int beginIndex = -1;
			int endIndex = -1;
			if (locationText.indexOf("[http://maps.google.com/maps") != -1) {
				beginIndex = locationText.indexOf("[http://maps.google.com/maps") + 1;
				endIndex = locationText.substring(beginIndex).indexOf("]") + beginIndex;
				if (endIndex > beginIndex) {
					text = locationText.substring(0, --beginIndex) + locationText.substring(++endIndex);
				}
			}
		}
		if (TextUtils.isEmpty(text)) {
			text = getString(R.string.emotion_location_mylocation);
		}
		inputView.showAttachmentPreview(8, null, text);
	}

	/**
	 * Replaces attachmentUris with the picker's own list object. An empty list clicks the preview
	 * delete button to clear everything. The first Uri counts as already attached when it equals
	 * the current attachment's file, looked up in thumbnailDir and then attachmentImageDir. A
	 * single Uri is re-attached or re-shown. Several Uris keep the current record only when it is
	 * first, and show preview type 9 with the multi_image_count caption, e.g. a count of 3.
	 */
	public final void onUrisSelected(ArrayList<Uri> uris, String title) {
		attachmentUris = uris;
		if (uris.isEmpty()) {
			View btn = this.inputView.findViewById(R.id.attachment_preview_delete2);
			btn.performClick();
		} else {
			boolean newAdded = true;
			if (attachment != null) {
				File file = new File(AttachmentPaths.thumbnailDir, attachment.getFilename());
				if (!file.exists()) {
					file = new File(AttachmentPaths.attachmentImageDir, attachment.getFilename());
				}
				if (file.exists()) {
					Uri uri = Uri.fromFile(file);
					if (uri.equals(uris.get(0))) {
						newAdded = false;
					}
				}
			}
			if (uris.size() == 1) {
				if (newAdded) {
					attachUri(uris.get(0), title);
				} else {
					showImageAttachment(attachment, false, title);
				}
			} else {
				if (newAdded) {
					attachment = null;
				}
				String caption = getString(R.string.multi_image_count, attachmentUris.size());
				inputView.showAttachmentPreview(9, attachmentUris.get(0), caption);
			}
		}
	}

	/**
	 * Builds an image attachment from any Uri and previews its thumbnailDir copy; on failure the
	 * unsupported-format toast shows and the previous attachment stays.
	 */
	public final void attachUri(Uri uri, String title) {
		AttachmentRecord record = null;
		try {
			record = AttachmentHelper.createImageAttachmentFromUri(this, uri);
		} catch (AttachmentException e) {
			e.printStackTrace();
		}
		if (record == null) {
			Toast.makeText(this, R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
		} else {
			attachment = record;
			showImageAttachment(record, false, title);
		}
	}

	private void showVcard(final String _name, final String number) {
		inputView.showVcardPreview(this.portraitLoader, _name, number);
	}

	/**
	 * Emoticon preview: the image Uri points into emotionDir, and the caption shown is the
	 * formatted file size.
	 */
	private void showImageAttachment(AttachmentRecord record, String title) {
		Uri uri = Uri.fromFile(new File(AttachmentPaths.emotionDir, record.getFilename()));
		if (TextUtils.isEmpty(null)) {
			String size = FileUtils2.formatSize(record.getFileSize());
			String attachmentInfo = getString(R.string.attachment_preview_info_size, size);
			inputView.showAttachmentPreview(1, uri, attachmentInfo);
		} else {
			inputView.showAttachmentPreview(1, uri, null);
		}
	}

	/**
	 * Previews an image from attachmentImageDir when largeOnly is true and from thumbnailDir
	 * otherwise. It records that Uri in attachmentUris once, creating the list on first use, so
	 * that startChat and onUrisSelected can match it later.
	 */
	private void showImageAttachment(AttachmentRecord record, boolean largeOnly, String title) {
		Uri uri = Uri.fromFile(largeOnly ? new File(AttachmentPaths.attachmentImageDir, record.getFilename()) : new File(AttachmentPaths.thumbnailDir, record.getFilename()));
		if (attachmentUris == null) {
			attachmentUris = new ArrayList<Uri>();
		}
		if (!attachmentUris.contains(uri)) {
			attachmentUris.add(uri);
		}
		if (TextUtils.isEmpty(title)) {
			String size = FileUtils2.formatSize(record.getFileSize());
			String attachmentInfo = getString(R.string.attachment_preview_info_size, size);
			inputView.showAttachmentPreview(1, uri, attachmentInfo);
		} else {
			inputView.showAttachmentPreview(1, uri, title);
		}
	}

	/**
	 * Attaches any file Uri. A media-authority Uri is resolved to a file Uri first, and a null
	 * result attaches nothing. The size, held in a variable named audioDuration, and a ':' + time
	 * + ':' + path name go to AttachmentHelper; showFileAttachment strips that prefix again.
	 */
	private void attachFile(Uri uri, String title) {
		if (uri != null) {
			String scheme = uri.getAuthority();
			if (scheme != null && "media".equals(scheme)) {
				uri = FileUtils.resolveFileUri(this, uri);
			}
			if (uri != null) {
				String path = uri.getPath();
				int audioDuration = (int) FileUtils2.getFileSize(path);
				AttachmentRecord record = null;
				try {
					record = AttachmentHelper.createUnknownFileAttachmentByName(this, audioDuration, ":" + System.currentTimeMillis() + ":" + path);
				} catch (AttachmentException e) {
					e.printStackTrace();
				}
				if (record == null) {
					Toast.makeText(this, R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
				} else {
					attachment = record;
					showFileAttachment(attachment, title);
				}
			}
		}
	}

}
