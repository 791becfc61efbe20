/*
 * A chat item that cannot be sent and opens WebYouniLoginActivity when tapped. Built with a
 * Context, it takes a hint string from resources as its content; otherwise its content comes from
 * fromJson. toJson, getText and renderView use that content the same way the center-message item
 * does. putValues also writes thread_id, but only when setThreadId gave a positive id.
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
import com.quararex.youni.activities.WebYouniLoginActivity;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.stats.EventLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebLoginMessage implements ClickableItem, ChatItem {
	private String address;
	private String content;
	private long threadId;

	/**
	 * Leaves content null until fromJson runs. Until then renderView shows the message body, and
	 * getText appends "null" after the prefix.
	 */
	public WebLoginMessage() {
	}

	/**
	 * Takes content from the hint resource, so the item has display text without any JSON.
	 */
	public WebLoginMessage(Context paramContext) {
		this.content = paramContext.getString(R.string.webyouni_user_use_hint);
	}

	public final void setAddress(String paramString) {
		this.address = paramString;
	}

	public final void setThreadId(long paramLong) {
		this.threadId = paramLong;
	}

	@Override
	public final String getText() {
		String str = AppContext.getInstance().getString(
				R.string.youni_center_message_prefix);
		return str + this.content;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject localJSONObject = new JSONObject();
		try {
			// fromJson reads back only the content entry, so the other entry written here is not
			// restored on load.
			localJSONObject.put("", 12);
			localJSONObject.put("content", this.content);
		} catch (JSONException e) {
			// A JSONException is only printed, and the object is returned with whatever was put
			// before the failure.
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
		if (localView1 != null)
			localView1.setVisibility(View.VISIBLE);
		View localView2 = paramMessageListItem
				.findViewById(R.id.presence_inflated);
		localView2.setVisibility(View.VISIBLE);
		localView2.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		TextView localTextView = (TextView) localView2
				.findViewById(R.id.message_presence_text);
		// Null or empty content falls back to the body of the message item.
		if (TextUtils.isEmpty(this.content))
			localTextView.setText(paramMessageItem.getBody());
		else
			localTextView.setText(this.content);
		return localView2;
	}

	@Override
	public final void fromJson(JSONObject jsonObject) {
		this.content = jsonObject.optString("content");
	}

	@Override
	public final void putValues(ContentValues paramContentValues) {
		paramContentValues.put("address", this.address);
		// A zero or negative thread id leaves thread_id out of the values. This includes the
		// default of 0 when setThreadId was never called.
		if (this.threadId > 0L)
			paramContentValues.put("thread_id", Long.valueOf(this.threadId));
	}

	@Override
	public final void onClick(View paramView, Handler paramHandler) {
		// The activity is started from the tapped view's own context, and the event is logged
		// afterwards with the application context.
		Intent localIntent = new Intent(paramView.getContext(),
				WebYouniLoginActivity.class);
		paramView.getContext().startActivity(localIntent);
		EventLogger.logEvent(paramView.getContext().getApplicationContext(), "", null);
	}
}
