/*
 * Lets the user choose recipients for content handed over by another screen or app, either text
 * with an optional attachment file or a list of stored message ids to forward, and then opens a
 * one-to-one or group chat holding the prepared message. onCreate checks the launching intent and
 * finishes at once when it carries nothing usable. RecipientsView collects the recipients and
 * calls onUpdate, which switches the send button on or off. Send runs getValidRecipients, then
 * confirmAndSend, which asks whether several recipients form a group, then doSend. doSend builds
 * the ConversationInfo and MessageObject on a worker thread, stores them in fields and posts
 * message 1 to the handler, which starts the chat screen on the main thread and finishes. Back and
 * cancel paths end in returnResult, which hands the current recipients back to the caller.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.attachment.AttachmentException;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.forward.MessageForwarder;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.modules.NewInputViewWithOneRow;
import com.quararex.youni.modules.QidianTaskHelper;
import com.quararex.youni.modules.chat.LinearLayoutThatDetectsSoftKeyboard;
import com.quararex.youni.modules.chat.SendAtTimeTip;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.newchat.RecipientList;
import com.quararex.youni.modules.newchat.RecipientsEditor;
import com.quararex.youni.modules.newchat.RecipientsView;
import com.quararex.youni.modules.selectfile.FileUtils;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.NumberFormatUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.widget.T9Keyboard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SendSelectActivity extends Activity implements View.OnClickListener,
		LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener,
		RecipientsView.UpdateListener {

	private String bodyText;
	private ArrayList<String> msgIds;
	private Button backButton;
	private Button sendButton;
	private View titleLayout;
	private ProgressDialog progressDialog;
	/**
	 * Written by the doSend worker thread before it posts message 1, and read by the handler; item
	 * follows the same rule.
	 */
	private MessageObject message;
	private ArrayList<MessageObject> messageList;
	private ConversationInfo item;
	private String packageName;
	RecipientsView recipientsView;
	private ContactPhotoLoader imageLoader;
	private BroadcastReceiver statusReceiver;
	private int pluginType;

	ServiceProxy network = null;

	boolean screenOn = true;
	boolean resumed = false;

	private Uri attachmentUri;
	private String dataType;
	private boolean forward = false;
	/**
	 * Set by the handler when there is no single message to pass on, only the forwarded list, so
	 * the "messageobject" extra is left out.
	 */
	private boolean multiSend = false;

	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to the main
	 * looper and handleMessage can start activities and show toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 1) {
				multiSend = false;
				if (message != null && item != null) {
					// No attachment was built. If a URI had been supplied, the build failed, which
					// is why the toast appears. With empty text and no forwarded messages there is
					// nothing to send, so the screen closes through returnResult.
					if (message.getAttachment() == null) {
						if (attachmentUri != null) {
							Toast.makeText(SendSelectActivity.this,
									R.string.unsupported_attachment_format,
									Toast.LENGTH_SHORT).show();
						}

						if (TextUtils.isEmpty(bodyText)) {
							if (messageList == null || messageList.isEmpty()) {
								returnResult();
								return;
							} else {
								multiSend = true;
							}
						}
					}

					// The number of group addresses picks the target screen: three addresses open
					// GroupChatActivity, a single one opens ChatActivity.
					int mNumbers = message.getGroupAddresses().length;

					Intent intent;
					if (mNumbers > 1) {
						intent = new Intent(SendSelectActivity.this,
								GroupChatActivity.class);
					} else {
						intent = new Intent(SendSelectActivity.this,
								ChatActivity.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("item", item);
					if (!multiSend) {
						intent.putExtra("messageobject", message);
					}

					if (messageList != null && !messageList.isEmpty()) {
						intent.putExtra("message_object_list", messageList);
					}

					startActivity(intent);

					// Runs only when no "package_name" extra was given.
					if (packageName == null) {
						QidianTaskHelper.dispatchTask(getApplicationContext(),
								"12", true);
					}

					EventLogger.logEvent(getApplicationContext(),
							"p_into_ss_click_s", packageName, mNumbers);

					// The per-type events are logged only when an attachment was actually
					// attached. dataType selects the event name.
					if (message.getAttachment() != null) {
						if ("image".equals(dataType)) {
							EventLogger.logEvent(getApplicationContext(),
									"p_into_ss_s_image", packageName, mNumbers);
						} else if ("audio".equals(dataType)) {
							EventLogger.logEvent(getApplicationContext(),
									"p_into_ss_s_audio", packageName, mNumbers);
						} else if ("file".equals(dataType)) {
							EventLogger.logEvent(getApplicationContext(),
									"p_into_ss_s_file", packageName, mNumbers);
						}
					}
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	};

	/**
	 * -1 means send now. onActivityResult replaces it with the chosen time, and doSend copies it
	 * into message.sortKey.
	 */
	long sendAtTime = -1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Must run before setContentView on the next lines, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View v = getLayoutInflater().inflate(R.layout.send_select_list, null);
		setContentView(v);

		Intent i = getIntent();
		boolean validData = true;
		if (i == null || i.getExtras() == null) {
			validData = false;
		} else {
			final String action = i.getAction();
			final Bundle bundle = i.getExtras();
			if ("com.quararex.youni.send_select".equals(action)) {
				Uri uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
				if (uri != null) {
					// URIs with the "media" authority are turned into a file URI through
					// FileUtils.resolveFileUri, so the path checks below see a real file path.
					String scheme = uri.getAuthority();
					if (scheme != null && "media".equals(scheme)) {
						uri = FileUtils.resolveFileUri(this, uri);
					}
					// The request is rejected if the path does not exist or lies inside this app's
					// private data directory.
					if (!fileExists(uri.getPath())
							|| isInAppDataDir(uri.getPath())) {
						validData = false;
					} else {
						attachmentUri = uri;
						String type = bundle.getString("data_type");
						// When the caller gives no type, it is inferred. FileUtils category 3
						// becomes "image", category 1 with an .amr ending becomes "audio", and
						// anything else becomes "file".
						if (type == null) {
							File f = new File(uri.getPath());
							final int fileCategory = FileUtils.getFileCategory(f);
							if (fileCategory == 3) {
								type = "image";
							} else if (fileCategory == 1
									&& uri.getPath().endsWith(".amr")) {
								type = "audio";
							} else {
								type = "file";
							}
						}
						dataType = type;
					}
				}
				// a missing attachment file rejects the request outright
				if (validData) {
					// From here on, validity depends only on hasContent: an accepted attachment or
					// non-empty EXTRA_TEXT.
					bodyText = bundle.getString(Intent.EXTRA_TEXT);
					validData = hasContent();
					if (validData) {
						packageName = bundle.getString("package_name");
					}
				}
			} else if ("com.quararex.youni.send_select_forward".equals(action)) {
				// Forward requests take their text from "sms_body" and ids from "msg_ids". Setting
				// forward makes doSend fill messages from those ids instead of building an
				// attachment. A non-empty id list makes the request valid even without text.
				bodyText = bundle.getString("sms_body");
				msgIds = (ArrayList<String>) bundle.get("msg_ids");
				forward = true;
				validData = hasContent();
				if (msgIds != null && !msgIds.isEmpty()) {
					validData = validData || true;
				}
			} else {
				validData = false;
			}
		}

		// Return right after finish so none of the views, receiver or loader below get created.
		// Android then calls onDestroy without onStart, onResume or onPause, which is why
		// onDestroy null-checks each field.
		if (!validData) {
			finish();
			return;
		}

		imageLoader = new ContactPhotoLoader(this,
				R.drawable.default_portrait);
		((LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.activity_root))
				.setListener(this);

		// Non-null here, because any intent without extras was rejected above.
		Bundle extras = getIntent().getExtras();
		pluginType = extras.getInt("plugin_type");
		// Plugin type 1 uses the red title bar and may take a caller-supplied back-button label.
		// Every other value uses the default title bar and prepares TopBackgroundManager.
		if (pluginType == 1) {
			titleLayout = findViewById(R.id.title_red_layout);
		} else {
			titleLayout = findViewById(R.id.title_layout);
			TopBackgroundManager.prepare();
		}
		titleLayout.setVisibility(View.VISIBLE);
		backButton = (Button) titleLayout.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		if (pluginType == 1) {
			String backBtnText = extras.getString("back_btn_text");
			if (!TextUtils.isEmpty(backBtnText)) {
				backButton.setText(backBtnText);
			}
		}
		TextView titleTv = (TextView) titleLayout.findViewById(R.id.titleTv);
		String titleText = extras.getString("title_text");
		if (!TextUtils.isEmpty(titleText)) {
			titleTv.setText(titleText);
		}

		sendButton = (Button) findViewById(R.id.sendBtn);
		sendButton.setOnClickListener(this);
		// Send stays disabled until onUpdate finds a recipient.
		sendButton.setEnabled(false);
		sendButton.setTextColor(getResources().getColor(
				R.color.s_send_disable));

		T9Keyboard t9 = (T9Keyboard) findViewById(R.id.t9_keyboard);

		recipientsView = new RecipientsView(this, v, imageLoader, t9);
		recipientsView.setUpdateListener(this);
		String[] numbers = extras.getStringArray("recipients_numbers");
		String[] names = extras.getStringArray("recipients_names");
		// The prefilled recipients are used only when both arrays exist, have the same length and
		// are not empty, so numbers and names pair up by index.
		if (numbers != null && names != null && numbers.length == names.length
				&& numbers.length > 0) {
			recipientsView.addRecipients(numbers, names);
		}

		network = ((AppContext) getApplication()).getNetworkApi();
		recipientsView.setSessionInfo(network);

		// Keeps presence in step with the screen. A loaded status refreshes the list. A network
		// connection while resumed calls setAvailable(true). Screen-on while resumed calls
		// setAvailable(false). Screen on and off also update screenOn, which onResume checks.
		statusReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(final Context context,
					final Intent intent) {
				String action = intent.getAction();
				if ("com.quararex.youni.ACTION_STATUS_LOADED".equals(action)) {
					recipientsView.refreshList();
				} else if ("com.quararex.youni.ACTION_XNETWORK_CONNECTED"
						.equals(action)) {
					if (resumed)
						UserStatusUtils.setAvailable(network, true);
				} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
					if (resumed)
						UserStatusUtils.setAvailable(network, false);
					screenOn = true;
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					screenOn = false;
				}
			}
		};

		IntentFilter statusFilter = new IntentFilter();
		statusFilter.addAction("com.quararex.youni.ACTION_STATUS_LOADED");
		statusFilter.addAction("com.quararex.youni.ACTION_XNETWORK_CONNECTED");
		statusFilter.addAction(Intent.ACTION_SCREEN_ON);
		statusFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(statusReceiver, statusFilter);

		EventLogger.logEvent(getApplicationContext(), "p_into_ss", packageName);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case 1:
			dialog = new YNAlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_info)
					.setTitle(R.string.send_on_time_tip_title)
					.setMessage(R.string.send_on_time_tip_message)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (SendAtTimeTip.hasPlainSet) {
										// getValidRecipients can return null. confirmAndSend
										// returns early in that case.
										confirmAndSend(getValidRecipients(), 1);
										SendAtTimeTip.hasPlainSet = false;
									}
									SendAtTimeTip.recordCancelTip(
											SendSelectActivity.this,
											getValidRecipients());
								}
							}).create();
			break;

		default:
			break;
		}

		return dialog;
	}

	/**
	 * File.exists is true for directories as well as files.
	 */
	public static boolean fileExists(String path) {
		File base = new File(path);
		return base.exists();
	}

	/**
	 * Canonical paths resolve ".." and links before the comparison. The separator suffix keeps a
	 * sibling directory from matching: "/data/data/app2/x" does not start with "/data/data/app/".
	 * An IOException counts as inside, so onCreate rejects the request.
	 */
	private boolean isInAppDataDir(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir)
					|| target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		recipientsView.suspendInput();
		imageLoader.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		recipientsView.resumeInput();
		// Presence is updated only while the screen is on, as tracked by the receiver.
		if (screenOn)
			UserStatusUtils.setAvailable(network, false);
		imageLoader.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterActivity in onDestroy.
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);

		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
		}
		if (imageLoader != null) {
			imageLoader.release();
		}
		if (recipientsView != null) {
			recipientsView.unregister();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public final void onUpdate() {
		RecipientList list = recipientsView.getRecipientsList();
		boolean recipientsOk = true;
		if (list.isEmpty()) {
			recipientsOk = false;
		}
		if (!recipientsOk) {
			String address = recipientsView.getSearchText();
			if (RecipientsEditor.isValidAddress(address)) {
				recipientsOk = true;
			}
		}

		if (recipientsOk) {
			sendButton.setEnabled(true);
			sendButton.setTextColor(getResources().getColor(R.color.white));
		} else {
			sendButton.setEnabled(false);
			sendButton.setTextColor(getResources().getColor(
					R.color.s_send_disable));
		}
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		if (id == R.id.backBtn) {
			returnResult();
		} else if (id == R.id.sendBtn) {
			final String[] addresses = getValidRecipients();
			if (addresses != null) {
				confirmAndSend(addresses, 0);
			}
		}
	}

	/**
	 * Set by the group dialog before doSend and read on the worker thread to decide whether
	 * subjects are normalized.
	 */
	private boolean sendAsGroup;

	/**
	 * The flag is reset first so an earlier choice never carries over. With more than one
	 * recipient, both dialog buttons call doSend and differ only in sendAsGroup.
	 */
	private void confirmAndSend(final String[] recipients, final int mode) {
		sendAsGroup = false;
		if (recipients == null) {
			return;
		}
		if (recipients.length > 1) {
			new YNAlertDialog.Builder(this)
					.setTitle(R.string.info)
					.setMessage(R.string.group_take_recipients_dialog_message)
					.setPositiveButton(R.string.group_take_recipients_dialog_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										final DialogInterface dialog,
										final int which) {
									sendAsGroup = true;
									doSend(recipients, mode);
								}
							})
					.setNegativeButton(R.string.group_take_recipients_dialog_no,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										final DialogInterface dialog,
										final int whichButton) {
									sendAsGroup = false;
									doSend(recipients, mode);
								}
							}).show();
		} else {
			doSend(recipients, mode);
		}
	}

	private void doSend(final String[] recipients, final int mode) {
		// Disabling the button blocks repeat taps while the worker runs. The progress dialog is
		// created once, reused, and cannot be cancelled.
		sendButton.setEnabled(false);
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.prepare_sending));
			progressDialog.setCancelable(false);
		}
		progressDialog.show();

		new Thread() {
			@Override
			public void run() {
				final String body = bodyText;

				// prepare conversation info
				ConversationInfo item = new ConversationInfo();
				// For several recipients MessageSender chooses the primary address. For recipients
				// {A, B} with an index of 1, item.address is B and the display name comes from
				// list entry 1. A single recipient always uses index 0.
				int actualIndex = 0;
				if (recipients.length > 1) {
					item.recipients = recipients;
					actualIndex = MessageSender.getInstance().indexOfAddress(
							recipients);
				}
				item.address = recipients[actualIndex];
				item.displayName = recipientsView.getRecipientsList()
						.get(actualIndex).getDisplayName();
				item.resolveDisplayName(SendSelectActivity.this,
						recipients[actualIndex]);

				// prepare message
				MessageObject message = new MessageObject();
				message.setAddress(recipients[actualIndex]);
				message.setGroupAddresses(recipients);
				message.setBody(body);
				message.setRead(true);
				message.setGroup(recipients.length > 1);
				message.setDate(Long.valueOf(System.currentTimeMillis()));
				message.setSecretary(false);

				message.sortKey = sendAtTime;

				// The attachment helpers catch AttachmentException and return null. A failed build
				// therefore leaves the message without an attachment, and the handler reports it.
				if (!forward) {
					AttachmentRecord ar = null;
					if (attachmentUri != null) {
						if ("image".equals(dataType)) {
							ar = createImageAttachment(
									SendSelectActivity.this, attachmentUri);
						} else if ("audio".equals(dataType)) {
							// The audio duration comes from the "play_duration" extra of the
							// launching intent.
							int duration = getIntent().getExtras().getInt(
									"play_duration");
							ar = createAudioAttachment(SendSelectActivity.this,
									duration, attachmentUri);
						} else {
							ar = createFileAttachment(SendSelectActivity.this,
									attachmentUri);
						}
					}
					if (ar != null) {
						message.setSubject(ar.getFilename());
						message.setAttachment(ar);
						String smsText = getIntent().getExtras().getString(
								"attachment_sms_text");
						// A non-empty "attachment_sms_text" extra is stored as the attachment tag.
						if (!TextUtils.isEmpty(smsText)) {
							ar.setTag(smsText);
						}
					}
				} else {
					// The list is reused and cleared on each send. Each id gets a copy of the
					// template message filled by MessageForwarder. Ids that fail to fill are
					// dropped, so three ids with one failure yield two messages.
					if (messageList == null) {
						messageList = new ArrayList<MessageObject>();
					}
					messageList.clear();
					for (int i = 0; msgIds != null && i < msgIds.size(); i++) {
						MessageObject newMessage = message.copy();
						boolean filled = MessageForwarder
								.fillForwardContent(SendSelectActivity.this,
										newMessage, msgIds.get(i));
						if (filled) {
							if (newMessage.getAttachment() != null) {
								newMessage.setSubject(newMessage
										.getAttachment().getFilename());
							}

							if (sendAsGroup) {
								newMessage.normalizeSubject();
							}
							messageList.add(newMessage);
						}
					}
				}

				if (sendAsGroup) {
					message.normalizeSubject();
				}

				// Both fields are assigned before the message is posted, so the handler sees this
				// send's message and item.
				SendSelectActivity.this.message = message;
				SendSelectActivity.this.item = item;
				final Message msg = handler.obtainMessage(1);
				msg.sendToTarget();
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// While the recipient input is visible, back is consumed by returning true with no further
		// action.
		if (keyCode == KeyEvent.KEYCODE_BACK && recipientsView.isInputVisible()) {
			// the recipients view has consumed the back key
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnResult();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * The result is always RESULT_CANCELED. When recipients exist, they go back under the same
	 * keys onCreate reads, so a relaunch can prefill them.
	 */
	private void returnResult() {
		RecipientList list = recipientsView.getRecipientsList();
		if (!list.isEmpty()) {
			Bundle bundle = new Bundle();
			bundle.putStringArray("recipients_numbers",
					list.getDisplayNames());
			bundle.putStringArray("recipients_names", list.getNames());

			Intent i = new Intent();
			i.putExtras(bundle);

			setResult(RESULT_CANCELED, i);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private boolean hasContent() {
		return attachmentUri != null
				|| bodyText != null && bodyText.length() > 0;
	}

	/**
	 * A valid address typed in the search field is added to the list before the addresses are
	 * read. Any entry that isNumberFormatUtils not simple has its separators stripped and must
	 * pass isWellFormedSmsAddress; one failure shows a toast and rejects the whole send.
	 */
	private String[] getValidRecipients() {
		RecipientList list = recipientsView.getRecipientsList();
		String address = recipientsView.getSearchText();
		if (RecipientsEditor.isValidAddress(address)) {
			list.addRecipient(address, address, 0L);
		}
		String[] numbers = list.getDisplayNames();
		if (numbers == null || numbers.length == 0) {
			return null;
		}
		for (int i = 0; i < numbers.length; i++) {
			if (!NumberFormatUtils.isSimpleNumber(numbers[i])) {
				numbers[i] = PhoneNumberUtils2.stripSeparators(numbers[i]);
				if (!PhoneNumberUtils2.isWellFormedSmsAddress(numbers[i])) {
					Toast.makeText(this, R.string.invalid_phonenumber_warning,
							Toast.LENGTH_SHORT).show();
					return null;
				}
			}
		}
		return numbers;
	}

	public static AttachmentRecord createImageAttachment(final Context context,
			final Uri uri) {
		AttachmentRecord ar = null;
		try {
			ar = AttachmentHelper.createImageAttachmentFromUri(context, uri);
		} catch (AttachmentException e) {
			e.printStackTrace();
		}
		return ar;
	}

	public static AttachmentRecord createFileAttachment(
			final Context context, final Uri uri) {
		AttachmentRecord ar = null;
		String path = uri.getPath();
		try {
			// The id is the path hash cast to int. The name passed on is ":" plus the current time
			// in milliseconds, ":" and the path.
			int id = (int) FileUtils2.hashPath(path);
			ar = AttachmentHelper.createUnknownFileAttachmentByName(context,
					id, ":" + System.currentTimeMillis() + ":" + path);
		} catch (AttachmentException e) {
			e.printStackTrace();
		}
		return ar;
	}

	public static AttachmentRecord createAudioAttachment(
			final Context context, final int duration, final Uri uri) {
		AttachmentRecord ar = null;
		try {
			ar = AttachmentHelper.createAudioAttachmentFromSource(context,
					duration, uri.getPath());
		} catch (AttachmentException e) {
			e.printStackTrace();
		}
		return ar;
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 53) {
			if (resultCode != RESULT_OK) {
				if (SendAtTimeTip.hasPlainSet) {
					sendAtTime = -1;
					confirmAndSend(getValidRecipients(), 1);
					SendAtTimeTip.hasPlainSet = false;
				}
			} else {
				if (null != data) {
					sendAtTime = data.getLongExtra("set_at_time_data", -1);
					confirmAndSend(getValidRecipients(), 1);
					SendAtTimeTip.hasPlainSet = false;
				}
			}
		} else {
			if (recipientsView.handleActivityResult(requestCode, resultCode,
					data)) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onVisibilityChanged(final boolean visible) {
		recipientsView.updateInputMode(visible,
				NewInputViewWithOneRow.InputMode.NORMAL_MODE);
	}
}
