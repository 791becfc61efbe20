/*
 * Shows one message's full text in an enlarged view, with an image thumbnail when it has an
 * attachment, and offers a menu panel to forward or copy it. onCreate looks the message up by the
 * id passed in the intent, wraps it in a MessageItem kept in a field, and renders the body, or a
 * long text stored as a file, with emoticon spans, sizes and links. onClick reads that field to
 * build forward intents to a contact picker or a room list and to copy the shown text. For plain
 * text messages, forwarding may first ask, through showForwardNameDialog, whether to add the
 * contact's name, and can store that choice in shared preferences.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityTracker;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.FileUtils2;

public class LargeTextScanActivity extends Activity implements
		android.view.View.OnClickListener {
	/**
	 * Built once in onCreate and read by every click handler and by the dialog.
	 */
	private MessageItem messageView;
	/**
	 * Display name taken from the "name" extra; shown as the title and passed on as
	 * forward_message_name.
	 */
	private String contactName;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// The feature is requested before setContentView, which the framework requires for window
		// features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_large_text_scan);
		Intent arg3 = getIntent();

		contactName = arg3.getStringExtra("name");
		// With no "msg_id" extra this is 0, and the lookup below is made with the string "0".
		long msg_id = arg3.getLongExtra("msg_id", 0);
		final com.quararex.youni.modules.contact3.MessageObject message = MessageSender.getInstance()
				.getMessage(String.valueOf(msg_id));
		messageView = new MessageItem(this, message, false);
		String content = messageView.getBody();
		// Only a non-null split result is checked for a file path; otherwise the MessageItem body
		// is shown.
		String[] ta = MessageExtension.splitPrefix(message.getSubject());
		if (ta != null) {
			String path = ta[1];
			// a long text stored as an attachment file replaces the message body
			if (FileUtils2.isFileInDir(path, AttachmentPaths.textDir))
				content = AttachmentHelper.getFullDisplayText(path);
		}
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(contactName);
		TextView contentView = (TextView) findViewById(R.id.text_content);
		SpannableStringBuilder text = new SpannableStringBuilder();
		// Emoticon spans are added before the size spans and links, so all three kinds of span
		// share one builder.
		text.append(EmotionManager.addEmotionSpansScaled(content, false, messageView.hasLocation()));

		float scale = getResources().getDisplayMetrics().density;
		// The first character is set at 28 scaled pixels and the rest at 18, e.g. 56 and 36 at
		// density 2.0. Empty text gets no size spans.
		if (text.length() > 0) {
			text.setSpan(new AbsoluteSizeSpan((int) (28f * scale)), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new AbsoluteSizeSpan((int) (18f * scale)), 1,
					text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Linkify scans after the size spans are set, adding link spans for web, email, phone and
		// map patterns.
		Linkify.addLinks(text, Linkify.ALL);
		contentView.setText(text);

		// Only messages with attachment data get the ImageView filled and shown; it keeps its
		// layout visibility otherwise.
		if (messageView.getAttachmentData() != null) {
			Bitmap image = messageView.getAttachmentData().createThumbnail();
			ImageView pictureView = (ImageView) findViewById(R.id.image_content);
			pictureView.setImageBitmap(image);
			pictureView.setVisibility(View.VISIBLE);
		}
		// All seven buttons share this activity as listener, and onClick tells them apart by view
		// id.
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_more_menu).setOnClickListener(this);
		findViewById(R.id.btn_panel).setOnClickListener(this);
		findViewById(R.id.text_forward).setOnClickListener(this);
		findViewById(R.id.text_forward_muc).setOnClickListener(this);
		findViewById(R.id.text_copy).setOnClickListener(this);
		findViewById(R.id.btn_panel_cancel).setOnClickListener(this);
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTracker.onActivityDestroy(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onActivityStart(this);
	}

	/**
	 * Dispatches on the clicked view's id; every forward or copy action also hides the menu panel
	 * afterwards.
	 */
	@Override
	public void onClick(View arg) {
		Intent intent = null;
		switch (arg.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.btn_panel_cancel:
			this.findViewById(R.id.btn_panel).setVisibility(View.GONE);
			break;
		case R.id.btn_more_menu:
			this.findViewById(R.id.btn_panel).setVisibility(View.VISIBLE);
			break;
		case R.id.text_forward:
			EventLogger.logEvent(this.getApplicationContext(),
					"transfer_message", null);
			intent = new Intent(this, ContactSelectActivity.class);
			intent.putExtra("_id", messageView.getMessageId());
			intent.putExtra("mms", messageView.isMms());
			// the picker sends to the contacts picked, as a new chat, rather than handing them back
			intent.putExtra("is_newchat", true);
			// The name prompt applies only when the box id is 1, the item is SMS, the attachment
			// type is -1, the body lacks the fixed prefix and there is no location; any other
			// message is forwarded at once.
			if (messageView.getBoxId() == 1
					&& messageView.isSms()
					&& messageView.getAttachmentType() == -1
					&& !messageView.getBody().startsWith("youni名片")
					&& !messageView.hasLocation()) {
				SharedPreferences sp = ActivityTracker
						.getPreferences(this);
				boolean needRemind = sp.getBoolean(
						"remind_forward_message_with_name", true);
				// The reminder flag defaults to true, so the dialog appears until someone ticks
				// "don't remind"; after that the stored forward_message_with_name, default false,
				// decides alone.
				if (needRemind)
					showForwardNameDialog(intent);
				else {
					boolean forwardWithName = sp.getBoolean(
							"forward_message_with_name", false);
					if (forwardWithName) {
						intent.putExtra("forward_message_name", contactName);
					}
					startActivity(intent);
				}
			} else {
				startActivity(intent);
			}
			// The panel is hidden right away, even while the dialog is still open.
			this.findViewById(R.id.btn_panel).setVisibility(View.GONE);
			break;
		case R.id.text_forward_muc:
			EventLogger.logEvent(this.getApplicationContext(),
					"transfer_message", null);
			// Unlike the contact forward, this intent carries no "mms" or "is_newchat" extra; the
			// name rule that follows is the same.
			intent = new Intent(this, MucRoomsActivity.class);
			intent.putExtra("_id", messageView.getMessageId());
			if (messageView.getBoxId() == 1
					&& messageView.isSms()
					&& messageView.getAttachmentType() == -1
					&& !messageView.getBody().startsWith("youni名片")
					&& !messageView.hasLocation()) {
				SharedPreferences sp = ActivityTracker
						.getPreferences(this);
				boolean needRemind = sp.getBoolean(
						"remind_forward_message_with_name", true);
				if (needRemind)
					showForwardNameDialog(intent);
				else {
					boolean forwardWithName = sp.getBoolean(
							"forward_message_with_name", false);
					if (forwardWithName) {
						intent.putExtra("forward_message_name", contactName);
					}
					startActivity(intent);
				}
			} else {
				startActivity(intent);
			}
			this.findViewById(R.id.btn_panel).setVisibility(View.GONE);
			break;
		// Copies the TextView's current text, spans included, not the raw body; any exception from
		// the clipboard call shows the failure toast.
		case R.id.text_copy:
			if (messageView != null) {
				// This local TextView hides the field of the same name inside this block; the null
				// check above reads the field.
				TextView messageView = (TextView) this
						.findViewById(R.id.text_content);
				try {
					((ClipboardManager) this
							.getSystemService(Context.CLIPBOARD_SERVICE))
							.setText(messageView.getText());
					Toast.makeText(this.getApplicationContext(),
							R.string.copy_success, Toast.LENGTH_LONG).show();
				} catch (Exception x) {
					Toast.makeText(this.getApplicationContext(),
							R.string.copy_fail, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this.getApplicationContext(),
						R.string.copy_fail, Toast.LENGTH_LONG).show();
			}
			this.findViewById(R.id.btn_panel).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * The forward itself is started only in the cancel listener; both buttons end by calling
	 * cancel(), so every way of closing the dialog reaches that one startActivity call.
	 */
	private void showForwardNameDialog(final Intent intent) {
		View content = View.inflate(LargeTextScanActivity.this,
				R.layout.layout_dialog_forward_message_with_name, null);
		TextView dialogText = (TextView) content.findViewById(R.id.dialog_text);
		final CheckBox dontRemind = (CheckBox) content
				.findViewById(R.id.check_not_remind);
		String messageToDisplay = messageView.getBody();
		// Bodies longer than 10 characters are cut for the prompt: "Hello world, again" becomes
		// "Hello worl...". A body of exactly 10 is kept whole.
		if (messageToDisplay.length() > 10) {
			StringBuilder tmpBuilder = new StringBuilder();
			tmpBuilder.append(messageToDisplay.substring(0, 10)).append("...");
			messageToDisplay = tmpBuilder.toString();
		}
		dialogText.setText(getString(R.string.forward_message_with_name_tip,
				contactName, messageToDisplay));
		new com.quararex.youni.modules.dialog.YNAlertDialog.Builder(
				LargeTextScanActivity.this)
				.setTitle(R.string.forward_message_with_name_dialog_title)
				.setView(content)
				.setPositiveButton(R.string.forward_message_with_name_dialog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// With the box ticked, yes stores remind false and
								// forward-with-name true, so later forwards add the name without
								// asking.
								if (dontRemind.isChecked()) {
									SharedPreferences.Editor editor = ActivityTracker.getPreferences(LargeTextScanActivity.this)
											.edit();
									editor.putBoolean(
											"remind_forward_message_with_name",
											false);
									editor.putBoolean(
											"forward_message_with_name", true);
									editor.commit();
								}
								// The name is added to the same intent object the cancel listener
								// will start, so it must be put before cancel() runs.
								intent.putExtra(
										"forward_message_name",
										contactName);
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.forward_message_with_name_dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// No stores remind false and forward-with-name false; the intent
								// is left without a name either way.
								if (dontRemind.isChecked()) {
									SharedPreferences.Editor editor = ActivityTracker.getPreferences(LargeTextScanActivity.this)
											.edit();
									editor.putBoolean(
											"remind_forward_message_with_name",
											false);
									editor.putBoolean(
											"forward_message_with_name", false);
									editor.commit();
								}
								dialog.cancel();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						SharedPreferences sp = ActivityTracker
								.getPreferences(LargeTextScanActivity.this);
						// Reading the remind flag again keeps a button's saved choice: after yes
						// with the box ticked the flag is already false, so this branch does not
						// overwrite forward-with-name with false. A dialog dismissed without a
						// button, box ticked, saves forwarding without the name.
						if (dontRemind.isChecked()
								&& sp.getBoolean(
										"remind_forward_message_with_name",
										true)) {
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean(
									"remind_forward_message_with_name",
									false);
							editor.putBoolean("forward_message_with_name",
									false);
							editor.commit();
						}
						// Runs on every close, so choosing either button or dismissing the dialog
						// still forwards the message.
						startActivity(intent);
					}
				}).create().show();
	}

}
