/*
 * Shows a server-pushed notice in the shared presence layout as a plain row with no click action.
 * fromJson restores the text from the content key that toJson writes next to mt 18. getText puts
 * the center message prefix in front of it. When the text is empty, the row falls back to the
 * stored message body.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notice item, message type 18, shown in the presence layout with no click action.
 */
public final class PresenceMessage implements ChatItem {
	private String text;
	private String address;
	
	@Override
	public final String getText() {
		// If text was never set, string concatenation appends the literal null after the prefix.
		return AppContext.getInstance().getString(R.string.youni_center_message_prefix) + text;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("mt", 18);
			object.put("content", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}	

	@Override
	public final boolean isSendable() {
		return false;
	}

	@Override
	public final View renderView(MessageListItem listItem, MessageItem msgItem, AvatarLoader loader) {
		View container = listItem.findViewById(R.id.msg_list_item_presence);
		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}

		View itemView = listItem.findViewById(R.id.presence_inflated);
		itemView.setVisibility(View.VISIBLE);
		
		// The list reuses views, so the click listener and arrow left by a clickable item of the
		// same layout are cleared here.
		itemView.setOnClickListener(null);
		itemView.findViewById(R.id.arrow).setVisibility(View.GONE);
		
		TextView titleView = (TextView) itemView.findViewById(R.id.message_presence_text);
		
		// isEmpty covers both null and the empty string, so an absent content key also falls back
		// to the body.
		if (TextUtils.isEmpty(text)) {
			titleView.setText(msgItem.getBody());
		}else{
			titleView.setText(text);
		}

		return itemView;
	}

	@Override
	public final void fromJson(JSONObject object) {
		// A missing content key yields an empty string from optString rather than an exception.
		this.text = object.optString("content");
	}
	
	@Override
	public final void putValues(ContentValues values) {
		// Only the address column is written; unlike ContactGroupMessage, no thread_id is set
		// here.
		values.put("address", this.address);
	}
}
