/*
 * Shows the seller's own sale items in a pull-to-refresh list backed by the TransMySales content
 * provider. On start, LoadSalesTask reads the cached rows into the adapter, and
 * listView.completeRefresh() is called half a second later. refreshListener fetches the first page
 * with UserCommodityRequest(0, 0), rewrites the provider table and replaces the adapter contents.
 * loadMoreListener asks for the page after the last shown item and appends it. An
 * "action_delete_resource" local broadcast reloads the list from the cache, and the receiver
 * registered in onActivityCreated is removed in onDestroy.
 */
package com.quararex.qp.modules.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.qp.api2.ResourceListResponse;
import com.quararex.qp.api2.UserCommodityRequest;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.providers.TransMySalesContracts;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.modules.timeline.widget.ProgressRefreshListView;
import com.quararex.youni.wine.modules.timeline.widget.RefreshableListView;

import java.util.ArrayList;

public class TransMySalesFragment extends Fragment {
	private PurchaseListAdapter adapter;
	private ProgressRefreshListView listView;
	private View emptyView;
	private boolean pendingRefresh = false;
	/**
	 * Registered for the delete action in onActivityCreated. Each matching broadcast starts a new
	 * reload from the local cache, not a server request.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_delete_resource".equals(action)) {
				new LoadSalesTask().execute(new Void[0]);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter = null;
		}
		// Unregistering here pairs with the registration in onActivityCreated, so broadcasts stop
		// reaching the fragment once it is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
	}

	private RefreshableListView.RefreshCallback loadMoreListener = new RefreshableListView.RefreshCallback() {
		// onRefresh stores the blocking request's result in this field and onRefreshComplete reads
		// it, so for each load the two must run in that order.
		ResourceListResponse response;

		@Override
		public void onRefreshPrepare() {
		}

		@Override
		public void onRefresh() {
			long updateTime = 0;
			// The cursor for the next page is the updateTimestamp of the last item in the adapter.
			// With no items it stays 0, and mode 1 is sent as the second argument.
			ArrayList<SaleItem> items = adapter.getItems();
			if (items != null && items.size() > 0) {
				updateTime = items.get(items.size() - 1).updateTimestamp;
			}
			Context context = getActivity();
			UserCommodityRequest request = UserCommodityRequest.create(updateTime, 1);
			response = (ResourceListResponse) RequestDispatcher.sendSync(request, getActivity());
		}

		@Override
		public void onRefreshComplete() {
			// The host activity may have gone while the request ran, and then the result is
			// dropped.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if (response != null && response.getResultCode() == 0) { // success
				ArrayList<SaleItem> items = response.getResources();
				if (items != null) {
					adapter.addItems(items);
					// Visibility is chosen from the adapter's total after the append, so an empty
					// page still shows the list when earlier items exist.
					if (adapter.getItems().size() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					listView.invalidateViews();
				}
			}
		}
	};
	private RefreshableListView.RefreshListener refreshListener = new RefreshableListView.RefreshListener() {
		ResourceListResponse response;

		@Override
		public void onRefreshPrepare() {
		}

		@Override
		public void onRefresh() {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			// Both arguments 0 ask for the first page, unlike the load-more request, which passes
			// the last updateTimestamp and 1.
			UserCommodityRequest request = UserCommodityRequest.create(0, 0);
			response = (ResourceListResponse) RequestDispatcher.sendSync(request, getActivity());
		}

		@Override
		public void onRefreshComplete() {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if (response != null && response.getResultCode() == 0) { // success
				ArrayList<SaleItem> items = response.getResources();
				Context context = getActivity();
				if (context != null && items != null) {
					Uri uri = TransMySalesContracts.TransMySalesTable.uri;
					// The table is emptied before the bulk insert so the cache matches exactly the
					// first page just fetched. A failed or non-zero response leaves the old cache
					// untouched.
					context.getContentResolver().delete(uri, null, null);
					if (context != null && items != null) {
						ContentResolver cr = context.getContentResolver();
						int size = items.size();
						ContentValues[] values = new ContentValues[size];
						for (int i = 0; i < size; i++) {
							ContentValues value = new ContentValues();
							SaleItem item = items.get(i);
							value.put("resource_id", item.resourceId);
							value.put("title", item.title);
							value.put("type", item.itemType);
							value.put("content_text", item.content);
							value.put("content_resource_url", item.url);
							value.put("content_thumbnail_url", item.thumbUrl);
							value.put("resource_post_time", item.timestamp);
							value.put("resource_update_time", item.updateTimestamp);
							value.put("parameter", item.parameter);
							value.put("price", item.price);
							value.put("store_count", item.storeCount);
							value.put("sale_state", item.saleState);
							int recordSize = item.purchaseRecords.size();
							// at most five purchase records are stored per row
							int num = recordSize > 5 ? 5 : recordSize;
							// With 8 records, j runs from 0 to 4, filling purchase_name1 through
							// purchase_name5 with their phones and pay times and dropping the last
							// three records.
							for (int j = 0; j < num; j++) {
								PurchaseRecord record = item.purchaseRecords.get(j);
								switch (j) {
								case 0:
									value.put("purchase_name1", record.name);
									value.put("purchase_phone1", record.phone);
									value.put("pay_time1", record.payTime);
									break;
								case 1:
									value.put("purchase_name2", record.name);
									value.put("purchase_phone2", record.phone);
									value.put("pay_time2", record.payTime);
									break;
								case 2:
									value.put("purchase_name3", record.name);
									value.put("purchase_phone3", record.phone);
									value.put("pay_time3", record.payTime);
									break;
								case 3:
									value.put("purchase_name4", record.name);
									value.put("purchase_phone4", record.phone);
									value.put("pay_time4", record.payTime);
									break;
								case 4:
									value.put("purchase_name5", record.name);
									value.put("purchase_phone5", record.phone);
									value.put("pay_time5", record.payTime);
									break;
								default:
									break;
								}
							}
							// Fields without a dedicated column go into the generic expand_data1
							// to expand_data5 columns.
							value.put("expand_data1", item.purchaseCount);
							value.put("expand_data2", item.imageUrl);
							value.put("expand_data3", item.sellerName);
							value.put("expand_data4", item.sellerPhone);
							value.put("expand_data5", item.updateTime);
							values[i] = value;
						}
						cr.bulkInsert(TransMySalesContracts.TransMySalesTable.uri, values);
					}
				}
				// The adapter contents are replaced, not appended, so a pull-to-refresh discards
				// pages loaded earlier by load-more.
				if (adapter != null && items != null) {
					adapter.setItems(items);
					if (items.size() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					listView.invalidateViews();
				}
			}
		}
	};

	public TransMySalesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.qp_fragment_mysales_list, container, false);
		listView = (ProgressRefreshListView) view.findViewById(R.id.trans_mysales_list);
		emptyView = view.findViewById(R.id.no_record_show);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter and both listeners are set before the cache load and the delayed
		// completeRefresh, which both use them.
		adapter = new PurchaseListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setRefreshListener(refreshListener);
		listView.setRefreshCallback(loadMoreListener);
		LoadSalesTask loadSalesTask = new LoadSalesTask();
		loadSalesTask.execute(new Void[0]);
		// refresh data
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.completeRefresh();
			}
		}, 500);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteReceiver, new IntentFilter("action_delete_resource"));
	}

	public final void refreshList() {
		this.listView.completeRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingRefresh) {
			pendingRefresh = false;
			this.listView.completeRefresh();
		}
	}

	public final void scrollToTop() {
		listView.setSelectionFromTop(0, 0);
	}

	final class LoadSalesTask extends BackgroundTask {
		@Override
		protected Object doInBackground(Object... params) {
			return loadSales();
		}

		@Override
		protected void onPostExecute(Object result) {
			ArrayList<SaleItem> sales = (ArrayList<SaleItem>) result;
			// The activity check drops the result if the fragment lost its activity while the
			// query ran.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			adapter.setItems(sales);
			listView.invalidateViews();
		}

		/**
		 * Exceptions from the cache query are swallowed, which leaves sales null. When nothing is
		 * cached, the task waits 500 ms before returning, so an empty result arrives no sooner
		 * than that.
		 */
		private ArrayList<SaleItem> loadSales() {
			ArrayList<SaleItem> sales = null;
			try {
				sales = loadLocalSales();
			} catch (Exception e) {
			}
			if (sales == null || sales.size() == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return sales;
		}
	}

	protected final ArrayList<SaleItem> loadLocalSales() {
		ArrayList<SaleItem> sales = null;
		String sortOrder = "resource_update_time DESC";
		Uri uri = TransMySalesContracts.TransMySalesTable.uri;
		// Rows are read newest update first by resource_update_time. A null cursor returns null,
		// while an empty table returns an empty list.
		final Cursor c = getActivity().getContentResolver().query(uri, TransMySalesContracts.TransMySalesTable.projection, null, null, sortOrder);
		sales = new ArrayList<SaleItem>();
		if (c == null) {
			if (c != null) {
				c.close();
			}
			return null;
		}
		try {
			while (c.moveToNext()) {
				sales.add(new SaleItem(c));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sales;
	}
}
