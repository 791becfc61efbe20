/*
 * Holds a tip telling the user to long-press a message to forward it. The tip is stored as JSON of
 * type 8 and shown as a presence row with no arrow and no click action. The address comes from
 * setAddress and must be set before putValues, or the column is written as null.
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

public final class ForwardTipMessageItem implements ChatItem {

	private String address;

	private String content;

    static final String[] CONTACT_COLUMNS = new String[] {
            "contact_id",
            "phone_number",
            "display_name"
    };

    public ForwardTipMessageItem() {
	}

    /**
     * Reads the tip text from resources; the address stays null until setAddress is called.
     */
    public ForwardTipMessageItem(Context hostContext) {
        this.content = hostContext.getString(R.string.popup_tip_msg_long_press_to_forward);
    }

    public void setAddress(String address) {
    	this.address = address;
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
			// Only the type and content are written, so the address is not carried through JSON.
			json.put("mt", 8);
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
	public void putValues(ContentValues values) {
		values.put("address", this.address);
	}

	@Override
	public View renderView(MessageListItem parent, MessageItem item,
			AvatarLoader loader) {
		View presence = parent.findViewById(R.id.msg_list_item_presence);
		if (presence != null)
			presence.setVisibility(View.VISIBLE);
		View inflated = parent.findViewById(R.id.presence_inflated);
		inflated.setVisibility(View.VISIBLE);
		// The shared view's click listener is cleared and the arrow hidden, because tapping does
		// nothing here.
		inflated.setOnClickListener(null);
		inflated.findViewById(R.id.arrow).setVisibility(View.GONE);
		TextView presenceText = (TextView) inflated.findViewById(R.id.message_presence_text);
		// Empty content, for instance after fromJson on JSON without 'content', falls back to the
		// message body.
		if (!TextUtils.isEmpty(this.content)) {
			presenceText.setText(this.content);
		} else {
			presenceText.setText(item.getBody());
		}
		return inflated;
	}

	@Override
	public void fromJson(JSONObject json) {
		// Only the content comes back from JSON; setAddress must be called again for putValues to
		// write an address.
		this.content = json.optString("content");
	}

}
