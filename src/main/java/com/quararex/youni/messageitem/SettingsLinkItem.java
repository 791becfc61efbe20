/*
 * Shows a settings notice as a clickable presence row with a visible arrow, and tapping it opens
 * SettingsRecordActivity. The content is stored as JSON of type 7 and read back by fromJson.
 * putValues writes the address field as it stands, and no member here assigns it.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsRecordActivity;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsLinkItem implements ClickableItem, ChatItem {

	private String address;

	private String content;

	static final String[] CONTACT_COLUMNS = new String[] {
            "contact_id",
            "phone_number",
            "display_name"
    };

	@Override
	public String getText() {
		// Prefix plus content, the same summary form the other notice items use.
		String prefix = AppContext.getInstance().getString(R.string.youni_center_message_prefix);
		return prefix + content;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("mt", 7);
			// Only the type and content are written, which is everything fromJson reads back.
			json.put("content", content);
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
		values.put("address", address);
	}

	@Override
	public void onClick(View widget, Handler handler) {
		// The activity is started from the tapped view's context; the Handler argument is not
		// used.
		Context context = widget.getContext();
		Intent intent = new Intent(context, SettingsRecordActivity.class);
		context.startActivity(intent);
	}

	@Override
	public View renderView(MessageListItem parent, MessageItem item,
			AvatarLoader loader) {
		View presence = parent.findViewById(R.id.msg_list_item_presence);
		if (presence != null)
			presence.setVisibility(View.VISIBLE);
		View inflated = parent.findViewById(R.id.presence_inflated);
		inflated.setVisibility(View.VISIBLE);
		// The arrow is shown because tapping leads to the settings screen.
		inflated.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		TextView presenceText = (TextView) inflated.findViewById(R.id.message_presence_text);
		// Empty content falls back to the stored message body.
		if (!TextUtils.isEmpty(this.content)) {
			presenceText.setText(this.content);
		} else {
			presenceText.setText(item.getBody());
		}
		return inflated;
	}

	@Override
	public void fromJson(JSONObject json) {
		// A missing 'content' key gives an empty string, which renderView then replaces with the
		// body.
		this.content = json.optString("content");
	}

}
