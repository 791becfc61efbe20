/*
 * Binds favorite contacts into a headless grid of name-only cells, at most nine of them. It reads
 * the name from column 2, the number from column 3 and the online state from column 6. Backgrounds
 * follow each row's cursor position, so the right-hand column of a three-wide grid gets its own
 * drawable. The name color reflects recipient membership only when the context is a
 * RecipientsActivity. The online marker shows only when the network proxy is ready and the state
 * is positive.
 */
package com.quararex.youni.modules.favcontact;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.RecipientsActivity;
import com.quararex.youni.network.ServiceProxy;

public class FavGridWithoutHeadAdapter extends CursorAdapter {

    private static final String TAG = FavGridWithoutHeadAdapter.class.getSimpleName();

    /**
     * The cursor argument is not used, so the adapter starts with no cursor.
     */
    public FavGridWithoutHeadAdapter(Context context, Cursor cursor) {
        super(context, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_grid_favorite_without_head, parent, false);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        FavGridWithoutHeadViewHolder holder = (FavGridWithoutHeadViewHolder) view.getTag();

        if (holder == null) {
            holder = new FavGridWithoutHeadViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.addMoreView = (ImageView) view.findViewById(R.id.add_more);
            holder.onlineView = (ImageView) view.findViewById(R.id.contact_online_btn);
            view.setTag(holder);
        }

        String contactName = cursor.getString(2);
        String phoneNumber = cursor.getString(3);

        int cursorPos = cursor.getPosition();

        // Last column of the three-column grid gets its own background
        if ((cursorPos + 1) % 3 == 0) {
            // Example: cursor positions 2, 5 and 8 give (pos + 1) % 3 == 0 and take the right-hand
            // background, while 0, 1, 3 and the rest take the normal one. The background is set on
            // every bind because views are recycled.
            view.setBackgroundResource(R.drawable.fav_grid_item_right);
        } else {
            view.setBackgroundResource(R.drawable.fav_grid_item);
        }

        if (context instanceof RecipientsActivity) {
            if (((RecipientsActivity) context).getRecipientsList().containsRecipient(contactName, phoneNumber)) {
                ColorStateList selectedTextColor = context.getResources().getColorStateList(
                        R.color.fav_item_text_color_selected);
                holder.nameView.setTextColor(selectedTextColor);
            } else {
                ColorStateList normalTextColor = context.getResources().getColorStateList(
                        R.color.fav_item_text_color_without_head);
                holder.nameView.setTextColor(normalTextColor);
            }

        }
        holder.nameView.setText(contactName);
        ServiceProxy networkApi = AppContext.getInstance().getNetworkApi();
        // The marker is set to visible or gone on every bind, so a recycled cell never keeps a
        // previous contact's state.
        if (networkApi != null && networkApi.isReady() && cursor.getInt(6) > 0) {
            holder.onlineView.setVisibility(View.VISIBLE);
        } else {
            holder.onlineView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        int totalCount = super.getCount();
        // Caps the grid at nine cells, three full rows of three; extra cursor rows are never
        // bound.
        if (totalCount >= 9) {
            totalCount = 9;
        }
        return totalCount;
    }

    public static final class FavGridWithoutHeadViewHolder {
        private TextView nameView;

        private ImageView addMoreView;

        private ImageView onlineView;
    }

}
