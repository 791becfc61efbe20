package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;

import java.util.ArrayList;

/**
 * The picker's recent tab: one row per RecentContact; a tap picks it like a row of the contact
 * list.
 */
public final class RecentContactsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final ContactSelectActivity picker;

    private final LayoutInflater inflater;

    private final ContactPhotoLoader photoLoader;

    private final boolean single;

    private ArrayList<RecentContact> contacts;

    public RecentContactsAdapter(Context context, boolean single) {
        this.picker = (ContactSelectActivity) context;
        this.inflater = LayoutInflater.from(context);
        this.photoLoader = new ContactPhotoLoader(context, R.drawable.default_portrait);
        this.single = single;
    }

    /** A null list shows nothing. */
    public final void setContacts(ArrayList<RecentContact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public RecentContact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
        RecentContact contact = getItem(position);
        holder.nameView.setText(contact.name);
        holder.numberView.setText(contact.number);
        photoLoader.setPhoto(holder.photoView, contact.contactId, 0);
        if (!single) {
            boolean checked = picker.getSelectedRecipients().containsRecipient(contact.name, contact.number);
            holder.checkBoxView.setBackgroundResource(checked ? R.drawable.checkbox_checked
                    : R.drawable.checkbox_normal);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecentContact contact = getItem(position);
        picker.selectContact(contact.name, contact.number, contact.contactId);
    }
}
