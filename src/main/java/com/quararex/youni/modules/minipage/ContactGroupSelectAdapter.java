/*
 * Shows tag groups as rows with a name and a check box, and records which groups the user has
 * ticked. setGroups supplies both the rows and the starting selection. bindView shows the
 * selection on each recycled row and updates it on every check change, and getSelectedGroups
 * returns that same live list. Until setGroups runs, the adapter has no rows.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quararex.youni.R;

import java.util.ArrayList;

public final class ContactGroupSelectAdapter extends BaseAdapter {

    /**
     * Stays empty until setGroups is called. setGroups does not call notifyDataSetChanged, so the
     * caller must call it for the list to redraw.
     */
    private ArrayList<TagGroup> mGroups = new ArrayList<TagGroup>();
    /**
     * A list passed to setGroups is used by reference, so check changes made here show up in the
     * caller's list and the reverse. Membership tests rely on TagGroup's equals.
     */
    private ArrayList<TagGroup> mSelectedGroups = new ArrayList<TagGroup>();
    private LayoutInflater mInflater;

    public ContactGroupSelectAdapter(Context context, ArrayList<TagGroup> topGroups, ArrayList<TagGroup> otherGroups) {
    	mInflater = LayoutInflater.from(context);
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public ArrayList<TagGroup> getSelectedGroups() {
        return mSelectedGroups;
    }

    @Override
    public int getCount() {
        return mGroups.size();
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    private TagGroup getGroup(int position) {
        return mGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled rows carry their holder in the view tag, so binding them needs no further
     * findViewById.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
        	bindView(position, (ContactGroupViewHolder) convertView.getTag());
        } else {
            convertView = mInflater.inflate(R.layout.layout_list_item_minipage_set_contact_group, parent, false);
            ContactGroupViewHolder holder = new ContactGroupViewHolder(convertView);
            convertView.setTag(holder);
            bindView(position, holder);
        }

        return convertView;
    }

    private void bindView(int position, ContactGroupViewHolder holder) {
    	final TagGroup group = getGroup(position);
    	holder.name.setText(group.label);
    	// Removing the listener first keeps setChecked on a recycled row from firing the previous
    	// row's listener, which would change another group's selection.
    	holder.checkBox.setOnCheckedChangeListener(null);
    	if (mSelectedGroups.contains(group)) {
    		holder.checkBox.setChecked(true);
    	} else {
    		holder.checkBox.setChecked(false);
    	}
    	holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The contains check keeps a group from being added twice.
					if (!mSelectedGroups.contains(group)) {
						mSelectedGroups.add(group);
					}
				} else {
					mSelectedGroups.remove(group);
				}
			}
		});
    }

    /**
     * A null contactGroups leaves both lists unchanged, and a null selectedGroups keeps the
     * current selection.
     */
    public void setGroups(ArrayList<TagGroup> contactGroups, ArrayList<TagGroup> selectedGroups) {
        if (contactGroups != null) {
            mGroups = contactGroups;

            if (selectedGroups != null)
                mSelectedGroups = selectedGroups;
        }
    }

    public final class ContactGroupViewHolder {
        public TextView name;
        public CheckBox checkBox;
        public ContactGroupViewHolder(View root) {
            name = (TextView) root.findViewById(R.id.group_name);
            checkBox = (CheckBox) root.findViewById(R.id.check_box);
        }
    }
}
