/*
 * Shows the enabled gifts from the gift content provider in a grid, ordered by gift_ordering, and
 * hands the tapped gift to the hosting RewardsActivity before popping itself off the back stack.
 * onActivityCreated restarts loader 0 and asks GiftUtil to refresh the gifts. Each load result
 * either builds the CursorAdapter once and attaches it to the grid, or swaps the new cursor into
 * the existing adapter. Row binding and item clicks read cursor columns by position, so both
 * depend on the column order of GiftInfo.GIFT_COLUMNS.
 */
package com.quararex.qp.modules.reward.v2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.modules.sendmoney.GiftInfo;
import com.quararex.qp.modules.sendmoney.GiftUtil;
import com.quararex.qp.modules.sendmoney.MoneyProviderContract;
import com.quararex.youni.R;

public class GiftListFragment extends BaseFragment implements OnClickListener,
		OnItemClickListener {

	CursorLoader loader;
	GridView gridView;
	/**
	 * Created by the first onLoadFinished and null until then, so item clicks depend on a load
	 * having finished.
	 */
	CursorAdapter adapter;

	public static GiftListFragment newInstance() {
        return new GiftListFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.qp_gift_list, container, false);

		gridView = (GridView) view.findViewById(R.id.qp_gift_gridview);
		view.findViewById(R.id.back).setOnClickListener(this);
		gridView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderCallbacks<Cursor> callback = new LoaderCallbacks<Cursor>() {

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				// The first result builds the adapter and attaches it to the grid; later results
				// reuse it through swapCursor, so the grid keeps one adapter.
				if (adapter == null) {
					// autoRequery is false because fresh data arrives as new cursors from the
					// loader rather than from the adapter requerying.
					adapter = new CursorAdapter(getActivity(), cursor, false) {

						@Override
						public boolean isEnabled(int position) {
							return super.isEnabled(position);
						}

						@Override
						public View newView(Context context, Cursor cursor,
								ViewGroup parent) {
							View v = LayoutInflater.from(context).inflate(
									R.layout.qp_gift_item, parent, false);

							GiftViewHolder holder = new GiftViewHolder();
							holder.icon = (ImageView) v
									.findViewById(R.id.qp_gift_icon_iv);
							holder.nameView = (TextView) v
									.findViewById(R.id.qp_gift_name_tv);
							holder.priceView = (TextView) v
									.findViewById(R.id.qp_gift_price_tv);

							// The holder is kept as the view tag so bindView can reuse the child
							// views already looked up for recycled rows.
							v.setTag(holder);
							return v;
						}

						@Override
						public void bindView(View view, Context context,
								Cursor cursor) {
							GiftViewHolder holder = (GiftViewHolder) view
									.getTag();
							// Column 4 is the name, column 3 is the icon file name that GiftUtil
							// turns into a local path, and column 2 is the price shown after a
							// yuan sign.
							holder.nameView.setText(cursor.getString(4));
							holder.icon.setImageURI(Uri.parse(GiftUtil
									.getGiftFilePath(cursor.getString(3))));
							{
								holder.priceView
										.setText('￥' + cursor.getString(2));
							}
						}
					};
					gridView.setAdapter(adapter);
				} else {
					adapter.swapCursor(cursor);
				}
			}

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// Only rows with gift_enabled=1 are queried, sorted by ascending gift_ordering.
				loader = new CursorLoader(getActivity(),
						MoneyProviderContract.GiftColumns.CONTENT_URI,
						GiftInfo.GIFT_COLUMNS, "gift_enabled=1", null,
						"gift_ordering asc");
				return loader;
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Takes the old cursor out of the adapter when the loader's data is reset.
				adapter.swapCursor(null);
			}
		};
		// restartLoader drops any earlier loader 0, so a fresh query runs each time the activity
		// is created.
		getActivity().getSupportLoaderManager().restartLoader(0, null,
				callback);
		GiftUtil.refreshGiftsIfNeeded();
	}

	@Override
	public void onClick(View v) {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem returns the adapter's cursor moved to this position, so every column read below
		// comes from the tapped row.
		Cursor cursor = (Cursor) adapter.getItem(position);
		GiftInfo item = new GiftInfo();
		item.giftId = cursor.getLong(1);
		item.iconFile = cursor.getString(3);
		item.price = cursor.getString(2);
		item.name = cursor.getString(4);
		item.prefix = cursor.getString(10);
		item.suffix = cursor.getString(11);
		item.thumbFile = cursor.getString(13);
		item.sendTimes = cursor.getInt(5);
		((RewardsActivity)getActivity()).selectGift(item);

		// Returns to the previous screen once the gift has been handed to the activity.
		getFragmentManager().popBackStack();
	}

	final class GiftViewHolder {
		ImageView icon;
		TextView nameView;
		TextView priceView;
	}

}
