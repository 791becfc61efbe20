package com.quararex.youni.modules.sprite.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ConversationInfo;

/**
 * Shown over the desktop message bubble when a message carries a link and the SMS safe setting is
 * on: the text is shown as it is, with no link made clickable, and the reply is offered from here.
 */
public class PopupDialog {

	public interface Listener {
		void onReplyRequested();
	}

	private final Dialog dialog;
	private final TextView nameView;
	private final TextView contentView;
	private Listener listener;

	public PopupDialog(Context context) {
		dialog = new Dialog(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		nameView = new TextView(context);
		contentView = new TextView(context);
		Button replyButton = new Button(context);
		replyButton.setText(R.string.reply);
		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onReplyRequested();
				}
			}
		});
		root.addView(nameView);
		root.addView(contentView);
		root.addView(replyButton);
		dialog.setContentView(root);
	}

	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	/** The conversation's text stands in its phoneNumber field, as the bubble reads it. */
	public final void bind(ConversationInfo item) {
		nameView.setText(item.displayName);
		contentView.setText(item.phoneNumber);
	}

	public final void show() {
		dialog.show();
	}

	public final void hide() {
		dialog.hide();
	}

	public final void cancel() {
		dialog.cancel();
	}

	public final void destroy() {
		dialog.dismiss();
	}
}
