/*
 * Holds a fixed notice for an enterprise account that is never sent. Its text comes from a string
 * resource, it is stored as JSON of type 25, and it is shown as a presence row with no arrow and
 * no click listener. fromJson restores only the content, and the address is set only by the
 * two-argument constructor.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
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

public final class EnterpriseMessageItem implements ChatItem {

	/**
	 * Address written by putValues; null when the item is built by the no-argument constructor.
	 */
	private String address;

	private String content;

    public EnterpriseMessageItem() {
	}

    public EnterpriseMessageItem(Context hostContext, String enterpriseAccount) {
        this.content = hostContext.getString(R.string.yncm_enterprise);
        this.address = enterpriseAccount;
    }

	@Override
	public String getText() {
		String prefix = AppContext.getInstance().getString(R.string.youni_center_message_prefix);
		return prefix + this.content;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("mt", 25);
			json.put("content", this.content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public boolean isSendable() {
		return false;
	}

	@Override
	public View renderView(MessageListItem parent, MessageItem item,
			AvatarLoader loader) {
		View presence = parent.findViewById(R.id.msg_list_item_presence);
		if (presence != null)
			presence.setVisibility(View.VISIBLE);
		View inflated = parent.findViewById(R.id.presence_inflated);
		inflated.setVisibility(View.VISIBLE);
		// Clears any click listener already on the shared view and hides the arrow, since this
		// item has no click action.
		inflated.setOnClickListener(null);
		inflated.findViewById(R.id.arrow).setVisibility(View.GONE);
		TextView presenceText = (TextView) inflated.findViewById(R.id.message_presence_text);
		// Falls back to the stored message body when content is null or empty, for example after
		// fromJson on JSON with no 'content' key.
		if (!TextUtils.isEmpty(this.content)) {
			presenceText.setText(this.content);
		} else {
			presenceText.setText(item.getBody());
		}
		return inflated;
	}

	@Override
	public void putValues(ContentValues values) {
		values.put("address", address);
	}

	@Override
	public void fromJson(JSONObject json) {
		// Only the content is read back; a missing key gives an empty string, which renderView
		// then replaces with the body.
		this.content = json.optString("content");
	}

}
