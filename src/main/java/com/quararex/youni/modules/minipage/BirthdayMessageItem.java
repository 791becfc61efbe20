/*
 * Chat item that shows a birthday reminder built from a BirthdayInfo and round-trips that info
 * through JSON. The reminder text is the alarm-message string formatted with the name. The
 * constructor builds it from a given Context, and fromJson builds it from the app-wide resources.
 * renderView fills an update layout that is already present with an avatar, a title, the detail
 * text and a button labelled with the name. onClick hands the info to a handler as message 23.
 */
package com.quararex.youni.modules.minipage;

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
import com.quararex.youni.messageitem.ChatItem;
import com.quararex.youni.messageitem.ClickableItem;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.modules.contact2.ContactFinder;

import org.json.JSONException;
import org.json.JSONObject;

public final class BirthdayMessageItem implements ClickableItem, ChatItem {
	/**
	 * Starts as an empty info, so fromJson can fill its fields in place after the no-argument
	 * constructor.
	 */
	private BirthdayInfo info = new BirthdayInfo();
	private String alarmMessage;

	public BirthdayMessageItem() {

	}

	public BirthdayMessageItem(final BirthdayInfo birthdayInfo, final Context context) {
		info = birthdayInfo;
		alarmMessage = String.format(context.getString(R.string.minipage_birthday_alarmmessage), info.name);
	}

	@Override
	public String getText() {
		return alarmMessage;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			// Type marker 13 is written first; the name, photo and detail go under the short keys
			// vn, vp and vd, which fromJson reads back.
			json.put("mt", 13);

			json.put("vn", info.name);
			json.put("vp", info.photo);
			json.put("vd", info.detail);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public void fromJson(final JSONObject json) {
		// Keys are read in order, and a missing one throws and skips the rest, so fields after it
		// keep their earlier values.
		try {
			info.name = json.getString("vn");
			info.photo = json.getString("vp");
			info.detail = json.getString("vd");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when parsing failed, so the reminder text reflects whatever name is held at
		// that point.
		alarmMessage = String.format(AppContext.getInstance().getResources().getString(R.string.minipage_birthday_alarmmessage), info.name);
	}

	@Override
	public View renderView(final MessageListItem listItem, final MessageItem item, AvatarLoader avatarLoader) {
		View vStub = listItem.findViewById(R.id.msg_list_item_update);
		if (vStub != null) {
			vStub.setVisibility(View.VISIBLE);
		}
		final View birthdayView = listItem.findViewById(R.id.update_inflated);
		birthdayView.setVisibility(View.VISIBLE);
		birthdayView.setLongClickable(true);
		final ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(item.address);
		long photoId = 0;
		// The photo id stays 0 unless the address maps to a contact with a positive id or to one
		// flagged as a robot.
		if ((contactInfo != null) && (contactInfo.id > 0 || contactInfo.isRobot)) {
			photoId = contactInfo.id;
		}
		ImageView avatarView = (ImageView) birthdayView
				.findViewById(R.id.avatar);
		avatarView.setVisibility(View.VISIBLE);
		avatarLoader.setPhoto(avatarView, photoId, 0);

		final TextView alarmTitleView = (TextView) birthdayView
				.findViewById(R.id.youni_information_title);
		alarmTitleView.setText(listItem.getContext().getString(
				R.string.minipage_alarm_title));

		final TextView alarmTextView = (TextView) birthdayView
				.findViewById(R.id.youni_information_text);
		final int widthPixels = AppContext.getInstance().getResources()
				.getDisplayMetrics().widthPixels;
		// Detail text is capped at 60% of the screen width, e.g. 1080 * 60 / 100 = 648 px on a
		// 1080 px wide display.
		final int maxWidth = widthPixels * 60 / 100;
		alarmTextView.setMaxWidth(maxWidth);
		alarmTextView.setText(info.detail);

		final TextView minipageButton = (TextView) birthdayView
				.findViewById(R.id.yncm_detail_button);
		final String text = String.format(listItem.getContext().getString(
				R.string.minipage_birthday_message), info.name);
		minipageButton.setVisibility(View.VISIBLE);
		minipageButton.setText(text);
		// The button view is returned rather than the whole bubble view.
		return minipageButton;
	}

	@Override
	public void putValues(final ContentValues values) {
		
	}

	@Override
	public boolean isSendable() {
		
		return true;
	}

	@Override
	public void onClick(View view, Handler handler) {
		Message m = handler.obtainMessage();
		m.what = 23;
		m.obj = info;
		m.sendToTarget();
	}

}
