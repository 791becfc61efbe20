/*
 * A chat item that cannot be sent and shows one line of text in the message list. Its content
 * comes from setContent or fromJson, is written out by toJson, and has a localized prefix added
 * for getText. renderView shows the inflated presence row and fills its text, using the stored
 * message body when content is empty. putValues adds only the address given to setAddress, so that
 * setter has to run before values are saved.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.chat.ChatListCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class CenterMessage implements ClickableItem, ChatItem {
	private String address;
	private String content;

	public final void setAddress(String paramString) {
		this.address = paramString;
	}

	@Override
	public final String getText() {
		// The prefix comes from app resources. If content is null, string concatenation appends
		// the text "null".
		String str = AppContext.getInstance().getString(
				R.string.youni_center_message_prefix);
		return str + this.content;
	}

	public final void setContent(String paramString) {
		this.content = paramString;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject localJSONObject = new JSONObject();
		try {
			// fromJson reads back only the content entry, so the other entry written here is not
			// restored on load.
			localJSONObject.put("", 17);
			localJSONObject.put("content", this.content);
		} catch (JSONException e) {
			// A JSONException is only printed, so the caller still gets the object with whatever
			// entries were put before the failure.
			e.printStackTrace();
		}
		return localJSONObject;
	}

	@Override
	public final boolean isSendable() {
		return false;
	}

	@Override
	public final View renderView(MessageListItem paramMessageListItem,
			MessageItem paramMessageItem, AvatarLoader avatarLoader) {
		View localView1 = paramMessageListItem
				.findViewById(R.id.msg_list_item_presence);
		// The presence container may be absent from the list item, so it is shown only when it is
		// found.
		if (localView1 != null)
			localView1.setVisibility(View.VISIBLE);
		View localView2 = paramMessageListItem
				.findViewById(R.id.presence_inflated);
		localView2.setVisibility(View.VISIBLE);
		localView2.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		TextView localTextView = (TextView) localView2
				.findViewById(R.id.message_presence_text);
		// Null or empty content falls back to the body of the message item. optString gives ""
		// when the JSON has no content key, so an item loaded from such JSON shows the body.
		if (TextUtils.isEmpty(this.content))
			localTextView.setText(paramMessageItem.getBody());
		else
			localTextView.setText(this.content);
		return localView2;
	}

	@Override
	public final void putValues(ContentValues paramContentValues) {
		paramContentValues.put("address", this.address);
	}

	@Override
	public final void fromJson(JSONObject jsonObject) {
		this.content = jsonObject.optString("content");
	}

	@Override
	public final void onClick(View paramView, Handler paramHandler) {
		// Only a host context that implements ChatListCallback receives the command; in any other
		// context the tap does nothing.
		if (paramView.getContext() instanceof ChatListCallback) {
			ChatListCallback localCallback = (ChatListCallback) paramView
					.getContext();
			localCallback.handleCommand(9);
		}
	}
}
