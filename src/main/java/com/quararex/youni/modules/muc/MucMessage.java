package com.quararex.youni.modules.muc;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.messageitem.ChatItem;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group chat notice (message types 31 and 32): a line of text shown in the middle of the room's
 * conversation, never sent.
 */
public final class MucMessage implements ChatItem {
	private int type;
	private String content;

	@Override
	public final boolean isSendable() {
		return false;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("mt", type);
			json.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public final String getText() {
		return content;
	}

	@Override
	public final View renderView(MessageListItem listItem, MessageItem msgItem, AvatarLoader loader) {
		View stub = listItem.findViewById(R.id.msg_list_item_presence);
		if (stub != null) {
			stub.setVisibility(View.VISIBLE);
		}
		View view = listItem.findViewById(R.id.presence_inflated);
		view.setVisibility(View.VISIBLE);
		TextView text = (TextView) view.findViewById(R.id.message_presence_text);
		text.setText(TextUtils.isEmpty(content) ? msgItem.getBody() : content);
		return view;
	}

	@Override
	public final void putValues(ContentValues values) {
	}

	@Override
	public final void fromJson(JSONObject json) {
		type = json.optInt("mt");
		content = json.optString("content");
	}

	public MucMessage() {
	}

	/**
	 * A room change notice: mod 0 (the room was made public) is type 31, mod 1 (its name, card
	 * or description changed) type 32. The content tells the change.
	 */
	public MucMessage(int mod, String content, String roomJid, String roomName, String description) {
		this.type = 31 + mod;
		this.content = content;
	}
}
