/*
 * Represents a chat item for a contact-relationship group that cannot be sent. It carries one
 * localized content string, serializes it as JSON with message type 11, renders it into the
 * presence row of a message list item, and on click opens the group settings screen. Content comes
 * from the Context constructor or from fromJson. threadId and address are set separately and are
 * read only by putValues. A click reads the recipient numbers from whichever chat activity hosts
 * the view and passes the numbers and their resolved names as two parallel lists.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.GroupChatActivity;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.minipage.MinipageContactGroupSettingActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactGroupMessage implements ClickableItem, ChatItem {
	//联系人关系群组产生的yncm消息
	private long threadId;
	private String address;
	private String content;
	
	public ContactGroupMessage() {
	}

	public ContactGroupMessage(Context context, String groupName) {
		// Formats the group name into the localized fill-group template; the no-argument
		// constructor leaves content null until fromJson runs.
		this.content = context.getString(R.string.minipage_yncm_fill_group, groupName);
	}
	
	public final void setThreadId(long threadId) {
		this.threadId = threadId;
	}
	
	public final void setAddress(String address) {
		this.address = address;
	}
	
	@Override
	public final String getText() {
		// The localized center-message prefix goes first; a null content is appended by string
		// concatenation as the text "null".
		return AppContext.getInstance().getString(R.string.youni_center_message_prefix) + content;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			// Type code 11 marks this item kind in the serialized JSON, while fromJson reads back
			// only the content key.
			object.put("mt", 11);
			object.put("content", content);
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
	public final View renderView(MessageListItem parentView, MessageItem msgItem, AvatarLoader loader) {
		View container = parentView.findViewById(R.id.msg_list_item_presence);
		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}

		View itemView = parentView.findViewById(R.id.presence_inflated);
		itemView.setVisibility(View.VISIBLE);
		itemView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		
		TextView titleView = (TextView) itemView.findViewById(R.id.message_presence_text);
		
		// Falls back to the stored message body when content is null or empty, for example for an
		// item built with the no-argument constructor and never filled.
		if (TextUtils.isEmpty(content)) {
			titleView.setText(msgItem.getBody());
		}else{
			titleView.setText(content);
		}

		return itemView;
	}
	
	@Override
	public final void fromJson(JSONObject object) {
		// optString gives an empty string when the key is absent, which renderView then treats as
		// empty and replaces with the message body.
		this.content = object.optString("content");
	}
	
	@Override
	public final void putValues(ContentValues values) {
		values.put("address", this.address);
		values.put("thread_id", this.threadId);
	}
	
	@Override
	public final void onClick(View targetView, Handler appContactLoader) {
		// 点开小组设置对话框
		Class<ChatActivity> target = ChatActivity.class;
		
		String[] ppChat = null; 
		Context context = targetView.getContext();
		// Only ChatActivity and GroupChatActivity hosts supply numbers; any other context leaves
		// ppChat null and the click does nothing.
		if(target.isInstance(context)){
			ppChat = ((ChatActivity)context).getRecipientNumbers();
		}else if(targetView.getContext() instanceof GroupChatActivity){
			ppChat = ((GroupChatActivity) context).getValues();
		}
		
		if(ppChat != null){
			ArrayList<String> mobileList = new ArrayList<String>();
			ArrayList<String> nameList = new ArrayList<String>();
			String llCur = null;
			String llNameCur = null;
			for(int i = 0; i < ppChat.length; i++){
				llCur = ppChat[i];
				// Empty numbers are skipped together with their name lookup, so mobileList and
				// nameList keep the same length and matching indexes.
				if(!TextUtils.isEmpty(llCur)){
					mobileList.add(llCur);
					llNameCur = ContactNameResolver.getInstance().getName(context, llCur);
					nameList.add(llNameCur);
				}
			}
			Intent intent = new Intent(context, MinipageContactGroupSettingActivity.class);
			intent.putStringArrayListExtra("mobileList",mobileList);
			intent.putStringArrayListExtra("nameList",nameList);
			context.startActivity(intent);
		}
	}
}
