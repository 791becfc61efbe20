/*
 * Renders a batch-invite prompt in the shared update layout of a chat list row and, on click,
 * launches ContactSelectActivity with batch invite extras. renderView takes the title from a
 * resource and the body from the stored message item rather than from this object, then shows the
 * action button. onClick ignores the handler and uses only the clicked view's context.
 * Serialization writes just the mt marker, and fromJson and putValues leave nothing to restore or
 * store.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.activities.ContactSelectActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update item, message type 29, whose button opens contact selection in batch invite mode.
 */
public final class BatchInviteMessage implements ClickableItem, ChatItem {
	private String text;

	@Override
	public final void onClick(View targetView, Handler appContactLoader) {
		// The activity is started from the clicked view's context, so the view must be attached to
		// a context that can start activities; appContactLoader plays no part here.
		Context context = targetView.getContext();
		Intent intent = new Intent(context, ContactSelectActivity.class);
		intent.putExtra("is_batch_invite", true);
		intent.putExtra("title", context.getString(R.string.contacts_tab_batch_invite));
		intent.putExtra("is_fitler", false);
		context.startActivity(intent);
	}

	@Override
	public final String getText() {
		return text;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			// Only the type marker is written; no text or body goes into the JSON, so nothing
			// beyond mt survives a round trip.
			object.put("mt", 29);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public final boolean isSendable() {
		return true;
	}

	@Override
	public final View renderView(MessageListItem parentView, MessageItem msgItem, AvatarLoader loader) {
		// The container may be absent, hence the null check, but update_inflated and the title,
		// text and button views below are dereferenced directly and must exist in the row layout.
		View container = parentView.findViewById(R.id.msg_list_item_update);
		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}

		View itemView = parentView.findViewById(R.id.update_inflated);
		itemView.setVisibility(View.VISIBLE);
		itemView.setLongClickable(true);

		TextView titleView = (TextView) itemView.findViewById(R.id.youni_information_title);
		titleView.setText(parentView.getContext().getString(R.string.yncm_new_contact_title_2));

		TextView contentView = (TextView) itemView.findViewById(R.id.youni_information_text);
		// Caps the text at 60% of the screen width, e.g. 288 pixels on a 480 pixel wide screen.
		contentView.setMaxWidth(AppContext.getInstance().getResources().getDisplayMetrics().widthPixels * 60 / 100);
		// The body shown comes from msgItem, not from the text field of this object.
		contentView.setText(msgItem.getBody());

		TextView buttonView = (TextView) itemView.findViewById(R.id.yncm_detail_button);
		buttonView.setVisibility(View.VISIBLE);
		// The label is a literal string here, while the title above comes from a string resource.
		buttonView.setText("立即邀请");

		TextView tipView = (TextView) itemView.findViewById(R.id.increment_update_tip);
		if (tipView != null) {
			// 8 is View.GONE; the incremental update tip is hidden for this item.
			tipView.setVisibility(View.GONE);
		}

		return itemView;
	}

	@Override
	public final void putValues(ContentValues values) {
	}

	@Override
	public final void fromJson(JSONObject object) {
	}
}
