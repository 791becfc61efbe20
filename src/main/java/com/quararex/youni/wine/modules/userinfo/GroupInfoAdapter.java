/*
 * Binds an array of RoomInfo entries to list rows, one row per room showing its image, name, owner
 * and member count. getView inflates the row layout only when no recycled view is given and caches
 * the row's child views in a GroupInfoViewHolder stored as the view tag, so reused rows skip the
 * lookups.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;

public final class GroupInfoAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private RoomInfo[] rooms;

	public GroupInfoAdapter(Context context, RoomInfo[] rooms) {
		super();
		this.rooms = rooms;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		// A null array is treated as empty, so the list asks for no rows.
		return rooms != null ? rooms.length : 0;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		GroupInfoViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wine_user_info_group_info_item,null);

			holder = new GroupInfoViewHolder();

			// 获得控件对象
			holder.portrait = (BasicLazyLoadImageView) convertView.findViewById(R.id.portrait);
			holder.creator = (TextView) convertView.findViewById(R.id.group_creator);
			holder.title = (TextView) convertView.findViewById(R.id.group_title);
			holder.memberCount = (TextView) convertView.findViewById(R.id.group_member_count);

			// 设置控件集到convertView
			convertView.setTag(holder);
		} else {
			// A recycled convertView was built by an earlier call here and already carries its
			// holder as the tag.
			holder = (GroupInfoViewHolder) convertView.getTag();
		}

		// position is expected to lie in 0..rooms.length-1, the range set by getCount.
		RoomInfo info = rooms[position];
		holder.portrait.loadUrl(info.getImage());
		
		holder.title.setText(info.getRoomName());
		// The creator label is the localized prefix string followed directly by the owner name,
		// with no separator added here.
		holder.creator.setText(context.getString(R.string.wine_userinfo_group_creator) 
				+ info.getOwnerName());
		// The number comes first and the localized suffix string follows it, so a room of 12
		// members shows "12" plus that suffix.
		holder.memberCount.setText(Integer.toString(info.getMemberCount()) 
				+ context.getString(R.string.wine_userinfo_group_ren)); 

		return convertView;
	}
	
	private static final class GroupInfoViewHolder {
		private BasicLazyLoadImageView portrait;
		private TextView creator;
		private TextView title;
		private TextView memberCount;
	}
}
