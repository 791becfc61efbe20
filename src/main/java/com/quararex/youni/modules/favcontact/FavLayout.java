/*
 * Builds the favorites grid with avatars. It inflates its own layout, then gives the grid a merge
 * adapter holding the contact adapter and a header cell made from the same cell layout. The header
 * hides the name background and shows the add-more image.
 */
package com.quararex.youni.modules.favcontact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.quararex.youni.R;
import com.quararex.youni.modules.ContactsMergeAdapter;

public class FavLayout extends FrameLayout implements AdapterView.OnItemClickListener {

	private static final String TAG = FavLayout.class.getSimpleName();

	public interface FavLayoutItemListener {

	}

	private FavGridView gridView;

	private FavGridAdapter gridAdapter;

	private ContactsMergeAdapter mergeAdapter;

	private FavLayoutItemListener listener = null;

	public FavLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FavLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_tab_contacts_favorite_grid, this, true);

		gridView = (FavGridView) findViewById(R.id.gridview);
		// The grid adapter is created with no cursor.
		gridAdapter = new FavGridAdapter(context, null);

		View headerView = inflater.inflate(R.layout.item_grid_favorite, null, false);
		headerView.findViewById(R.id.name_bg).setVisibility(View.GONE);
		headerView.findViewById(R.id.add_more).setVisibility(View.VISIBLE);
		mergeAdapter = new ContactsMergeAdapter();
		mergeAdapter.addAdapter(gridAdapter);
		mergeAdapter.addView(headerView, true);
		gridView.setAdapter(mergeAdapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored unless a listener is set.
		if (listener != null) {
			Adapter realAdapter = parent.getAdapter();
			if (realAdapter instanceof ContactsMergeAdapter) {
				ContactsMergeAdapter mergeAdapter = (ContactsMergeAdapter) realAdapter;
				mergeAdapter.getAdapterForPosition(position);
			}
		}
	}

}
