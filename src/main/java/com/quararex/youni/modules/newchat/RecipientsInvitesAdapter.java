/*
 * A RecipientsAdapter whose rows never show the online indicator. Both constructors give the
 * parent null in place of the cursor or selection arguments and false for the last flag.
 */
package com.quararex.youni.modules.newchat;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.quararex.youni.AvatarLoader;

public class RecipientsInvitesAdapter
    extends RecipientsAdapter
{

    public RecipientsInvitesAdapter(final Context context, final Cursor c, 
            final AvatarLoader loader, final int flags, final boolean flag) {
        super(context, null, loader, flags, false);
    }

    public RecipientsInvitesAdapter(final Context context, final AvatarLoader loader, 
            final String selection, final String[] selArgs, final String sortOrder, final boolean flag) {
        super(context, loader, selection, null, sortOrder, false);
    }

    @Override
    public final void bindItemView(View view, Context context, 
            Cursor cursor, int position)
    {
        // The parent binds the row and stores a RecipientViewHolder as the view tag; the online
        // view is then hidden.
        super.bindItemView(view, context, cursor, position);
        RecipientsAdapter.RecipientViewHolder recipientviewholder = (RecipientsAdapter.RecipientViewHolder)view.getTag();
        recipientviewholder.onlineView.setVisibility(android.view.View.GONE);
    }
}
