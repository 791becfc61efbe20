/*
 * Builds the headless favorites grid and reports clicks to an item listener. The constructor
 * inflates its layout and gives the grid a merge adapter holding the contact adapter plus an "add"
 * cell. onItemClick asks the merge adapter which part owns the clicked position and passes a type
 * code with the grid position to the listener. Callers reach the contact adapter through
 * getContactAdapter and set the listener with setItemClickListener; clicks before that are
 * dropped.
 */
package com.quararex.youni.modules.favcontact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.ContactsMergeAdapter;
import com.quararex.youni.modules.ViewListAdapter;

public class FavLayoutWithoutHead extends FrameLayout implements AdapterView.OnItemClickListener {

	private static final String TAG = FavLayoutWithoutHead.class.getSimpleName();

	public interface FavLayoutWithoutHeadItemListener {

		/**
		 * Position is the index in the merged grid, not within the contact adapter; type is 2, 1
		 * or 0 as set in onItemClick.
		 */
		void onFavoriteSelected(AdapterView<?> parent, int position, int type);

	}

	private FavGridView gridView;

	private FavGridWithoutHeadAdapter contactAdapter;

	private ContactsMergeAdapter mergeAdapter;

	private FavLayoutWithoutHeadItemListener listener = null;

	public FavLayoutWithoutHead(Context context) {
		this(context, null);
	}

	public FavLayoutWithoutHead(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FavLayoutWithoutHead(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_tab_contacts_favorite_grid_without_head, this, true);

		gridView = (FavGridView) findViewById(R.id.gridview);
		// The contact adapter starts with no cursor; getContactAdapter exposes it to callers.
		contactAdapter = new FavGridWithoutHeadAdapter(context, null);

		// The header reuses the cell layout, hiding the name background and showing the add-more
		// icon and its word.
		View headerView = inflater.inflate(R.layout.item_grid_favorite_without_head, null, false);
		headerView.findViewById(R.id.name_bg).setVisibility(View.GONE);
		headerView.findViewById(R.id.add_more).setVisibility(View.VISIBLE);
		((TextView) headerView.findViewById(R.id.name)).setText(R.string.contacts_fav_add);

		mergeAdapter = new ContactsMergeAdapter();
		mergeAdapter.addAdapter(contactAdapter);
		mergeAdapter.addView(headerView, true);

		gridView.setAdapter(mergeAdapter);
		gridView.setOnItemClickListener(this);
	}

	public final void updateHeaderState() {
		mergeAdapter.updateState(1);
	}

	/**
	 * Passing null turns click reporting off.
	 */
	public final void setItemClickListener(FavLayoutWithoutHeadItemListener listener) {
		this.listener = listener;
	}

	public final FavGridWithoutHeadAdapter getContactAdapter() {
		return contactAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			Adapter realAdapter = parent.getAdapter();
			if (realAdapter instanceof ContactsMergeAdapter) {
				ContactsMergeAdapter mergeAdapter = (ContactsMergeAdapter) realAdapter;
				// Only a ContactsMergeAdapter parent leads to a report; clicks from any other
				// adapter are ignored.
				ListAdapter listAdapter = mergeAdapter.getAdapterForPosition(position);
				// 2: plain view item, 1: favorite contact, 0: anything else
				int type = 0;
				if (listAdapter instanceof ViewListAdapter) {
					type = 2;
				} else if (listAdapter instanceof FavGridWithoutHeadAdapter) {
					type = 1;
				}

				listener.onFavoriteSelected(parent, position, type);
			}
		}

	}

}
