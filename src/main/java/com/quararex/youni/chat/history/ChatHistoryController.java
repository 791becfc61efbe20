/*
 * Drives the message list of a chat screen: it reacts to taps and long presses on message rows,
 * builds the context menu for the pressed message and carries out the chosen menu action. It also
 * runs the batch bar's select-all, delete and forward buttons. Item clicks and long clicks store
 * the pressed row, its id and its MessageItem in shared fields, and buildContextMenu and
 * handleMenuItem later read those fields, so a press normally comes before menu building and
 * handling. A Handler given to the list adapter receives row events by numeric code and turns them
 * into emotion-panel, voice, chat, rename, update-download and birthday-chat actions. The busy
 * flag and the list adapter both come from the ChatListCallback passed to the constructor.
 */
package com.quararex.youni.chat.history;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.ContactsContract.Intents;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.SelectOperatorVcardActivity;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.upload.AttachmentSender;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.data.forward.MessageForwarder;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.mms.ui.MessageDetailDialog;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.modules.chat.ChatListCallback;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.minipage.BirthdayInfo;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.update.UpdateInfo;
import com.quararex.youni.update.UpdateManager2;
import com.quararex.youni.utils.WeixinHelper;
import com.quararex.youni.utils.EmotionUtils;
import com.quararex.youni.utils.SdCardUtil;
import com.quararex.youni.utils.ShareUtils;
import com.quararex.youni.utils.TruncateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers one instance as the list's click and long-click listener and as the
 * click listener of the three batch buttons.
 */
public final class ChatHistoryController implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Incremented only when a play-voice event arrives for the last visible row while storage is
	 * mounted and the controller is not busy.
	 */
	protected int voicePlayCount;
	private TextView contactNameView;
	/**
	 * Written by setBatchMode; onClick checks the adapter's own isBatchMode instead of this field.
	 */
	boolean batchMode;
	private Context context;
	private ListView listView;
	private ChatListCallback chatController;
	/**
	 * The message last tapped or long-pressed, shared with buildContextMenu and handleMenuItem; it
	 * stays null if the adapter could not build one.
	 */
	protected MessageItem selectedMessage;
	/**
	 * Set when a tapped row has links, so the next buildContextMenu shows only link entries;
	 * buildContextMenu clears it again.
	 */
	protected boolean showingLinks;
	protected MessageListItem selectedListItem;
	/**
	 * UI Handler
	 */
	protected final Handler mainHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 17: {
				if (inputView != null) {
					inputView.openEmotionManager();
				}
				break;
			}
			// arg1 carries the row position, and a play counts only when it equals the last
			// visible position; saving and restoring the list position around the check keeps the
			// list in place.
			case 1: {
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())
						&& !chatController.isBusy()) {
					ChatHelper.saveChatListPosition();
					if (msg.arg1 == listView.getLastVisiblePosition()) {
						voicePlayCount++;
					}
					ChatHelper.restoreChatListPosition();
				} else {
					// Reached when storage is not mounted or the controller is busy; the toast
					// appears only if SdCardUtil also reports the card not ready, so being busy
					// alone shows nothing.
					if (!SdCardUtil
							.isSdCardReady()) {
						Toast.makeText(
								context,
								R.string.sdcard_not_working,
								Toast.LENGTH_SHORT)
								.show();
					}
				}
				// Logged for every code-1 message, whether or not the play was counted.
				EventLogger.logEvent(
						context
								.getApplicationContext(),
						"play_voice", null);
				break;
			}
			// Opens a single chat through an action plus the type "chat/single", with the number
			// as extra; a non-String obj is ignored.
			case 11: {
				if (msg.obj instanceof String) {
					String num = (String) msg.obj;
					Intent i = new Intent("com.quararex.youni.chat.send");
					i.setType("chat/single");
					i.putExtra("number", num);
					context.startActivity(i);
				}
				break;
			}
			case 2: {
				if (inputView != null) {
					inputView.hideEmotions();
				}
				break;
			}
			// obj is cast without a check, so senders of this code must put an EmotionInfo there.
			case 16: {
				EmotionUtils.EmotionInfo info = (EmotionUtils.EmotionInfo) msg.obj;
				EmotionUtils.openEmotionPlayer(context, info);
				break;
			}
			case 18: {
				// A missing "id" gives -1 and a missing "subject" gives null; both go to
				// renameTopic unchanged.
				long tid = msg.getData().getLong(
						"id", -1L);
				String topicName = msg.getData().getString(
						"subject");
				ChatHelper.renameTopic(tid, topicName);
				break;
			}
			case 10: {
				if (msg.obj instanceof UpdateInfo) {
					UpdateInfo updateInfo = (UpdateInfo) msg.obj;
					UpdateManager2.getInstance().startDownload(updateInfo);
					Toast.makeText(context, R.string.back_picture_downloading,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// The birthday entry's photo field becomes the conversation address handed to
			// ChatActivity.
			case 23: {
				if (msg.obj instanceof BirthdayInfo) {
					ConversationInfo conv = new ConversationInfo();
					conv.address = ((BirthdayInfo) msg.obj).photo;
					Intent i = new Intent(context.getApplicationContext(),
							ChatActivity.class);
					i.putExtra("item", conv);
					context.startActivity(i);
				}
				break;
			}
			}
		}
	};
	private Button batchCheckButton;
	private Button batchDeleteButton;
	private Button batchForwardButton;
	View rootView;
	private NewInputViewWithOneRow inputView;
	/**
	 * Row id of the last tapped or long-pressed message, returned by getItemId.
	 */
	private long selectedItemId;
	/**
	 * Time of the last "nothing selected" toast; a new one shows only after more than 3000 ms,
	 * e.g. toast at 10000, tap at 12500 gives 2500 and no toast, tap at 13001 shows it.
	 */
	private long lastWarningTime;

	/**
	 * rootView must hold the history list, the three batch buttons, the input view and the contact
	 * name view, and the callback's adapter must be a MessageListAdapter, since both are used
	 * without null or type checks.
	 */
	public ChatHistoryController(Context context, ChatListCallback chatListCallback, View rootView, int viewId) {
		this.context = context;
		listView = (ListView) rootView.findViewById(R.id.history);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		this.chatController = chatListCallback;
		((MessageListAdapter) this.chatController.getListAdapter()).setItemHandler(mainHandler);
		this.rootView = rootView;
		batchCheckButton = (Button) rootView
				.findViewById(R.id.message_batch_check);
		batchCheckButton.setOnClickListener(this);
		batchDeleteButton = (Button) rootView
				.findViewById(R.id.message_batch_delete_message);
		batchDeleteButton.setOnClickListener(this);
		batchForwardButton = (Button) rootView
				.findViewById(R.id.message_batch_operations_forward);
		batchForwardButton.setOnClickListener(this);
		// The forward button starts hidden, and no code in this class shows it again.
		batchForwardButton.setVisibility(View.GONE);
		inputView = (NewInputViewWithOneRow) rootView.findViewById(R.id.input);
		contactNameView = (TextView) rootView
				.findViewById(R.id.txt_contact_name);
	}

	/**
	 * Ignores taps while the controller is busy or has no adapter.
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (chatController.isBusy()) {
			return;
		}

		MessageListAdapter mAdapter = (MessageListAdapter) this.chatController
				.getListAdapter();
		if (mAdapter == null) {
			return;
		}

		// List positions include header rows, so the header count is subtracted first; with one
		// header, a tap at position 3 asks about adapter index 2, and a match makes the tap a
		// no-op.
		if (mAdapter.containsId(position
				- listView.getHeaderViewsCount())) {
			return;
		}

		if (view instanceof MessageListItem) {
			// The row id and view are stored before the message lookup, so they change even when
			// the lookup then returns null.
			selectedItemId = id;
			selectedListItem = (MessageListItem) view;
			Object item = parent.getItemAtPosition(position);
			if (item == null) {
				return;
			}
			// Each list item is a Cursor row that the adapter turns into a MessageItem.
			selectedMessage = mAdapter.getItem((Cursor) item);
			if (selectedMessage == null) {
				return;
			}
			ArrayList<String> urls = ((MessageListItem) view).getUrls();
			// Attachment types 12 and 11 act only at status 21: type 12 opens the attachment view,
			// type 11 marks the message; other statuses fall through to the link check.
			if (selectedMessage.getAttachmentType() == 12) {
				switch (selectedMessage.getAttachmentStatus()) {
				case 21:
					selectedListItem.openAttachmentView(null, selectedMessage,
							false, false);
					break;
				}
			} else if (selectedMessage.getAttachmentType() == 11) {
				switch (selectedMessage.getAttachmentStatus()) {
				case 21:
					MessageListItem.markAtTimeMessage(selectedMessage);
					break;
				}
			}
			// A card message opens the operator vcard picker with request code 56 and skips the
			// menu; other linked messages open the context menu with showingLinks still true, and
			// an exception from showContextMenu is printed and swallowed.
			if (urls != null && urls.size() != 0 ) {
				showingLinks = true;
				if (selectedMessage.isCard) {
				Intent vcardIntent = new Intent(context,
						SelectOperatorVcardActivity.class);
				vcardIntent.putExtra("number",
						selectedMessage.cardPhone);
				((Activity) context).startActivityForResult(vcardIntent, 56);
				showingLinks = false;
				} else {
				 try{
				 view.showContextMenu();
				
				 }catch(Exception e){
				 e.printStackTrace();
				 }
				}
			} else {
 // Without links, MMS messages of any type but 130 play their audio, and otherwise only
 // money-related messages open a detail dialog.
 if (selectedMessage.isMms()
					&& selectedMessage.getMessageType() != 130) {
 ((MessageListItem) view).playAudio();
			} else {
				if(selectedMessage.isComputedMoneyRelated){
					new MessageDetailDialog(context, selectedMessage, "").show();
				}
			}
		}
		}
	}

	public final long getItemId() {
		return this.selectedItemId;
	}

	public final MessageItem getSelectedMessage() {
		return this.selectedMessage;
	}

	/**
	 * The context must be an Activity because of the cast; when no row was stored, the row is
	 * taken from the menu's target view, and a failed cast leaves selectedListItem null.
	 */
	public final void buildContextMenu(ContextMenu menu,
			ContextMenu.ContextMenuInfo menuInfo) {
		Activity baseContext = (Activity) context;
		MenuInflater inflater = baseContext.getMenuInflater();

		if (this.selectedListItem == null)
			try {
				this.selectedListItem = (MessageListItem) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		// Without a selected message nothing is added and the link flag is reset.
		if (this.selectedMessage == null) {
			this.showingLinks = false;
		} else {
			// A card tapped for its links gets the vcard menu with one entry removed: contact
			// missing or id at most 0 drops "view", otherwise "save" is dropped.
			if (selectedMessage.isCard && showingLinks) {
				ContactFinder.ContactInfo2 contact = ContactFinder
						.findContact(selectedMessage.cardPhone);
				inflater.inflate(R.menu.message_context_menu_vcard, menu);
				if (contact == null || contact.id <= 0) {
					menu.removeItem(R.id.menu_message_card_view);
				} else {
					menu.removeItem(R.id.menu_message_card_save);
				}
				showingLinks = false;
			} else {

				// one menu entry set per distinct link of the message
				if (selectedListItem != null && !selectedMessage.isCard) {
					ArrayList<String> list = selectedListItem.getUrls();
					// Item ids count up from 10 for ordering only; handleMenuItem ignores them and
					// reads the action stored in each entry's condensed title.
					int index = 10;
					// The set skips repeated URLs, so a link shown twice in the text yields one
					// entry group.
					Set<String> uniques = new HashSet<String>();
					for (String s : list) {
						if (uniques.contains(s))
							continue;
						uniques.add(s);
						// A tel link gives four entries whose actions, for "tel:12345", are
						// "add:12345", "tel:12345", "smsto:12345" and "copy:12345"; titles show
						// the number cut to 15 characters by TruncateUtil.
						if (s.startsWith("tel:")) {
							String title = baseContext
									.getString(
											R.string.addcontact,
											TruncateUtil
													.truncateWithEllipsis(
															s.substring(4), 15));
							MenuItem item = menu.add(
									0,
									index,
									0,
									title);
							item.setTitleCondensed("add:"
									+ s.substring(4));
							index++;
							title = baseContext
									.getString(
											R.string.dial,
											TruncateUtil
													.truncateWithEllipsis(
															s.substring(4), 15));
							item = menu.add(0, index, 0, title);
							item.setTitleCondensed(s);
							index++;
							title = baseContext
									.getString(
											R.string.sms,
											TruncateUtil
													.truncateWithEllipsis(
															s.substring(4), 15));
							item = menu.add(0, index, 0, title);
							item.setTitleCondensed("smsto:" + s.substring(4));
							index++;
							title = baseContext
									.getString(
											R.string.copylink,
											TruncateUtil
													.truncateWithEllipsis(
															s.substring(4), 15));
							item = menu.add(0, index, 0, title);
							item.setTitleCondensed("copy:" + s.substring(4));
							index++;
						} else if (s.startsWith("mailto:")) {
							String title;
							if (showingLinks) {
								title = baseContext
										.getString(
												R.string.copylink,
												TruncateUtil
														.truncateWithEllipsis(
																s.substring(7),
																15));
								MenuItem item = menu.add(0, index, 0, title);
								item.setTitleCondensed("copy:"
										+ s.substring(7));
								index++;
							}
							title = baseContext
									.getString(
											R.string.sendemail,
											TruncateUtil
													.truncateWithEllipsis(
															s.substring(7), 15));
							MenuItem item = menu.add(0, index, 0, title);
							item.setTitleCondensed(s);
							index++;
						} else if (s.startsWith("http://")) {
							String title;
							if (showingLinks) {
								title = baseContext
										.getString(
												R.string.copylink,
												TruncateUtil
														.truncateWithEllipsis(
																s.substring(7),
																15));
								MenuItem item = menu.add(0, index, 0, title);
								item.setTitleCondensed("copy:"
										+ s.substring(7));
								index++;
							}
							title = baseContext
									.getString(
											R.string.openweb,
											TruncateUtil
													.truncateWithEllipsis(
															s.substring(7), 15));
							MenuItem item = menu.add(0, index, 0, title);
							item.setTitleCondensed(s);
							index++;
						} else if (s.startsWith("https://")) {
							String title;
							if (showingLinks) {
								title = baseContext
										.getString(
												R.string.copylink,
												TruncateUtil
														.truncateWithEllipsis(
																s, 15));
								MenuItem item = menu.add(0, index, 0, title);
								item.setTitleCondensed("copy:" + s);
								index++;
							}
							title = baseContext
									.getString(
											R.string.openweb,
											TruncateUtil
													.truncateWithEllipsis(
															s, 15));
							MenuItem item = menu.add(0, index, 0, title);
							item.setTitleCondensed(s);
							index++;
						}
					}

					// MMS messages of a type other than 130 also get a "viewmms:" entry, which
					// handleMenuItem turns into playAudio.
					if (selectedMessage.isMms()
							&& selectedMessage.getMessageType() != 130) {
						String title = baseContext
								.getString(R.string.viewmms);
						MenuItem item = menu.add(0, index, 0, title);
						item.setTitleCondensed("viewmms:");
						index++;
					}
				}
				// Standard entries appear only outside link mode, so a link tap shows link entries
				// alone; group chat, SMS, type 130 and other MMS each get their own menu.
				if (!showingLinks) {
					if (selectedMessage.isGroupChat()) {
						inflater.inflate(
								R.menu.message_context_menu_presence, menu);
						return;
					} else if (selectedMessage.isSms()) {
						// A message with a money record gets a lone delete entry.
						if(selectedMessage.moneyMsgRecord != null){
							
							menu.add(0, R.id.menu_message_delete_message, 0, R.string.menu_delete_message);
							return;
						}
						
						// For these two protocols the subject is JSON whose "mt" picks the menu: 1
						// update, 2 say hello, 3 generic; any other value or a JSON error leaves
						// no inflated menu here.
						if ("youni_center".equals(selectedMessage.protocol)
								|| "youni_feed"
										.equals(selectedMessage.protocol)) {
							try {
								JSONObject json = new JSONObject(
										selectedMessage.getSubject());
								switch (json.getInt("mt")) {
								case 1:
									inflater.inflate(
											R.menu.message_context_menu_yncm_update,
											menu);
									// The update entry stays only when "vc" is above the installed
									// version code and not below the cached "update_versioncode"
									// (default 0): installed 40, cache 0, vc 42 keeps it, vc 40
									// removes it.
									int vc = Integer.valueOf(json
											.getString("vc")).intValue();
									int vcCache = PreferenceManager
											.getDefaultSharedPreferences(
													baseContext).getInt(
													"update_versioncode", 0);
									if (vc > com.quararex.youni.update.DeviceInfo
											.getVersionCode(baseContext)
											&& vc >= vcCache) {
										return;
									}
									menu.removeItem(R.id.menu_message_update);
									return;
								case 2:
									inflater.inflate(
											R.menu.message_context_menu_yncm_say_hello,
											menu);
									return;
								case 3:
									inflater.inflate(
											R.menu.message_context_menu_yncm,
											menu);
									return;
								default:
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (selectedMessage.canResend()
								&& selectedMessage.getAttachmentType() == -1) {
							inflater.inflate(
									R.menu.message_context_menu_chat_failed,
									menu);
							menu.removeItem(R.id.menu_message_batch_opertations);
							menu.removeItem(R.id.menu_message_resend_all);
							return;
						} else {
							// Otherwise the attachment status picks the menu.
							int status = selectedMessage.getAttachmentStatus();
							switch (status) {
							case 0:
							case 11:
							// Statuses 0, 11 and 15 share one menu: sharing only for JPEG or video
							// subjects, earpiece play only for ".amr" subjects, and no forward for
							// status 0 with attachment type 15.
							case 15: {
								inflater.inflate(
										R.menu.message_context_menu_chat_attachment,
										menu);
								if (!AttachmentHelper.isJpegFile(selectedMessage.getSubject())
										&& !AttachmentHelper.isVideoFile(selectedMessage.getSubject())) {
									menu.removeItem(R.id.menu_message_share_to_friends);
									menu.removeItem(R.id.menu_message_share_to_weixin);
									menu.removeItem(R.id.menu_message_share_to_weibo);
								}
								// WeChat sharing needs an installed client with a recent enough API level
								WeixinHelper phoneinfo = new WeixinHelper(
										baseContext);
								// WeChat sharing is dropped when the client is missing or its
								// supported API value is not above 553779201.
								if (!phoneinfo.isWeixinInstalled()
										|| phoneinfo.getWeixinSupportApi() <= 553779201) {
									menu.removeItem(R.id.menu_message_share_to_weixin);
								}
								if (!selectedMessage.getSubject().endsWith(".amr")) {
									menu.removeItem(R.id.menu_message_earpiece_play);
								}
								// Resend-all goes in both branches; resend-by-SMS stays only when
								// the message can be resent.
								if (selectedMessage.canResend()) {
									menu.removeItem(R.id.menu_message_resend_all);
								} else {
									menu.removeItem(R.id.menu_message_resend_all);
									menu.removeItem(R.id.menu_message_resend_sms);
								}
								if (status == 0
										&& selectedMessage.getAttachmentType() == 15) {
									menu.removeItem(R.id.menu_message_forward);
								}
								break;
							}
							// Status 1 uses the upload-file menu for attachment type 15 and the
							// working menu otherwise.
							case 1:
								if (selectedMessage.getAttachmentType() == 15) {
									inflater.inflate(
											R.menu.message_context_menu_chat_attachment_upload_file,
											menu);
								} else {
									inflater.inflate(
											R.menu.message_context_menu_chat_working_attachment,
											menu);
								}
								break;
							case 2:
								inflater.inflate(
										R.menu.message_context_menu_chat_failed_send_attachment,
										menu);
								menu.removeItem(R.id.menu_message_resend_all);
								break;
							case 3:
								inflater.inflate(
										R.menu.message_context_menu_chat_working_attachment,
										menu);
								break;
							case 4:
								inflater.inflate(
										R.menu.message_context_menu_chat_failed_download_attachment,
										menu);
								break;
							case 5:
							case 6:
								inflater.inflate(
										R.menu.message_context_menu_chat_attachment_lost,
										menu);
								break;
							// Status 7 shows the lost menu when the attachment has a label and the
							// upload-lost menu when it does not.
							case 7:
								if (selectedMessage.getAttachmentLabel() != null) {
									inflater.inflate(
											R.menu.message_context_menu_chat_attachment_lost,
											menu);
								} else {
									inflater.inflate(
											R.menu.message_context_menu_chat_attachment_upload_lost,
											menu);
								}
								break;
							case 8:
							case 12:
								inflater.inflate(
										R.menu.message_context_menu_chat_video_downloading_attachment,
										menu);
								break;
							case 9:
							case 10:
							case 13:
							case 14:
								inflater.inflate(
										R.menu.message_context_menu_chat_video_fail_download_attachment,
										menu);
								break;
							case 20:
								inflater.inflate(
										R.menu.message_context_menu_chat_attachment_upload_pause,
										menu);
								break;
							// Every status not listed, including unknown ones, gets the success
							// menu under the same WeChat rule.
							default: {
								inflater.inflate(
										R.menu.message_context_menu_chat_success,
										menu);
								WeixinHelper phoneinfo = new WeixinHelper(
										baseContext);

								if (!phoneinfo.isWeixinInstalled()
										|| phoneinfo.getWeixinSupportApi() <= 553779201) {
									menu.removeItem(R.id.menu_message_share_to_weixin);
								}
								break;
							}
							}// switch
						}

						// Reached by SMS paths that did not return; card messages lose favorite
						// and copy from whatever menu was inflated.
						if (selectedMessage.isCard) {
							menu.removeItem(R.id.menu_message_favorite);
							menu.removeItem(R.id.menu_message_copy);
						}
					} else if (selectedMessage.getMessageType() == 130) {
						inflater.inflate(
								R.menu.message_context_menu_chat_mms_fail, menu);
						return;
					} else {
						inflater.inflate(
								R.menu.message_context_menu_chat_mms_success,
								menu);
						return;
					}
				}
			}
			// Every early return above lies inside the non-link branch, where the flag is already
			// false, so link mode always ends after one menu.
			showingLinks = false;
		}
	}

	/**
	 * Returns true for the fixed menu ids and false for link entries handled in the default
	 * branch.
	 */
	public final boolean handleMenuItem(MenuItem item) {
		final Activity baseContext = (Activity) context;
		if (baseContext == null)
			return false;

	
		switch (item.getItemId()) {
		case R.id.menu_message_resend_sms:
			chatController.resendMessage(true);
			break;
		case R.id.menu_message_resend:
			chatController.resendMessage(false);
			break;
		case R.id.menu_message_resend_all:
			break;
		case R.id.menu_message_earpiece_play:
			if (selectedListItem != null)
				selectedListItem.openAttachmentView(null, selectedMessage,
						true, true);
			break;
		case R.id.menu_message_share_to_weixin:
			ShareUtils.shareMessage(baseContext, selectedMessage,
					1);
			break;

		case R.id.menu_message_share_to_weibo:
			ShareUtils.shareMessage(baseContext, selectedMessage,
					2);
			break;

		case R.id.menu_message_share_to_friends:
			MessageForwarder.shareMessageItem(baseContext, selectedMessage);
			break;
		
		case R.id.menu_message_forward:
			// The contact name text serves as the chat id, empty when the view is missing.
			String chatID = "";
			if (contactNameView != null) {
				chatID = contactNameView.getText().toString();
			}
			MessageForwarder.forwardMessage(baseContext, selectedMessage, chatID);
			break;
		case R.id.menu_message_batch_opertations: {
			this.setBatchMode(true);
			break;
		}
		case R.id.menu_message_favorite:
			ChatHelper.addToFavorites(baseContext, selectedMessage);
			break;
		case R.id.menu_message_copy:
			ChatHelper.copyMessageText(baseContext, selectedMessage);
			break;
		case R.id.menu_message_pause_downloading: {
			if (selectedListItem != null) {
				selectedListItem.cancelDownload();
			}
			break;
		}
		case R.id.menu_message_resume_downloading: {
			if (selectedListItem != null) {
				selectedListItem.retryDownload();
			}
			break;
		}
		case R.id.menu_message_upload_pause: {
			AttachmentSender.getInstance().cancel(selectedMessage
					.getSubject());
			break;
		}
		case R.id.menu_message_upload_resume:
			break;
		case R.id.menu_message_delete_message: {
			chatController.deleteSelectedMessage();
			break;
		}
		case R.id.menu_message_reload: {
			// Reload needs mounted storage; it rewrites the SMS row's subject to the original
			// subject with the prefix "111111" through the content resolver, and does nothing
			// without a selected message.
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				AppContext.showToast(R.string.sdcard_not_working,
						Toast.LENGTH_SHORT);
			} else {
				if(selectedMessage != null){
					ContentValues values = new ContentValues();
					values.put("subject", MessageExtension.prependPrefix(
							selectedMessage.originalSubject, "111111"));

					context.getContentResolver().update(
							SmsHelper.getSmsUri(selectedMessage
									.getMsgId()), values, null,
							null);
				}
		
			}
			break;
		}

		default:
			String copyedString = null;// string after clipboard operation
			// The condensed title set in buildContextMenu holds the action, and its prefix picks
			// the step below.
			String action = item.getTitleCondensed().toString();// the action
																// item clicked
			if (action.startsWith("tel:")) {
				Uri dialUri = Uri.parse(item.getTitleCondensed().toString());
				baseContext.startActivity(new Intent(Intent.ACTION_VIEW,
						dialUri));
			} else if (action.startsWith("smsto:")) {
				Uri smstoUri = Uri.parse(item.getTitleCondensed().toString());
				Intent sms = new Intent(Intent.ACTION_SENDTO, smstoUri);
				// SMS links are routed to this app's ChatActivity, not left to the system to
				// resolve.
				sms.setClassName("com.quararex.youni",
						"com.quararex.youni.activities.ChatActivity");
				baseContext.startActivity(sms);
			} else if (action.startsWith("add:")) {
				Intent insertContact = new Intent(Intents.Insert.ACTION);
				insertContact.setType("vnd.android.cursor.dir/contact");
				insertContact.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String body = selectedMessage.getBody();
				// The contact name is the body text before the first ": " when that sits at index
				// 1 to 19, e.g. "Shop: call 12345" gives index 4 and name "Shop"; otherwise the
				// name is empty.
				int chr = body.indexOf(": ");
				if (chr > 0 && chr < 20) {
					insertContact.putExtra(Intents.Insert.NAME,
							body.substring(0, chr));
				} else {
					insertContact.putExtra(Intents.Insert.NAME, "");
				}
				insertContact.putExtra(Intents.Insert.PHONE,
						action.substring(4));
				baseContext.startActivity(insertContact);
			} else if (action.startsWith("mailto:")) {
				Uri mailtoUri = Uri.parse(item.getTitleCondensed().toString());
				baseContext.startActivity(new Intent(Intent.ACTION_SENDTO,
						mailtoUri));
			} else if (action.startsWith("http://")
					|| action.startsWith("https://")) {
				Uri httpUri = Uri.parse(item.getTitleCondensed().toString());
				Intent web = new Intent(Intent.ACTION_VIEW, httpUri);
				web.putExtra(Browser.EXTRA_APPLICATION_ID,
						baseContext.getPackageName());
				baseContext.startActivity(web);
			} else if (action.startsWith("copy:")) {
				// Drops the five-character "copy:" prefix and puts the rest on the clipboard.
				copyedString = action.substring(5);
				((ClipboardManager) baseContext
						.getSystemService(Context.CLIPBOARD_SERVICE))
						.setText(copyedString);

			} else if (action.startsWith("viewmms:") && selectedListItem != null) {
				selectedListItem.playAudio();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returning true consumes the press and shows no menu, which happens when busy or when the
	 * adapter contains the header-adjusted position; every other path returns false so the list
	 * goes on to open the context menu.
	 */
	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (chatController.isBusy())
			return true;

		// The row is taken from the view itself, its parent, or the list's selected view.
		if (view instanceof MessageListItem) {
			selectedListItem = (MessageListItem) view;
		} else if (view.getParent() instanceof MessageListItem) {
			selectedListItem = (MessageListItem) view.getParent();
		} else {
			selectedListItem = (MessageListItem) parent.getSelectedView();
		}

		MessageListAdapter msgAdapter = (MessageListAdapter) chatController
				.getListAdapter();
		if (msgAdapter.containsId(position
				- listView.getHeaderViewsCount())) {
			return true;
		} else {
			selectedMessage = msgAdapter.getItem((Cursor) parent
					.getItemAtPosition(position));
			if (selectedMessage != null) {
				selectedItemId = id;
				if (selectedMessage.isMms()
						&& selectedMessage.getMessageType() == 130) {
					return false;
				} else if (selectedMessage.isGroupChat()) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * true shows the batch bar and puts the list above it; false hides it, clears the adapter
	 * selection, resets the check button to "select all" and puts the list above the input.
	 */
	public final void setBatchMode(boolean newValue) {

		if (newValue == true) {
			this.batchMode = true;
			rootView.findViewById(R.id.message_batch_operations).setVisibility(
					View.VISIBLE);

			RelativeLayout listLayout = (RelativeLayout) rootView
					.findViewById(R.id.chat_activity_list);
			RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) listLayout
					.getLayoutParams();
			llp.addRule(RelativeLayout.ABOVE, R.id.message_batch_operations);
		} else {
			this.batchMode = false;
			rootView.findViewById(R.id.message_batch_operations).setVisibility(
					View.GONE);
			MessageListAdapter adapter = (MessageListAdapter) chatController
					.getListAdapter();
			adapter.clearSelection();
			Button selected = (Button) rootView
					.findViewById(R.id.message_batch_check);
			selected.setText(rootView.getContext().getString(R.string.tab_select_all));
			
			RelativeLayout listLayout = (RelativeLayout) rootView
					.findViewById(R.id.chat_activity_list);
			RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) listLayout
					.getLayoutParams();
			llp.addRule(RelativeLayout.ABOVE, R.id.input);
		}
	}

	/**
	 * For forward and delete, nothing is selected when, in adapter batch mode, the excluded count
	 * equals the item count (5 of 5 excluded), or, outside it, the selected set is empty.
	 */
	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.message_batch_check: {
			MessageListAdapter adapter = (MessageListAdapter) chatController
					.getListAdapter();
			adapter.toggleSelectAll(view);
			adapter.notifyDataSetChanged();
			break;
		}
		case R.id.message_batch_operations_forward: {
			MessageListAdapter forwardAdapter = ((MessageListAdapter) chatController
					.getListAdapter());
			if (forwardAdapter.isBatchMode()) {
				if (forwardAdapter.getExcludedItems().size() == forwardAdapter
						.getCount()) {
					if (System.currentTimeMillis() - lastWarningTime > 3000) {
						Toast.makeText(context, R.string.no_select_notification,
								Toast.LENGTH_SHORT).show();
						lastWarningTime = System.currentTimeMillis();
					}
					break;
				}
			} else {
				if (forwardAdapter.getSelectedItems().size() == 0) {
					if (System.currentTimeMillis() - lastWarningTime > 3000) {
						Toast.makeText(context, R.string.no_select_notification,
								Toast.LENGTH_SHORT).show();
						lastWarningTime = System.currentTimeMillis();
					}
					break;
				}
			}
			
			String chatID = contactNameView.getText().toString();
			MessageForwarder.forwardFromAdapter(context, forwardAdapter, chatID);
			
			break;
		}
		case R.id.message_batch_delete_message: {
			MessageListAdapter deleteAdapter = (MessageListAdapter) chatController
					.getListAdapter();
			boolean canDelete = true;
			if (deleteAdapter.isBatchMode()) {
				if (deleteAdapter.getExcludedItems().size() == deleteAdapter
						.getCount()) {
					canDelete = false;
				}
			} else {
				if (deleteAdapter.getSelectedItems().size() == 0) {
					canDelete = false;
				}
			}

			if (canDelete) {
				// Deletes the checked messages through the callback; the nothing-selected case
				// only shows the throttled toast.
				chatController.deleteCheckedMessages(0);
			} else {
				if (System.currentTimeMillis() - lastWarningTime > 3000) {
					Toast.makeText(context, R.string.no_select_notification,
							Toast.LENGTH_SHORT).show();
					lastWarningTime = System.currentTimeMillis();
				}
			}
			break;
		}
		}
	}
}
