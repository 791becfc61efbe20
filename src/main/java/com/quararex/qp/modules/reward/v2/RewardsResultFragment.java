/*
 * Lists each recipient of a RewardMessage with a contact name, photo, amount and a success or
 * failure label. newInstance stores the message in the fragment arguments. onActivityCreated reads
 * it back, creates a ContactPhotoLoader if needed and attaches a ReceiverAdapter over the
 * recipients. The photo loader lives from onActivityCreated until onDestroyView clears its cache.
 * The back button pops the back stack, or finishes the activity when the stack is empty.
 */
package com.quararex.qp.modules.reward.v2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.modules.reward.RewardMessage;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ContactFinder;

public class RewardsResultFragment extends Fragment implements OnClickListener{

	private RewardMessage rewardMsg;
	private ListView listView;
	private ContactPhotoLoader imageLoader;
	
	public static RewardsResultFragment newInstance(RewardMessage rewardMsg){
		RewardsResultFragment frag = new RewardsResultFragment();
		
		Bundle arg = new Bundle();
		// Kept in the arguments so the message is still there when the fragment is recreated.
		arg.putSerializable("rewardMsgData", rewardMsg);
		frag.setArguments(arg);
		
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.group_rewards_detail, container, false);
		 
		listView = (ListView) view.findViewById(R.id.list);
		
		view.findViewById(R.id.back).setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		rewardMsg = (RewardMessage) getArguments().getSerializable("rewardMsgData");
		
		// Created only when absent; after onDestroyView has cleared and dropped it, a new one is
		// made.
		if(imageLoader == null){
			imageLoader = new ContactPhotoLoader(AppContext.getInstance(), R.drawable.default_portrait);
		}
		
		listView.setAdapter(new ReceiverAdapter());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (imageLoader != null) {
			// Clears the cached photos once the list view is gone, and the field is nulled so the
			// next onActivityCreated builds a new loader.
			imageLoader.clearCache();
			imageLoader = null;
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back){
			if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
				getActivity().getSupportFragmentManager().popBackStack();
			else
				getActivity().finish();
		}
	}
	
	final class ReceiverAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return rewardMsg.recipients.size();
		}

		@Override
		public Object getItem(int position) {
			return rewardMsg.recipients.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so the list only displays results and taps do nothing.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Only new rows inflate the layout and build a holder; recycled rows reuse the holder
			// from their tag.
			if(convertView == null){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rewards_detail_item, parent, false);
				ReceiverViewHolder viewHolder = new ReceiverViewHolder();
				
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.rewards_receiver_icon);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.rewards_receiver_name);
				viewHolder.moneyView = (TextView) convertView.findViewById(R.id.rewards_receiver_money);
				viewHolder.statusView = (TextView) convertView.findViewById(R.id.rewards_receiver_status);
				
				convertView.setTag(viewHolder);
			}
			
			ContactFinder.ContactInfo2 costomerInfo = null;
			RewardMessage.RewardRecipient recipient = (RewardMessage.RewardRecipient) getItem(position);
			// Each row looks up the contact by the recipient's phone number.
			costomerInfo = ContactFinder.findContact(recipient.phone);

			ReceiverViewHolder viewHolder = (ReceiverViewHolder) convertView.getTag();
			
			// Name order is fallbackName, then displayName if fallbackName is null, then nickName
			// if the result is still empty, then the last four characters of the phone number; an
			// empty but non-null fallbackName skips displayName and goes straight to nickName.
			String name = costomerInfo.fallbackName;
			if (null == name) {
				name = costomerInfo.displayName;
			}
			if (TextUtils.isEmpty(name)) {
				name = costomerInfo.nickName;
				if (TextUtils.isEmpty(name)) {
					name = TextFormat.lastFourChars(costomerInfo.phoneNumber);
				}
			}
			
			viewHolder.nameView.setText(name);
			viewHolder.moneyView.setText(recipient.amount);
			imageLoader.setPhoto(viewHolder.icon, costomerInfo.id, 0);
			
			// Success rows get the success text in backup_blue; failed rows get the fail text in
			// read_link_color.
			if(recipient.success){
				viewHolder.statusView.setText(R.string.qp_rewards_success);
				viewHolder.statusView.setTextColor(getResources().getColor(R.color.backup_blue));
			}else{
				viewHolder.statusView.setText(R.string.qp_rewards_fail);
				viewHolder.statusView.setTextColor(getResources().getColor(R.color.read_link_color));
			}
			
			return convertView;
		}
		
	}
	
	static final class ReceiverViewHolder{
		ImageView icon;
		TextView nameView;
		TextView moneyView;
		TextView statusView;
	}
	
}
