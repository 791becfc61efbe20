/*
 * Binds favorite contacts into grid cells showing a name, an avatar and an online marker, capping
 * the grid at 20 cells. Each cell reads the cursor by column position: 1 photo id, 2 name, 3
 * number, 4 a non-contact flag and 6 an online state. When hosted in a RecipientsActivity, the
 * name is recolored by whether that contact is already a recipient. The marker consults the app's
 * network proxy and only appears once that proxy reports ready.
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
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.RecipientsActivity;
import com.quararex.youni.network.ServiceProxy;

public class FavGridAdapter extends CursorAdapter {
	private AvatarLoader avatarLoader;

	/**
	 * The cursor argument is not used, so the adapter starts with no cursor; the avatar loader
	 * uses the default favorite portrait.
	 */
	public FavGridAdapter(Context context, Cursor cursor) {
		super(context, null);
		avatarLoader = new AvatarLoader(context, R.drawable.default_fav_portrait, 600);
	}

	private static final String TAG = FavGridAdapter.class.getSimpleName();

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_grid_favorite, parent, false);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		FavGridViewHolder holder = (FavGridViewHolder) view.getTag();

		if (holder == null) {
			holder = new FavGridViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.addMoreView = (ImageView) view.findViewById(R.id.add_more);
			holder.onlineView = (ImageView) view.findViewById(R.id.contact_online_btn);
			holder.avatarView = (ImageView) view.findViewById(R.id.headphoto);
			view.setTag(holder);
		}

		String contactName = cursor.getString(2);
		String phoneNumber = cursor.getString(3);
		long photo_id = cursor.getLong(1);

		// Outside a RecipientsActivity, the text color is left as the layout or a recycled cell
		// set it.
		if (context instanceof RecipientsActivity) {
			if (((RecipientsActivity) context).getRecipientsList().containsRecipient(contactName, phoneNumber)) {
				ColorStateList selectedTextColor = context.getResources().getColorStateList(
						R.color.fav_item_text_color_selected);
				holder.nameView.setTextColor(selectedTextColor);
			} else {
				ColorStateList normalTextColor = context.getResources().getColorStateList(R.color.fav_item_text_color);
				holder.nameView.setTextColor(normalTextColor);
			}
		}

		holder.nameView.setText(contactName);

		int onlineState = cursor.getInt(6);
		ServiceProxy networkApi = AppContext.getInstance().getNetworkApi();
		// The marker is hidden first so a recycled cell never keeps another contact's icon. It
		// shows the online icon for a positive online state, or the yellow offline icon when the
		// row is flagged in column 4 and UserStatusUtils agrees.
		holder.onlineView.setVisibility(View.GONE);
		if (networkApi != null && networkApi.isReady()) {
			if (onlineState > 0) {
				holder.onlineView.setVisibility(View.VISIBLE);
				holder.onlineView.setImageResource(R.drawable.youni_online);
			} else {
				boolean isNonContact = (cursor.getInt(4) != 0);
				if (isNonContact && UserStatusUtils.isNonContact(networkApi, phoneNumber, false)) {
					holder.onlineView.setVisibility(View.VISIBLE);
					holder.onlineView.setImageResource(R.drawable.youni_offline_yellow);
				}
			}
		}

		if (avatarLoader != null) {
			avatarLoader.setPhoto(holder.avatarView, photo_id, 0);
		}
	}

	@Override
	public int getCount() {
		int totalCount = super.getCount();
		// Example: a 35-row cursor yields 20 cells, and a 12-row cursor yields 12.
		if (totalCount >= 20) {
			totalCount = 20;
		}
		return totalCount;
	}

	public static final class FavGridViewHolder {
		private TextView nameView;

		private ImageView addMoreView;

		private ImageView onlineView;

		private ImageView avatarView;
	}

}
