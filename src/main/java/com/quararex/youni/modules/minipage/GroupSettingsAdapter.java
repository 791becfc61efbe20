/*
 * Backs a list of tag groups, one row per group showing its label and entry count. getView reuses
 * a recycled row's holder or inflates a new row, and bindView picks the row background from the
 * row's position in the list. The list starts empty and is replaced wholesale by setGroups; the
 * edit methods change it in place by position.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;

import java.util.ArrayList;

/**
 * 
 * 组管理Adapter
 *
 */
public final class GroupSettingsAdapter extends BaseAdapter {

	/**
	 * setGroups swaps in the caller's list without copying, so edits here and outside the adapter
	 * affect the same list.
	 */
	private ArrayList<TagGroup> mGroups = new ArrayList<TagGroup>();
	private LayoutInflater mInflater;

	/**
	 * The groups argument is ignored; call setGroups to fill the list.
	 */
	public GroupSettingsAdapter(Context context, ArrayList<TagGroup> groups) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return getGroup(position);
	}

	public TagGroup getGroup(int position) {
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after removeGroup the same id can point to a different group.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			// A recycled row already carries the holder that was set as its tag when it was
			// inflated.
			bindView(position, (GroupSettingsViewHolder) convertView.getTag());
		} else {
			convertView = mInflater.inflate(R.layout.layout_list_item_minipage_group_settings, parent, false);
			GroupSettingsViewHolder holder = new GroupSettingsViewHolder(convertView);
			convertView.setTag(holder);
			bindView(position, holder);
		}

		return convertView;
	}

	private void bindView(int position, GroupSettingsViewHolder holder) {
		// A single row gets the four-corner background; middle rows get back the background the
		// view was inflated with.
		if (mGroups.size() == 1) {
			holder.root.setBackgroundResource(R.drawable.bg_profile_item_4corner);
		} else {
			if (position == 0) {
				holder.root.setBackgroundResource(R.drawable.bg_profile_item_top);
			}
			if (position == mGroups.size() - 1) {
				holder.root.setBackgroundResource(R.drawable.bg_profile_item_bottom);
			}
			if (position != 0 && position != mGroups.size() - 1) {
				holder.root.setBackgroundDrawable(holder.defaultBackground);
			}
		}
		TagGroup group = getGroup(position);
		// The string resource gets two arguments: the group label and its entry count, for example
		// a label with three entries passes 3.
		holder.nameView.setText(AppContext.getInstance().getString(R.string.minipage_group_settings_list, group.label, group.entries.size()));
	}

	public final class GroupSettingsViewHolder {
		public View root;
		public TextView nameView;
		private Drawable defaultBackground;

		public GroupSettingsViewHolder(View root) {
			this.root = root;
			// Captured at inflation, before bindView changes the background, so middle rows can
			// get the original back after reuse.
			defaultBackground = root.getBackground();
			nameView = (TextView) root.findViewById(R.id.group_name);
		}
	}

	/**
	 * These edit the shared list in place; callers must call notifyDataSetChanged to refresh the
	 * view.
	 */
	public void removeGroup(int position) {
		mGroups.remove(position);
	}

	public void renameGroup(int position, String newName) {
		mGroups.get(position).label = newName;
	}

	public void addGroup(TagGroup newGroup) {
		mGroups.add(newGroup);
	}

	public void setGroupMembers(int position, ArrayList<TagEntry> memebers) {
		mGroups.get(position).entries = memebers;
	}

	public ArrayList<TagEntry> getGroupMembers(int position) {
		return mGroups.get(position).entries;
	}

	public void setGroups(ArrayList<TagGroup> groups) {
		// Later calls to getCount and getView read the new list right away; nothing here notifies
		// the view.
		mGroups = groups;
	}

	public ArrayList<TagGroup> getGroups() {
		return mGroups;
	}
}
