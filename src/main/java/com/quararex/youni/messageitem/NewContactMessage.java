/*
 * Renders a new-contacts prompt with the contact's avatar in the shared update layout, and on
 * click hands control to the caller's handler instead of starting an activity. The count-bearing
 * text is built only by the two-argument constructor; the no-argument form leaves text null.
 * toJson writes only the mt marker, so fromJson has nothing to read back. renderView shows the
 * body from msgItem rather than text, and looks up the row's address through ContactFinder to pick
 * the avatar's contact id.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.contact2.ContactFinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update item, message type 15, announcing newly found contacts; its text carries the count.
 */
public final class NewContactMessage implements ClickableItem, ChatItem {
	private String text;

	public NewContactMessage() {
	}

	public NewContactMessage(Context context, int newNum) {
		// newNum is formatted into the yncm_new_contact_content_2 string, so the count lives only
		// in this in-memory text.
		text = context.getString(R.string.yncm_new_contact_content_2, newNum);
	}

	/**
	 * Clicking posts message code 25 to the given handler, which must not be null.
	 */
	@Override
	public final void onClick(View targetView, Handler appContactLoader) {
        // obtainMessage binds the message to appContactLoader, so sendToTarget queues code 25 on
        // that handler; a null handler throws here.
        Message okMessage = appContactLoader.obtainMessage();
        okMessage.what = 25;
        okMessage.sendToTarget();
	}

	@Override
	public final String getText() {
		return text;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("mt", 15);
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
		View container = parentView.findViewById(R.id.msg_list_item_update);
		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}

		View itemView = parentView.findViewById(R.id.update_inflated);
		itemView.setVisibility(View.VISIBLE);
		itemView.setLongClickable(true);

		// Worked cases for the id choice below: a contact with id 12 keeps 12; a non-robot contact
		// with id -5 becomes 0; a robot contact with id -5 keeps -5; no contact found gives 0.
		ContactFinder.ContactInfo2 contactor = ContactFinder.findContact(msgItem.address);
		// Only a positive contact id or a robot contact keeps its id; otherwise 0 is passed to the
		// avatar loader.
		long contactId = contactor != null && (contactor.id > 0L || contactor.isRobot) ? contactor.id : 0L;
		
		itemView.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
		loader.setPhoto((ImageView) itemView.findViewById(R.id.avatar),
				contactId, 0);

		TextView titleView = (TextView) itemView.findViewById(R.id.youni_information_title);
		titleView.setText(parentView.getContext().getString(
				R.string.yncm_new_contact_title_2));

		TextView contentView = (TextView) itemView.findViewById(R.id.youni_information_text);
		// Same 60%-of-screen-width cap as the batch invite item, e.g. 432 pixels on a 720 pixel
		// wide screen.
		contentView.setMaxWidth(AppContext.getInstance().getResources().getDisplayMetrics().widthPixels * 60 / 100);
		contentView.setText(msgItem.getBody());
		
		TextView buttonView = (TextView) itemView.findViewById(R.id.yncm_detail_button);
		buttonView.setVisibility(View.VISIBLE);
		// Unlike the batch invite item, the label comes from a string resource.
		buttonView.setText(R.string.yncm_check_youni_friends);
		
		TextView tipView = (TextView) itemView.findViewById(R.id.increment_update_tip);
		if (tipView != null) {
			// The incremental update tip is optional in the layout and is hidden for this item
			// when present.
			tipView.setVisibility(View.GONE);
		}

		return itemView;
	}

	@Override
	public final void fromJson(JSONObject object) {
	}

	@Override
	public final void putValues(ContentValues values) {
	}
}
