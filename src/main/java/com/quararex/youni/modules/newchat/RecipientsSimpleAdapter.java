/*
 * A search adapter that lists contacts matching a search text. The query starts as soon as the
 * adapter is built. Each row shows its status against the recipients already chosen, taken from an
 * attached RecipientsView or, failing that, from a ContactSelectActivity host. The name and number
 * get search highlighting.
 */
package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.search.SearchQuery;
import com.quararex.youni.modules.search.SearchResultAdapter;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.YouniContracts;

public class RecipientsSimpleAdapter
    extends SearchResultAdapter
{

    private RecipientsView recipientsView;
    private String searchText;
    private boolean showAddress;
    private boolean showAvatar;
    private String selectionArgs[];
    private LayoutInflater inflater;

    /**
     * submitQuery runs inside the constructor, so searchText is assigned first, because
     * createQuery reads it. showAddress ends up true.
     */
    public RecipientsSimpleAdapter(Context context, String s, String as[], boolean flag)
    {
        super(context);
        showAddress = false;
        inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        searchText = s;
        selectionArgs = null;
        showAddress = true;
        submitQuery();
        showAvatar = false;
    }

    public final void setRecipientsView(RecipientsView recipientsview)
    {
        recipientsView = recipientsview;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, 
            final ViewGroup viewgroup) {
        final RecipientItemView recipientitemview = (RecipientItemView)
                inflater.inflate(R.layout.recipients_list_simple2_item, 
                        viewgroup, false);
        // Since showAddress is true after construction, the third argument is false.
        recipientitemview.bindViews(showAvatar, false, !showAddress);
        return recipientitemview;
    }

    @Override
    protected final SearchQuery createQuery() {
        // Searches the contacts table with the contacts projection, using searchText and
        // selectionArgs, which is always null here.
        return new SearchQuery(mContext.getContentResolver(), 2, 3, 
                YouniContracts.ContactsTable.contactsUri, ContactsActivity.ContactColumns.PROJECTION, 
                searchText, selectionArgs, null);
    }

    @Override
    public final void bindItemView(View view, Context context,
            Cursor cursor, int position) {
        AppContext appcontext = (AppContext)context.getApplicationContext();
        ServiceProxy networkapi = appcontext.getNetworkApi();
        RecipientList recipientList;
        // The recipient list comes from the RecipientsView if one is set, otherwise from a
        // ContactSelectActivity context, and is null in any other host.
        if(recipientsView != null) {
            recipientList = recipientsView.getRecipientsList();
        }
        else if(mContext instanceof ContactSelectActivity) {
            ContactSelectActivity contactselectactivity = (ContactSelectActivity)mContext;
            recipientList = contactselectactivity.getSelectedRecipients();
        }
        else {
            recipientList = null;
        }
        // Columns 3, 2 and 6 of the projection are read as address, name and status.
        String address = cursor.getString(3);
        String name = cursor.getString(2);
        int status = cursor.getInt(6);
        RecipientItemView recipientitemview = (RecipientItemView)view;
        recipientitemview.updateStatus(address, status, recipientList, 
                networkapi);
        // Rows with no address, an address starting with "krobot", or showAddress false get plain
        // binding without highlighting. Other rows highlight the name by pinyin and the number by
        // digits.
        if(!showAddress || address == null || address.startsWith("krobot")) {
            recipientitemview.bindNameAndNumber(address, name);
        } else {
            setPinyinHighlight(recipientitemview.getNameView(), name, 
                    position);
            if(MucHelper.hasMucDomain(address)) {
                // When MucHelper.hasMucDomain is true, the text is cleared and the view hidden.
                // Recycled rows need both set explicitly, and the else branch makes the number
                // view visible again.
                recipientitemview.getNumberView().setText("");
                recipientitemview.getNumberView().setVisibility(View.GONE);
            }
            else {
                setDigitHighlight(recipientitemview.getNumberView(), 
                        address, position);
                recipientitemview.getNumberView().setVisibility(View.VISIBLE);
            }
        }
    }

}
