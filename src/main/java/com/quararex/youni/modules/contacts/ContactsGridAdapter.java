/*
 * Shows one page of a contact grid. Each page holds twelve cells, and the page holding the last
 * contact gets one extra cell that shows an add button. fillItems copies cursor rows into a shared
 * list of ContactItem. The adapter then reads that list at index page * 12 + position in getCount,
 * getItem and getView, so one list can back several adapters that differ only in page. getView
 * inflates a new cell each call, caches its child views in a ContactViewHolder tag, and either
 * binds a contact or turns the cell into the add button.
 */
package com.quararex.youni.modules.contacts;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.imageloader.ContactImageView;
import com.quararex.youni.network.ServiceProxy;

import java.util.ArrayList;

public class ContactsGridAdapter extends BaseAdapter {
	private static final String TAG = ContactsGridAdapter.class.getSimpleName();
	private static final int DEVICE_GRID_ITEM_COUNT = 12;
	public static final class ContactItem {
		public String name;
		public String youniName;
		public String account;
		public long contactId;
		public int onlineState;
		public boolean flagged;
	}

	private int page = 0;
	private final LayoutInflater inflater;
	private ArrayList<ContactItem> items;

	/**
	 * Reads the cursor by fixed column positions: 1 contact id, 2 name, 3 account, 4 flag (any
	 * non-zero value means flagged), 5 youni name and 6 online state. The list is cleared first,
	 * so it ends up holding exactly the cursor's rows.
	 */
	public static void fillItems(Cursor cursor, ArrayList<ContactItem> items) {
		if (items == null) {
			items = new ArrayList<ContactItem>();
		}
		items.clear();

		if (cursor != null) {
			// Rewinds before the loop so every row is read, wherever an earlier reader left the
			// cursor.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				ContactItem contactItem = new ContactItem();
				String name = cursor.getString(2);
				String yname = cursor.getString(5);
				String account = cursor.getString(3);
				if (cursor.getInt(4) == 0) {
					contactItem.flagged = false;
				} else {
					contactItem.flagged = true;
				}
				long id = cursor.getLong(1);
				int online = cursor.getInt(6);
				contactItem.name = name;
				contactItem.youniName = yname;
				contactItem.contactId = id;
				contactItem.onlineState = online;
				contactItem.account = account;

				items.add(contactItem);
			}
		}
	}

	public ContactsGridAdapter(Context context, ArrayList<ContactItem> aitems, int page) {
		super();
		items = aitems;
		inflater = LayoutInflater.from(context);
		this.page = page;
	}

	// assume it start from 0, and 12 for each page
	@Override
	public int getCount() {
		// With 25 contacts, pages 0 and 1 return 12, page 2 returns 25 % 12 + 1 = 2 (one contact
		// plus the add cell), and page 3 returns 0. With 24 contacts, page 2 returns only the add
		// cell, and an empty list gives that single cell on any page.
		int count = DEVICE_GRID_ITEM_COUNT;
		// no content
		if (items == null || items.size() == 0) {
			count = 1;
		} else {
			// all page have 12 items
			// last page + the add button
			if (items.size() / DEVICE_GRID_ITEM_COUNT < page) {
				count = 0;
			} else if (items.size() / DEVICE_GRID_ITEM_COUNT == page) {
				count = items.size() % DEVICE_GRID_ITEM_COUNT + 1;
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		int index = page * DEVICE_GRID_ITEM_COUNT + position;
		// Null marks the add-button cell, which sits at index items.size().
		if (items == null || items.size() == 0 || index == items.size())
			return null;
		return items.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public final class ContactViewHolder {
		private TextView nameView;
		private ImageView onlineIcon;
		private ContactImageView photo;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = inflater.inflate(R.layout.contacts_list_grid_header_item, parent, false);
		ContactViewHolder holder = (ContactViewHolder) view.getTag();

		if (holder == null) {
			holder = new ContactViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.onlineIcon = (ImageView) view.findViewById(R.id.contact_online_btn);
			holder.photo = (ContactImageView) view.findViewById(R.id.headphoto);
			view.setTag(holder);
		}
		// Same index rule as getItem, so the add cell here matches the null that getItem returns.
		int index = page * DEVICE_GRID_ITEM_COUNT + position;
		if (items == null || items.size() == 0 || index == items.size()) {
			// the slot after the last contact shows the add button
			((TextView) view.findViewById(R.id.name)).setText(R.string.contacts_fav_add);
			final ImageView img = (ImageView) view.findViewById(R.id.headphoto);
			img.setImageResource(R.drawable.contacts_list_fav_add_btn);
			((ImageView) view.findViewById(R.id.contact_online_btn)).setVisibility(View.GONE);

		} else {
			ContactItem item = items.get(index);

			holder.nameView.setText(item.name);

			final int isOnline = item.onlineState;
			final ServiceProxy networkApi = AppContext.getInstance().getNetworkApi();
			// The online badge shows only when the network proxy exists and is ready and
			// onlineState is positive.
			if ((networkApi == null || !networkApi.isReady()) || isOnline <= 0) {
				holder.onlineIcon.setVisibility(View.GONE);
			} else {
				holder.onlineIcon.setVisibility(View.VISIBLE);

				holder.onlineIcon.setImageResource(R.drawable.youni_online_green);
			}
			holder.photo.loadPhoto(item.contactId, R.drawable.default_portrait);

		}

		return view;
	}
}
