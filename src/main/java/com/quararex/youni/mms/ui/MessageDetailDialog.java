/*
 * Shows one chat message full-screen with its text, an optional image and buttons to close, copy,
 * forward and reply. onCreate shows the stored body at once; if a text file named by the
 * attachment subject exists, LoadTextTask reads it off the UI thread and showText replaces the
 * text. showText keeps the plain string in mText, which copy and the text share reuse. Forward
 * opens a share context menu whose selection is routed through onMenuItemSelected. The reply
 * button appears only when setReplyListener was called before the dialog is created.
 */
package com.quararex.youni.mms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.AttachmentThumbnailLoader;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.data.forward.MessageForwarder;
import com.quararex.youni.utils.WeixinHelper;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.FileUtil;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.ShareUtils;
import com.quararex.youni.utils.SpanFormatter;

import java.io.File;

public final class MessageDetailDialog extends Dialog implements
		View.OnClickListener {

	public interface ReplyListener {
		void onReply();
	}

	/**
	 * Reads the file named by its single argument from the text attachment directory in the
	 * background, then shows that content in place of the message body.
	 */
	private class LoadTextTask extends AsyncTask<String, Void, String> {

		protected final String doInBackground(String... params) {
			return FileUtil.readFile(AttachmentPaths.textDir, params[0], 0);
		}

		protected final void onPostExecute(String body) {
			showText(body);
		}

	}

	private View mForwardBtn;
	private Context mContext;
	private MessageItem mMsgItem;
	private String mAddress;
	private TextView mTextView = null;
	/**
	 * Plain text last passed to showText, without spans; null until onCreate runs.
	 */
	private String mText = null;
	private ReplyListener mReplyListener;

	public MessageDetailDialog(Context context, MessageItem msgItem,
			String address) {
		super(context, R.style.InviteDialog);
		mContext = context;
		mMsgItem = msgItem;
		mAddress = address;
	}

	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_detail);
		// Widen the window to fill the screen after the content view is set, since the dialog
		// theme alone does not size it.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		setCanceledOnTouchOutside(true);
		MessageItem mi = mMsgItem;
		findViewById(R.id.close_btn).setOnClickListener(this);
		mForwardBtn = findViewById(R.id.forward_btn);
		mForwardBtn.setOnClickListener(this);
		findViewById(R.id.copy_btn).setOnClickListener(this);
		mTextView = (TextView) findViewById(R.id.text_view);
		// An empty body falls back to the original body so the text view is not left blank.
		String text = mi.getBody();
		if (TextUtils.isEmpty(text)) {
			text = mi.getOriginalBody();
		}
		showText(text);
		if (mi.attachmentInfo != null) {
			String fileName = mi.attachmentInfo.subject;
			if (!TextUtils.isEmpty(fileName)) {
				File f = new File(AttachmentPaths.textDir, fileName);
				// The body shown above stays visible until the file read finishes; nothing is
				// loaded when the file is missing.
				if (f.exists()) {
					LoadTextTask loadTextTask = new LoadTextTask();
					String[] args = new String[] { mi.attachmentInfo.subject };
					loadTextTask.execute(args);
				}
			}
		}
		if (mi.getAttachmentData() != null
				&& mi.getAttachmentType() == 11) {
			final ImageView imageView = (ImageView) findViewById(R.id.image_view);
			// A bitmap returned here is shown at once; the callback handles one that arrives
			// later. Both paths reveal the view and make it open the image viewer on tap.
			Bitmap thumbnail = mi.getAttachmentData().display(imageView,
					new AttachmentThumbnailLoader.ThumbnailCallback() {
						public final void onLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								imageView.setVisibility(View.VISIBLE);
								imageView.setImageBitmap(bitmap);
								imageView.setOnClickListener(MessageDetailDialog.this);
							}
						}
					});
			if (thumbnail != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(thumbnail);
				imageView.setOnClickListener(this);
			}
		}
		// Checked only here, so a listener set after onCreate never reveals the reply button.
		if (mReplyListener != null) {
			findViewById(R.id.reply_btn_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.reply_btn).setOnClickListener(this);
		}
	}

	private void showText(String body) {
		SpannableStringBuilder span = new SpannableStringBuilder();
		// Emotion spans go in first so linkifying works on the final text; the link movement
		// method is set only when at least one link was found, so plain text keeps normal touch
		// handling.
		span.append(EmotionManager.addEmotionSpansScaled(body, false, mMsgItem
				.hasLocation()));
		if (SpanFormatter.linkifyAll(span)) {
			mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		mText = body;
		mTextView.setText(span);
	}

	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_btn:
			dismiss();
			break;
		case R.id.forward_btn:
			// Registering just for this call lets a normal tap open the share menu, and
			// unregistering afterwards keeps a long press from opening it.
			registerForContextMenu(mForwardBtn);
			v.showContextMenu();
			unregisterForContextMenu(mForwardBtn);
			break;
		case R.id.copy_btn:
			if (mText != null) {
				try {
					((ClipboardManager) mContext
							.getSystemService(Context.CLIPBOARD_SERVICE))
							.setText(mText);
					Toast.makeText(mContext, R.string.copy_success,
							Toast.LENGTH_LONG).show();
					// Leaving the switch here skips the failure toast; a null mText or an
					// exception from the clipboard falls down to it instead.
					break;
				} catch (Exception e) {
					// falls through to the failure toast
				}
			}
			Toast.makeText(mContext, R.string.copy_fail, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.reply_btn:
			if (mReplyListener != null) {
				mReplyListener.onReply();
			}
			break;
		case R.id.image_view:
			// Any tap on the image opens the viewer for this message.
			ChatHelper.openImageViewer(mContext, mMsgItem, null, v, false);
			break;
		}
	}

	public final void setReplyListener(ReplyListener listener) {
		mReplyListener = listener;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu inflates only when the context is an Activity; the removal below still runs
		// either way.
		if (v.getId() == R.id.forward_btn) {
			if (mContext instanceof Activity) {
				((Activity) mContext).getMenuInflater().inflate(
						R.menu.share_menu, menu);
			}
			WeixinHelper di = new WeixinHelper(mContext);
			// The share entry is dropped unless the helper reports the app as installed and its
			// API level is above the threshold.
			if (!(di.isWeixinInstalled() && di
					.getWeixinSupportApi() > 553779201)) {
				menu.removeItem(R.id.share_weixin);
			}
		}
	}

	public final boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Never changed, so every item, even an unknown one, is reported as handled.
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.id.share_contacts) {
			MessageForwarder.forwardMessage(mContext, mMsgItem, mAddress);
		} else if (itemId == R.id.share_wine) {
			String body = mMsgItem.getBody();
			if (TextUtils.isEmpty(body)) {
				body = mMsgItem.getOriginalBody();
			}
			String imgPath = null;
			if (mMsgItem.getAttachmentType() == 13) {
				mMsgItem.getAttachmentLabel();
			} else if (mMsgItem.getAttachmentType() == 11) {
				imgPath = mMsgItem.getSubject();
			}
			// Text shown in the dialog, which may be the loaded file content, is preferred over
			// the stored body.
			if (mText != null) {
				body = mText;
			}
			if (!TextUtils.isEmpty(imgPath)) {
				// For a subject "a.jpg" this tries the image directory plus "a.jpg" and falls back
				// to the thumbnail directory plus "a.jpg" when that file is absent.
				String fullPath = String.valueOf(AttachmentPaths.attachmentImageDir)
						+ File.separator + imgPath;
				// fall back to the thumbnail when the full image is missing
				if (!FileUtils2.fileExists(fullPath)) {
					fullPath = String.valueOf(AttachmentPaths.thumbnailDir)
							+ File.separator + imgPath;
				}
				MessageForwarder.openPublishWithImage(mContext, fullPath, body);
			} else {
				MessageForwarder.openPublishWithText(mContext, body);
			}
		} else if (itemId == R.id.share_weixin) {
			ShareUtils.shareMessage(mContext, mMsgItem, 1);
		} else if (itemId == R.id.share_weibo) {
			ShareUtils.shareMessage(mContext, mMsgItem, 2);
		}

		return result;
	}

}
