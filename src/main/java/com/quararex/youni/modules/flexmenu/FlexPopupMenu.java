/*
 * Popup content for one submenu: a ListView whose MenuAdapter reads a JSONArray and shows each
 * object's "title". A row with a non-empty "url" first notifies the DismissListener and then the
 * UrlListener. FlexMenuView reuses one instance across menus and follows a fixed order each time.
 * setMenuItems swaps the data, setPosition picks the width from the menu's index, and refresh sets
 * the list height just before the popup is shown. The public width field is read by the caller to
 * center the popup.
 */
package com.quararex.youni.modules.flexmenu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlexPopupMenu extends LinearLayout implements AdapterView.OnItemClickListener {
	public ListView listView;
    private Context context;
	private FlexMenuView.UrlListener urlListener = null;
	private MenuAdapter adapter;
	/**
	 * Set only by setPosition, so it is zero until that has run.
	 */
	public int width; //for adjust position

	public interface DismissListener {
		public void onDismiss();
	}
	private FlexPopupMenu.DismissListener dismissListener;
	
	public FlexPopupMenu(Context context, JSONArray menuItems,FlexMenuView.UrlListener listener , int pos,int count) {
		super(context);
		this.context = context;
		// The constructor stores the index and count without computing a width; setPosition must
		// still be called.
		this.position = pos;
		this.count = count;
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(infService);
		View v = inflater.inflate( R.layout.layout_qidian_popup_menu, this);
		
		listView = (ListView)v.findViewById(R.id.qidian_popup_menu_list);
		adapter = new MenuAdapter(this.context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.urlListener = listener;
		// Must come after the adapter is created, since setMenuItems does nothing while the
		// adapter is null.
		setMenuItems(menuItems);
	}

	public final void setDismissListener(FlexPopupMenu.DismissListener listener) {
		this.dismissListener = listener;
	}
	
	public final void setMenuItems(JSONArray menuItems) {
		if (adapter != null) {
			adapter.setItems(menuItems);
		}
	}
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem yields null for out-of-range rows, and rows without a url are ignored, leaving
		// the popup open.
		JSONObject item = (JSONObject) adapter.getItem(position);
		if (item != null) {
			String url = item.optString("url", "");
			if (!TextUtils.isEmpty(url)) {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
				urlListener.onUrlSelected(url);
			}
		}
	}
	
	public final void refresh() {
		final int LIMET_COUNT = 8;
		final double REFERNCE_COUNT = 7.8;
		
		// Above 8 items the list height is fixed at 7.8 rows. With a 48px item height that is 48 ×
		// 7.8 = 374.4, truncated to 374, showing seven full rows and most of the eighth. Otherwise
		// the list uses MATCH_PARENT.
		if (adapter != null && adapter.getCount() > LIMET_COUNT) {
			int height = (int) (this.getResources().getDimension(R.dimen.qidian_popup_menu_item_height) * REFERNCE_COUNT);
			listView.getLayoutParams().height = height;
		} else {
			listView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		}
		if (adapter.getCount() > 0) {
			// Each refresh scrolls back to the first row, so a reopened menu never starts
			// mid-list.
			listView.setSelection(0);
		}
	}

	private static final class MenuItemHolder {
		TextView titleView;
	}

	private static final class MenuAdapter extends BaseAdapter {
		JSONArray items;
		private LayoutInflater inflater;
		public MenuAdapter(Context ctx) {
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public final void setItems(JSONArray items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			// A null array reads as zero rows, so the list shows nothing.
			return (items == null) ? 0 : items.length();
		}

		@Override
		public final Object getItem(int position) {
			Object object = null;
			if (items != null && position >= 0 && items.length() > position) {
				try {
					// An exception here is swallowed, and the row is then treated as null.
					object = items.get(position);
				} catch (JSONException e) {
				}
			}
			return object;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_qidian_popup_menu, null);
				MenuItemHolder holder = new MenuItemHolder();
				holder.titleView  = (TextView) convertView.findViewById(R.id.menu_title);
				convertView.setTag(holder);
			}
			JSONObject item = (JSONObject) getItem(position);
			if (item != null) {
				// A missing "title" is shown as the literal "title".
				String title = item.optString("title", "title");
				MenuItemHolder itemHolder = (MenuItemHolder)convertView.getTag();
				itemHolder.titleView.setText(title);
			}
			return convertView;
		}
	}
	private int position;
	private int count;
	
	/**
	 * Sets the menu's index among the menu bar items and adjusts the popup width:
	 * the first and last items get the narrower width.
	 */
	public final void setPosition (int position,int count) {
		this.position = position;
		this.count = count;
		// With count 4, positions 0 and 3 get the narrow width and positions 1 and 2 get the
		// larger one.
		if (this.position + 1 == this.count || this.position == 0) {
			width = (int) this.getResources().getDimension(R.dimen.qidian_popup_menu_width);
		}else {
			width = (int) this.getResources().getDimension(R.dimen.qidian_popup_menu_larger_width);
		}
		LinearLayout.LayoutParams lp = (LayoutParams) listView.getLayoutParams();
		// Layout params are reapplied only when the width actually changes.
		if (lp.width != width) {
			lp.width = width;
			listView.setLayoutParams(lp);
		}
	}
}
