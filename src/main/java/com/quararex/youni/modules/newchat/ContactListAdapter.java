package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.modules.search.SearchQuery;
import com.quararex.youni.modules.search.SearchResultAdapter;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.YouniContracts;

/**
 * A list of the contact picker (ContactSelectActivity) over rows of
 * ContactsActivity.ContactColumns: 1 photo id, 2 name, 3 number, 6 online status. The lists built
 * with a query token get their cursor from the picker's queries (setCursor); the one built with a
 * selection queries the contacts itself and narrows them with filter.
 */
public final class ContactListAdapter extends SearchResultAdapter {

    private final LayoutInflater inflater;

    private final ContactPhotoLoader photoLoader;

    /** A single pick shows no check boxes: the picker closes on the first tap. */
    private final boolean single;

    private String selection;

    public ContactListAdapter(Context context, int queryToken, boolean single) {
        super(context, null, false);
        this.inflater = LayoutInflater.from(context);
        this.photoLoader = new ContactPhotoLoader(context, R.drawable.default_portrait);
        this.single = single;
    }

    public ContactListAdapter(Context context, String selection, boolean single) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.photoLoader = new ContactPhotoLoader(context, R.drawable.default_portrait);
        this.single = single;
        this.selection = selection;
        submitQuery();
    }

    public final void setCursor(Cursor cursor) {
        changeCursor(cursor);
    }

    /** Shows the contacts whose name (pinyin) or number match the text; all of them for "". */
    public final void filter(String text) {
        applyFilter(text);
    }

    @Override
    protected final SearchQuery createQuery() {
        return new SearchQuery(mContext.getContentResolver(), 2, 3,
                YouniContracts.ContactsTable.contactsUri, ContactsActivity.ContactColumns.projection,
                selection, null, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.recipients_list_item, parent, false);
        RecipientsAdapter.RecipientViewHolder holder = new RecipientsAdapter.RecipientViewHolder();
        holder.photoView = (ImageView) view.findViewById(R.id.recipients_photo);
        holder.nameView = (TextView) view.findViewById(R.id.recipients_name);
        holder.numberView = (TextView) view.findViewById(R.id.recipients_number);
        holder.checkBoxView = (ImageView) view.findViewById(R.id.recipients_checkBox);
        holder.onlineView = view.findViewById(R.id.recipients_online_btn);
        if (single) {
            holder.checkBoxView.setVisibility(View.GONE);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindItemView(View view, Context context, Cursor cursor, int position) {
        RecipientsAdapter.RecipientViewHolder holder = (RecipientsAdapter.RecipientViewHolder) view.getTag();
        String name = cursor.getString(2);
        String number = cursor.getString(3);
        if (filtering) {
            setPinyinHighlight(holder.nameView, name, position);
            setDigitHighlight(holder.numberView, number, position);
        } else {
            holder.nameView.setText(name);
            holder.numberView.setText(number);
        }
        photoLoader.setPhoto(holder.photoView, cursor.getLong(1), 0);

        ContactSelectActivity picker = (ContactSelectActivity) context;
        if (!single) {
            boolean checked = picker.getSelectedRecipients().containsRecipient(name, number);
            holder.checkBoxView.setBackgroundResource(checked ? R.drawable.checkbox_checked
                    : R.drawable.checkbox_normal);
        }
        ServiceProxy network = picker.getNetwork();
        if (network != null && network.isReady() && cursor.getInt(6) > 0) {
            holder.onlineView.setVisibility(View.VISIBLE);
            holder.onlineView.setBackgroundResource(R.drawable.youni_online);
        } else {
            holder.onlineView.setVisibility(View.GONE);
        }
    }
}
