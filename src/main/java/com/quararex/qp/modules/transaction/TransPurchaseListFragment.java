/*
 * Shows one sale item's summary header and its list of purchase records, taken from the SaleItem
 * passed in the "mysales" argument. onActivityCreated fills the header, builds a
 * PurchaseRecordAdapter over the item's own purchaseRecords list, and calls completeRefresh on the
 * list after 500 ms. refreshListener reloads the first page of records with CommodityListRequest
 * and replaces the adapter contents. loadMoreListener requests the page after the last shown
 * record's payTime and appends it. Tapping the header fetches the full resource in the background
 * and opens it in FeedDetailActivity.
 */
package com.quararex.qp.modules.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.qp.api2.CommodityListRequest;
import com.quararex.qp.api2.PurchaseRecordsResponse;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.ResourceDetailRequest;
import com.quararex.youni.wine.api.ResourceListResponse;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;
import com.quararex.youni.wine.modules.timeline.widget.ProgressRefreshListView;
import com.quararex.youni.wine.modules.timeline.widget.RefreshableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class TransPurchaseListFragment extends Fragment {
	Context context;
	View saleInfoView;
	BasicLazyLoadImageView saleIcon;
	TextView introductionView;
	TextView stateView;
	TextView countView;
	TextView priceView;
	private ProgressRefreshListView listView;
	private PurchaseRecordAdapter adapter;
	private ArrayList<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();
	private SaleItem sale;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.qp_fragment_purchase_details,
				container, false);
		View headView = view.findViewById(R.id.trans_mysales_headview);
		headView.setVisibility(View.VISIBLE);
		View dashLineBottom = view.findViewById(R.id.dash_line_bottom);
		dashLineBottom.setVisibility(View.VISIBLE);
		saleInfoView = view.findViewById(R.id.sale_info);
		saleIcon = (BasicLazyLoadImageView) view.findViewById(R.id.sale_icon);
		introductionView = (TextView) view
				.findViewById(R.id.sale_introduction);
		stateView = (TextView) view.findViewById(R.id.sale_state);
		countView = (TextView) view.findViewById(R.id.purchase_count);
		priceView = (TextView) view.findViewById(R.id.sale_price);

		listView = (ProgressRefreshListView) view
				.findViewById(R.id.pruchase_detail_list);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		Bundle args = getArguments();
		this.sale = (SaleItem) args.getSerializable("mysales");
		// Without a sale, nothing is bound and no adapter or listeners are set on the list.
		if (sale == null) {
			return;
		}

		// Item type 1 never shows an image. Other types use the thumbnail, fall back to the full
		// url, and hide the icon when both are empty.
		if (sale.itemType != 1) {
			String imageUrl = sale.thumbUrl;
			if (TextUtils.isEmpty(imageUrl)) {
				imageUrl = sale.url;
			}
			if (!TextUtils.isEmpty(imageUrl)) {
				saleIcon.loadUrl(imageUrl);
				saleIcon.setVisibility(View.VISIBLE);
			} else {
				saleIcon.setVisibility(View.GONE);
			}
		} else {
			saleIcon.setVisibility(View.GONE);
		}
		// The price is formatted with the default locale into the sale_price string, and all
		// spaces are then removed.
		String price = String.format(Locale.getDefault(),
				context.getResources().getString(R.string.sale_price),
				sale.price).replaceAll(" ", "");
		priceView.setText(price);

		introductionView.setText(SpanFormatter.buildSnippet(context,
				sale.content, 0));

		stateView.setText(SaleItem.buildStateLabel(context, sale));

		// The shown count is the larger of the records held and the server's purchaseCount. For
		// example, 3 records with purchaseCount "12" shows 12, while "2" shows 3.
		int count = 0;
		if (sale.purchaseRecords != null && sale.purchaseRecords.size() > 0) {
			count = sale.purchaseRecords.size();
		}
		if (!TextUtils.isEmpty(sale.purchaseCount)) {
			int num = Integer.parseInt(sale.purchaseCount);
			if (num > count) {
				count = num;
			}
		}
		String purchaseRecordStr = getResources().getString(
				R.string.sale_purchase_count, String.valueOf(count));
		countView.setText(purchaseRecordStr);
		saleInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String resourceId = TransPurchaseListFragment.this.sale.resourceId;
				if (resourceId != null) {
					OpenFeedDetailTask detailTask = new OpenFeedDetailTask(
							TransPurchaseListFragment.this.context);
					detailTask.execute(new String[] { resourceId });
				}
			}
		});
		// The adapter is given the sale's own list, so later setRecords and addRecords calls also
		// change sale.purchaseRecords.
		purchases = sale.purchaseRecords;
		adapter = new PurchaseRecordAdapter(getActivity(), purchases);
		listView.setAdapter(adapter);
		listView.setRefreshListener(refreshListener);
		listView.setRefreshCallback(loadMoreListener);
		// refresh data
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.completeRefresh();
			}
		}, 500);
	}

	/**
	 * Static, with a weak context reference, so the running request does not keep the activity
	 * reachable. If the context has been collected before the task runs or finishes, nothing is
	 * fetched or opened.
	 */
	private static final class OpenFeedDetailTask extends BackgroundTask {
		private WeakReference<Context> contextRef;

		@Override
		protected Object doInBackground(Object... params) {
			String resourceId = ((String[]) params)[0];
			WineResource feed = null;
			Context context = null;
			ArrayList<WineResource> feeds;
			if (contextRef != null) {
				context = contextRef.get();
				if (context != null) {
					ResourceDetailRequest request = ResourceDetailRequest
							.newResourceDetail(new String[] { resourceId });
					ResourceListResponse response = (ResourceListResponse) RequestDispatcher
							.sendSync(request, context);
					// Only the first result of a successful response is used. Any failure yields
					// null, and onPostExecute then opens nothing.
					if (response.getResultCode() == 0) { // success
						feeds = response.getResults();
						if (feeds != null && feeds.size() > 0) {
							feed = feeds.get(0);
						}
					}
				}
			}
			return feed;
		}

		@Override
		protected void onPostExecute(Object result) {
			WineResource feed = (WineResource) result;
			if (feed != null && contextRef != null) {
				Context context = contextRef.get();
				if (context != null) {
					ArrayList<WineResource> feeds = new ArrayList<WineResource>();
					feeds.add(feed);
					Intent intent = new Intent(context, FeedDetailActivity.class);
					// FeedDetailActivity receives a one-element list under PARAM_FEEDS.
					intent.putExtra("PARAM_FEEDS", feeds);
					context.startActivity(intent);
				}
			}
		}

		public OpenFeedDetailTask(Context context) {
			this.contextRef = new WeakReference<Context>(context);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingRefresh) {
			pendingRefresh = false;
			this.listView.completeRefresh();
		}
	}

	private boolean pendingRefresh = false;
	private RefreshableListView.RefreshCallback loadMoreListener = new RefreshableListView.RefreshCallback() {
		// onRefresh stores its result here for onRefreshComplete to read, so each load needs that
		// order of calls.
		PurchaseRecordsResponse response;

		@Override
		public void onRefreshPrepare() {
		}

		@Override
		public void onRefresh() {
			long updateTime = 0;
			// Records are kept newest first, so the last one holds the oldest payTime and serves
			// as the page cursor. For pay times 300, 200 and 100, the request passes 100 with mode
			// 1.
			ArrayList<PurchaseRecord> items = adapter.getRecords();
			if (items != null && items.size() > 0) {
				updateTime = items.get(items.size() - 1).payTime;
			}
			CommodityListRequest request = CommodityListRequest.create(
					new String[] { sale.resourceId }, updateTime, 1);
			response = (PurchaseRecordsResponse) RequestDispatcher.sendSync(request, getActivity());
		}

		@Override
		public void onRefreshComplete() {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			// A failed response or a finished activity leaves the list unchanged.
			if (response != null && response.getResultCode() == 0) { // success
				ArrayList<PurchaseRecord> records = response.getRecords();
				if (records != null) {
					adapter.addRecords(records);
					listView.invalidateViews();
				}
			}
		}
	};
	private RefreshableListView.RefreshListener refreshListener = new RefreshableListView.RefreshListener() {
		PurchaseRecordsResponse response;

		@Override
		public void onRefreshPrepare() {
		}

		@Override
		public void onRefresh() {
			// Time 0 with mode 0 requests the first page of records for this one resource id.
			CommodityListRequest request = CommodityListRequest.create(
					new String[] { sale.resourceId }, 0, 0);
			response = (PurchaseRecordsResponse) RequestDispatcher.sendSync(request, getActivity());
		}

		@Override
		public void onRefreshComplete() {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if (response != null && response.getResultCode() == 0) { // success
				ArrayList<PurchaseRecord> records = response.getRecords();
				if (records != null) {
					// setRecords replaces all loaded records, dropping any pages added by
					// load-more.
					adapter.setRecords(records);
					listView.invalidateViews();
				}
			}
		}
	};
}
