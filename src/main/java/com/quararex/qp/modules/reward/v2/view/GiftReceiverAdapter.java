/*
 * Lists gift receivers, each given as an id string: every row looks the id up with ContactFinder,
 * loads the contact's photo through a shared AvatarLoader and shows the first usable name. clear
 * releases that loader along with the base state.
 */
package com.quararex.qp.modules.reward.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.qp.api3.TextFormat;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ContactFinder;

import java.util.List;

public final class GiftReceiverAdapter extends BaseRewardAdapter<String> {
	
	private AvatarLoader portraitLoader;
	
	public GiftReceiverAdapter(Context context, List<String> items) {
		super(context, items);
		portraitLoader = new AvatarLoader(context.getApplicationContext(), R.drawable.default_portrait);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled without a holder, so both child views are looked up again on every
		// call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.rewards_gift_receiver_list_item, parent, false);
		}
		String smsid = (String) getItem(position);
		ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(smsid);
		ImageView fromHotline = (ImageView) convertView.findViewById(R.id.rewards_receiver_icon);
		portraitLoader.setPhoto(fromHotline, contactInfo.id, 0);
		TextView receiverText = (TextView) convertView.findViewById(R.id.rewards_receiver_name);
		String displayName = contactInfo.displayName;
		// Name order is displayName, then fallbackName only when displayName is null, then
		// nickName, then TextFormat.lastFourChars of the phone number; an empty but non-null
		// displayName skips fallbackName and goes straight to nickName.
		if (displayName == null) {
			displayName = contactInfo.fallbackName;
		}
		if (TextUtils.isEmpty(displayName)) {
			displayName = contactInfo.nickName;
			if (TextUtils.isEmpty(displayName)) {
				displayName = TextFormat.lastFourChars(contactInfo.phoneNumber);
			}
		}
		receiverText.setText(displayName);
		return convertView;
	}

	@Override
	public final void clear() {
		super.clear();
		if (portraitLoader != null) {
			portraitLoader.release();
		}
	}
}
