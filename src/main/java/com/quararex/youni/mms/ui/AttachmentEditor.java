package com.quararex.youni.mms.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sd.android.mms.model.MmsSession;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;

/**
 * The MMS attachment strip of the new-message screen: shows the bound slideshow (its kind and
 * slide count) in the given layout, with buttons to edit it, remove it and, when the owner asks,
 * send it through the screen's own send button.
 */
public class AttachmentEditor implements View.OnClickListener {
	public interface Listener {
		void onAttachmentRemoved();

		void onEditClicked2();
	}

	private final Context context;
	private final Handler handler;
	private final LinearLayout root;
	private final TextView label;
	private final ImageButton editButton;
	private final ImageButton removeButton;
	private final ImageButton sendButton;
	private Listener listener;
	private MmsSession session;

	/** handler: the owner's UI handler; the listener is called on it. */
	public AttachmentEditor(Context context, Handler handler, View view) {
		this.context = context;
		this.handler = handler;
		this.root = (LinearLayout) view;
		label = new TextView(context);
		root.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		editButton = addButton(android.R.drawable.ic_menu_edit);
		removeButton = addButton(android.R.drawable.ic_menu_delete);
		sendButton = addButton(android.R.drawable.ic_menu_send);
		sendButton.setVisibility(View.GONE);
		root.setVisibility(View.GONE);
	}

	private ImageButton addButton(int icon) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(icon);
		button.setOnClickListener(this);
		root.addView(button);
		return button;
	}

	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the session. type is MmsUtils.getSlideshowType's: 0 text, 1 image, 2 video, 3 audio,
	 * 4 a slideshow.
	 */
	public final void bindSession(MmsSession session, int type) {
		this.session = session;
		String kind;
		switch (type) {
		case 0:
			kind = AttachmentPaths.getTypeLabel(context, 13);
			break;
		case 1:
			kind = AttachmentPaths.getTypeLabel(context, 11);
			break;
		case 2:
			kind = AttachmentPaths.getTypeLabel(context, 14);
			break;
		case 3:
			kind = AttachmentPaths.getTypeLabel(context, 12);
			break;
		default:
			kind = context.getString(R.string.message_list_item_mms_label);
			break;
		}
		label.setText(kind + " (" + session.size() + ")");
		root.setVisibility(View.VISIBLE);
	}

	/** The slides of the bound session; 0 when none is bound or it was removed. */
	public final int getSlideCount() {
		return session == null ? 0 : session.size();
	}

	public final void setShowSendButton(boolean show) {
		sendButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == sendButton) {
			View send = root.getRootView().findViewById(R.id.btn_send);
			if (send != null) {
				send.performClick();
			}
			return;
		}
		if (v == removeButton) {
			session = null;
			root.setVisibility(View.GONE);
		}
		final boolean removed = v == removeButton;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (removed) {
					listener.onAttachmentRemoved();
				} else {
					listener.onEditClicked2();
				}
			}
		});
	}
}
