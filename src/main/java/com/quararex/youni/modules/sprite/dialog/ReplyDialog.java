package com.quararex.youni.modules.sprite.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quararex.youni.R;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.popup.MessageSender;

/**
 * The reply window the desktop message dialog opens from its link popup. It sends the typed text
 * to the target (a number, an account or a room) and tells its listener when it is shown and
 * when it goes: dismissed with true after a message was sent, false when cancelled.
 * Which subclass is made follows the record way setting.
 */
public abstract class ReplyDialog {

	public interface Listener {
		void onReplyDialogShown();

		void onReplyDialogDismissed(boolean animate);
	}

	protected final Context context;
	private Dialog dialog;
	private ImageView photoView;
	private EditText editText;
	private Listener listener;
	private String target;
	private long threadId;
	private boolean sent;

	protected ReplyDialog(Context context) {
		this.context = context;
	}

	public final void init() {
		dialog = new Dialog(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		photoView = new ImageView(context);
		editText = new EditText(context);
		Button sendButton = new Button(context);
		sendButton.setText(R.string.reply);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		root.addView(photoView);
		root.addView(editText);
		root.addView(sendButton);
		dialog.setContentView(root);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				if (listener != null) {
					listener.onReplyDialogShown();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onReplyDialogDismissed(sent);
				}
			}
		});
	}

	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Clears what an earlier reply left. */
	public final void prepare() {
		sent = false;
		editText.setText("");
	}

	public final void start() {
		dialog.show();
	}

	/** The thread the reply belongs to; the sender finds it again from the target. */
	public final void setThreadId(Long threadId) {
		this.threadId = threadId;
	}

	public final void setTarget(String target) {
		this.target = target;
	}

	public final ImageView getPhotoView() {
		return photoView;
	}

	public final void startAnimation() {
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.bubble_shake);
		photoView.startAnimation(shake);
	}

	public final void stopAnimation() {
		photoView.clearAnimation();
	}

	public final void destroyView() {
		dialog.dismiss();
	}

	/** Rooms are sent to as robot type 1, like the dialog's own reply. */
	final void send() {
		MessageSender sender = new MessageSender(context);
		if (sender.sendMessage(target, editText.getText().toString(), MucHelper.hasMucDomain(target) ? 1 : 0)) {
			sent = true;
			dialog.dismiss();
		}
	}
}
