/*
 * Wraps a plain text string as a sendable chat item with type marker 9. The text exists only in
 * memory, because toJson writes just mt and fromJson and putValues do nothing. After a round trip
 * through JSON the text is therefore lost.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.view.View;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update item with message type 9 that only carries text; it has no view of its own, so bindView
 * returns null.
 */
public final class SimpleTextMessage implements ChatItem {
	
	static final String[] CONTACT_PROJECTION = { "contact_id", "phone_number", "display_name"};
	private String text;

	public SimpleTextMessage(String text) {
		this.text = text;
	}

	@Override
	public final String getText() {
		return text;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("mt", 9);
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
	public final View renderView(MessageListItem listItem, MessageItem msgItem, AvatarLoader loader) {
		// No view is produced, so the caller gets null for this item and must handle it.
		return null;
	}
	
	@Override
	public final void fromJson(JSONObject object) {
	}
	
	@Override
	public final void putValues(ContentValues values) {
	}
}
