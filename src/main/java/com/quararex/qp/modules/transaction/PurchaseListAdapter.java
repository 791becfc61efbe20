/*
 * Shows a seller's sale items as list rows, each with an icon, a text snippet, a price, a
 * sale-state label, a purchase count and the buyer records the item holds. setItems and addItems
 * keep the items sorted by SaleItem's natural order, newest update first. getView recycles rows
 * through SaleViewHolder, and bindView fills each row. Tapping a buyer's talk icon opens a chat
 * with that phone, tapping the more-records view opens TransPurchaseListActivity for the resource,
 * and tapping the sale info starts a FeedLoadTask that fetches the resource in the background and
 * then opens its detail screen. Neither setItems nor addItems calls notifyDataSetChanged, so
 * callers must call it after changing items.
 */
package com.quararex.qp.modules.transaction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.wine.api.ResourceDetailRequest;
import com.quararex.youni.wine.api.ResourceListResponse;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

@SuppressLint("NewApi")
public final class PurchaseListAdapter extends BaseAdapter {
	Context context;
	private LayoutInflater inflater;
	private ArrayList<SaleItem> items = new ArrayList<SaleItem>();

	public final Object getItem(int position) {
        return this.items == null ? null : this.items.get(position);
    }
	public PurchaseListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		items = new ArrayList<SaleItem>();
	}

	public final int getCount() {
		return items == null ? 0 : items.size();
	}

	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a row only when no recycled view is offered. A recycled view already carries its
	 * SaleViewHolder as its tag, so bindView always gets the holder that matches the view.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SaleViewHolder holder = null;
		if (view != null) {
			holder = (SaleViewHolder) view.getTag();
        } else {
        	view = inflater.inflate(R.layout.qp_layout_item_mysales_list, parent,false);
        	// The header inside the row layout is made visible once, at inflate time, so every row
        	// shows it whether it is new or recycled.
        	view.findViewById(R.id.trans_mysales_headview).setVisibility(View.VISIBLE);
        	holder = new SaleViewHolder(view);
        	view.setTag(holder);
        }
		bindView(position, holder);
		return view;
	}
	
/**
 * Caches the child views of one row so bindView avoids repeated findViewById calls; itemType
 * records the kind of item the row last showed.
 */
static final class SaleViewHolder {
		
		View saleInfoView;
		BasicLazyLoadImageView saleIcon;
		TextView introductionView;
		TextView priceView;
		TextView stateView;
		TextView countView;
		int itemType;
		LinearLayout recordLayout;
		View moreRecordsView;
		
		public SaleViewHolder(View view) {
			saleInfoView = view.findViewById(R.id.sale_info);
			saleIcon = (BasicLazyLoadImageView)view.findViewById(R.id.sale_icon);
			introductionView = (TextView)view.findViewById(R.id.sale_introduction);
			priceView = (TextView)view.findViewById(R.id.sale_price);
			stateView = (TextView)view.findViewById(R.id.sale_state);
			countView = (TextView) view.findViewById(R.id.purchase_count);
			recordLayout = (LinearLayout) view.findViewById(R.id.purchase_record_layout);
			
			moreRecordsView = view.findViewById(R.id.show_more_purchase_records);
		}
		
	}
	
	/**
	 * Fills a row from the item at position. Because rows are recycled, every view whose state
	 * depends on the item is reset here, including the icon visibility, the buyer rows and the
	 * more-records view.
	 */
	private void bindView(int position, final SaleViewHolder holder) {
		final SaleItem item = items.get(position);
		
		holder.itemType = item.itemType;
		
		// Items of type 1 never show an icon. Other types use thumbUrl, fall back to url when it
		// is empty, and hide the icon when both are empty.
		if(holder.itemType != 1) {
			String iconUrl = item.thumbUrl;
			
			if(TextUtils.isEmpty(iconUrl)) {
				iconUrl = item.url;
			}
			if(!TextUtils.isEmpty(iconUrl)) {
				holder.saleIcon.loadUrl(iconUrl);
				holder.saleIcon.setVisibility(View.VISIBLE);
			} else {
				holder.saleIcon.setVisibility(View.GONE);
			}
			
		} else {
			holder.saleIcon.setVisibility(View.GONE);
		}
		
		holder.introductionView.setText(SpanFormatter.buildSnippet(context, item.content, 0) );
		
		// Formats the float price with the sale_price string in the device locale, then removes
		// every space from the result.
		String price = String.format(Locale.getDefault(), context.getResources().getString(R.string.sale_price), item.price);
		
		price = price.replaceAll(" ", "");
		
		holder.priceView.setText(price);
		
		holder.stateView.setText(SaleItem.buildStateLabel(context, item));
		
		int purchaseCount = 0;
		
		// Clears the buyer rows and hides the more-records view left over from the item this
		// recycled row showed before; without this step, buyer rows would pile up across binds.
		holder.recordLayout.removeAllViews();
		holder.moreRecordsView.setVisibility(View.GONE);
		if(item.purchaseRecords != null && item.purchaseRecords.size()>0) {
			
			// purchaseCount starts as the number of buyer records held, which is at most five for
			// any SaleItem built by either constructor.
			purchaseCount = item.purchaseRecords.size();
			
			final ArrayList<PurchaseRecord> purchaseRecords = item.purchaseRecords;
			final LinearLayout parent = holder.recordLayout;
			if (purchaseRecords != null) {
				final int size = purchaseRecords.size();
				PurchaseRecord conversations;
				if (size != 0) {

					for (int i = 0; i < size; i++) {
						conversations = purchaseRecords.get(i);
						TextView name;
						TextView payTime;
						final View view = inflater
								.inflate(
										R.layout.qp_layout_item_sales_purchase_record,
										parent, false);
						if (null == view) {
							continue;
						}
						name = (TextView) view.findViewById(R.id.purchase_name);
						payTime = (TextView) view
								.findViewById(R.id.pay_time);
						// Shows the phone by default. When the record has a name, a contact name
						// looked up by phone is preferred, but the record's own name is used if
						// the lookup is empty or only returns the same number.
						String purchaseName = conversations.phone;
						String contactName = conversations.name;
						if (!TextUtils.isEmpty(contactName)) {
							purchaseName = ContactNameResolver.getInstance().lookupName(context, conversations.phone);
							if (TextUtils.isEmpty(purchaseName)
									|| PhoneNumberUtils.compare(conversations.phone,
											purchaseName)) {
								purchaseName = contactName;
							}
						}
						name.setText(purchaseName);
						
						// Captured by the listener below, so each buyer row's talk icon opens a
						// chat with that row's own phone.
						final String talkPhone = conversations.phone;
						TextView talkIcon = (TextView)view.findViewById(R.id.icon_talk);
						talkIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								SendMoneyHelper.openChat(context, new String[] {talkPhone});
							}
							
						});
						
						long time = conversations.payTime;
						// 格式化时间
						String timeStr = TimeFormatter.formatTime(time,
								context);
						payTime.setText(timeStr);
						parent.addView(view);
					}

				}
			}
			// Only items flagged as having more than five purchases show the more-records view,
			// which opens TransPurchaseListActivity with the resource id under "resId".
			if(item.hasMoreRecords == 1) {
				holder.moreRecordsView.setVisibility(View.VISIBLE);
				final String resourceId = item.resourceId;
				holder.moreRecordsView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(context, TransPurchaseListActivity.class);
						intent.putExtra("resId", resourceId);
						context.startActivity(intent);
					}
				});
				
			}
		} 
		// The shown count is the larger of the records listed and the server's purchaseCount. For
		// example, five records listed with purchaseCount "12" shows 12, while an empty
		// purchaseCount keeps the listed number.
		if(!TextUtils.isEmpty(item.purchaseCount)) {
			int count = Integer.parseInt(item.purchaseCount);
			if(count > purchaseCount) {
				purchaseCount = count;
			}
		}
		String countStr = context.getResources().getString(R.string.sale_purchase_count, String.valueOf(purchaseCount));
		holder.countView.setText(countStr);
		// Each bind replaces the listener, so a recycled row opens the detail of its current item;
		// a null resourceId does nothing.
		holder.saleInfoView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				FeedLoadTask task = new FeedLoadTask(context);
				final String resourceId = item.resourceId;
				if(resourceId != null) {
					// Below API 11 plain execute is used. From API 11 on, execute runs tasks one
					// at a time, so the thread pool executor is named to let fetches run in
					// parallel.
					if (Build.VERSION.SDK_INT < 11) {
						task.execute(new String[] {resourceId});
					} else {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {resourceId});
					}
				} 
				
			}
		});
	}
	
	/**
	 * Returns the adapter's own list, not a copy; changes made through it appear after
	 * notifyDataSetChanged.
	 */
	public final ArrayList<SaleItem> getItems() {
		return items;
	}

	/**
	 * Replaces the contents in place rather than the list object, so a list obtained earlier from
	 * getItems stays the one in use; passing null just empties it.
	 */
	public void setItems(ArrayList<SaleItem> items) {
		this.items.clear();
		if(items != null) {
			this.items.addAll(items);
			Collections.sort(this.items);
		}
	}

	/**
	 * Appends new items and re-sorts the whole list. contains relies on equals, which SaleItem
	 * does not override, so only the very same instance is skipped as a duplicate.
	 */
	public void addItems(ArrayList<SaleItem> newItems) {
		if(newItems != null) {
			int size = newItems.size();
			if(size > 0) {
				SaleItem item;
				for(int i = 0; i < size; i++) {
					item = newItems.get(i);
					if(!items.contains(item)) {
						items.add(item);
					}
				}
				Collections.sort(items);
			}
		} 
	}

	/**
	 * Fetches one resource's details off the main thread and opens FeedDetailActivity with the
	 * result. The context is held weakly so a pending task does not keep a closed screen alive; if
	 * the context has been collected, nothing is fetched or opened.
	 */
	private static final class FeedLoadTask extends AsyncTask {

		private WeakReference<Context> contextRef;
		
		@Override
		protected final Object doInBackground(Object... params) {
			// Expects a String[] whose first entry is the resource id, which is how the click
			// listener passes it.
			final String resId = ((String[])params)[0];
			if(contextRef != null) {
				Context context = contextRef.get();
				if(context !=  null) {
					ResourceDetailRequest request = ResourceDetailRequest.newResourceDetail(new String[] {resId});
					ResourceListResponse listResponse = (ResourceListResponse)RequestDispatcher.sendSync(request, context);
					// Returns the first resource only when the result code is 0 and the list is
					// non-empty; otherwise it returns null, which onPostExecute ignores.
					if(listResponse.getResultCode() == 0) {
						ArrayList<WineResource> wineResources = listResponse.getResults();
						if(wineResources != null && wineResources.size() > 0) {
							final WineResource wineResource = wineResources.get(0);
							return wineResource;
							
						}
					} 
					
				} 
			} 
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {

			final WineResource wineResource = (WineResource)result;
			if(wineResource != null && contextRef != null) {
				Context context = contextRef.get();
				if (context == null) {
					return;
				}
				// The detail screen takes a list of resources under "PARAM_FEEDS"; here the list
				// holds only the one resource fetched.
				Intent intent = new Intent(context, FeedDetailActivity.class);
				ArrayList<WineResource> feeds = new ArrayList<WineResource>();
				feeds.add(wineResource);
				intent.putExtra("PARAM_FEEDS", feeds);
				context.startActivity(intent);
			} 
		}

		public FeedLoadTask(Context context) {
			this.contextRef = new WeakReference<Context>(context);
		}
		
	}

}
