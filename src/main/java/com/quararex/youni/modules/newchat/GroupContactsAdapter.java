package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.minipage.TagEntry;
import com.quararex.youni.modules.minipage.TagGroup;

import java.util.ArrayList;

/**
 * The picker's group tab: the contact-card groups, each opening to its members; a tap on a member
 * picks it like a row of the contact list.
 */
public final class GroupContactsAdapter extends BaseExpandableListAdapter implements
        ExpandableListView.OnChildClickListener {

    private final ContactSelectActivity picker;

    private final LayoutInflater inflater;

    private final ContactPhotoLoader photoLoader;

    private final boolean single;

    private ArrayList<TagGroup> groups;

    private ArrayList<ArrayList<TagEntry>> members;

    public GroupContactsAdapter(Context context, boolean single) {
        this.picker = (ContactSelectActivity) context;
        this.inflater = LayoutInflater.from(context);
        this.photoLoader = new ContactPhotoLoader(context, R.drawable.default_portrait);
        this.single = single;
    }

    /** members holds one list per group, in the groups' order. */
    public final void setGroups(ArrayList<TagGroup> groups, ArrayList<ArrayList<TagEntry>> members) {
        this.groups = groups;
        this.members = members;
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return members.get(groupPosition).size();
    }

    @Override
    public TagGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public TagEntry getChild(int groupPosition, int childPosition) {
        return members.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TagGroup group = getGroup(groupPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(group.label + " ("
                + getChildrenCount(groupPosition) + ")");
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView;
        RecipientsAdapter.RecipientViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.recipients_list_item, parent, false);
            holder = new RecipientsAdapter.RecipientViewHolder();
            holder.photoView = (ImageView) view.findViewById(R.id.recipients_photo);
            holder.nameView = (TextView) view.findViewById(R.id.recipients_name);
            holder.numberView = (TextView) view.findViewById(R.id.recipients_number);
            holder.checkBoxView = (ImageView) view.findViewById(R.id.recipients_checkBox);
            holder.onlineView = view.findViewById(R.id.recipients_online_btn);
            holder.onlineView.setVisibility(View.GONE);
            if (single) {
                holder.checkBoxView.setVisibility(View.GONE);
            }
            view.setTag(holder);
        } else {
            holder = (RecipientsAdapter.RecipientViewHolder) view.getTag();
        }
        TagEntry entry = getChild(groupPosition, childPosition);
        holder.nameView.setText(entry.getLabel());
        holder.numberView.setText(entry.getKey());
        photoLoader.setPhoto(holder.photoView, 0, 0);
        if (!single) {
            boolean checked = picker.getSelectedRecipients().containsRecipient(entry.getLabel(), entry.getKey());
            holder.checkBoxView.setBackgroundResource(checked ? R.drawable.checkbox_checked
                    : R.drawable.checkbox_normal);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        TagEntry entry = getChild(groupPosition, childPosition);
        picker.selectContact(entry.getLabel(), entry.getKey(), 0L);
        return true;
    }
}
