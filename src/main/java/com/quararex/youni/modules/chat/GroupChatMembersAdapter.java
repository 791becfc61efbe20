/*
 * Shows group chat members held in an in-memory list of ContactInfo2 entries, set through
 * setItems, which also refreshes the list. getView reuses recycled rows and keeps child views in a
 * holder stored as the view tag. It then fills each row with the member's photo, online indicator,
 * name and number. Photos load through the optional ContactPhotoLoader, and the photo view is
 * hidden when no loader was given.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.modules.contact2.ContactFinder.ContactInfo2;

import java.util.ArrayList;

public final class GroupChatMembersAdapter extends BaseAdapter {

    private Context context = null;

    private LayoutInflater inflater = null;

    /** ContactPhotoLoader */
    private ContactPhotoLoader callback;

    private ArrayList<ContactInfo2> items = null;
    
    /**
     * Constructor
     * 
     * @param context  Context
     * @param callback ContactPhotoLoader
     */
    public GroupChatMembersAdapter(Context context, ContactPhotoLoader callback) {
        super();
        
        this.context = context;
        this.callback = callback;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the list reference as given and notifies observers; null makes getCount return 0.
     */
    public void setItems(ArrayList<ContactInfo2> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        
        // Returns null for a null list or an out-of-range position instead of throwing.
        if(this.items != null && position >=0 && position < this.items.size()) {
            return this.items.get(position);
        } else {
            return null;
        }
        
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than the member.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // 生成列表项
        View listItem = convertView;
        if(null == listItem) {
            listItem = this.inflater.inflate(R.layout.item_group_chat_detail, parent, false);
            // The background is set only on first inflation; recycled rows keep it.
            listItem.setBackgroundResource(R.drawable.bg_list_item_normal);
        }
        
        // A freshly inflated row has no tag yet, so its holder is built and attached once.
        RecipientViewHolder vh =  (RecipientViewHolder) listItem.getTag();
        if(null == vh) {
            vh = new RecipientViewHolder();
            vh.photo = (ImageView) listItem.findViewById(R.id.recipients_photo);
            vh.onlineIcon = (ImageView) listItem.findViewById(R.id.recipients_online_btn);
            vh.name = (TextView) listItem.findViewById(R.id.recipients_name);
            vh.number = (TextView) listItem.findViewById(R.id.recipients_number);
            listItem.setTag(vh);
        }

        // 设置显示的字符串
        final ContactInfo2 currentContactInfo = this.items.get(position);
        // The photo is shown and loaded by contact id only when a loader was given.
        if(null != this.callback) {
            vh.photo.setVisibility(View.VISIBLE);
            this.callback.setPhoto(vh.photo, currentContactInfo.id, 0);
        } else {
            vh.photo.setVisibility(View.GONE);
        }
        
        // The online icon shows only when UserStatusUtils returns a status above 0 for the
        // member's number.
        int userType = UserStatusUtils.getUserStatus(null, currentContactInfo.phoneNumber, false);
        vh.onlineIcon.setVisibility(userType > 0 ? View.VISIBLE : View.GONE);
        vh.name.setText(currentContactInfo.displayName);
        vh.number.setText(currentContactInfo.phoneNumber);
        
        return listItem;
    }

    private static final class RecipientViewHolder {
        ImageView photo;
        ImageView onlineIcon;
        TextView name;
        TextView number;
    }
}
