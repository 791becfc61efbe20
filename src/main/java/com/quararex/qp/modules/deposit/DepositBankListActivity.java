/*
 * Loads the convenience bank list and shows it as rows the user picks a deposit bank from.
 * onCreate sends the request asynchronously and binds BankCardAdapter to the still-empty
 * displayedCards. The response goes to doResponse, which passes status 200 to onSuccess. onSuccess
 * parses the debit and credit arrays and fills displayedCards in place, either grouped under
 * sentinel header rows or deduplicated by bank code when the single-bank switch is on. The nested
 * adapter picks a header or bank layout by sentinel and a rounded background by row position.
 */
package com.quararex.qp.modules.deposit;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.modules.commons.UserInfo;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositBankListActivity extends BaseActActivity {

	/**
	 * Rows the adapter renders: parsed banks plus any sentinel header rows, built only in
	 * onSuccess.
	 */
	private List<DepositParams> displayedCards;
	/**
	 * Parsing appends to these per-type lists without clearing them, so they hold whatever earlier
	 * responses added.
	 */
	private List<DepositParams> debitCards;
	private List<DepositParams> creditCards;
	private BankCardAdapter<DepositParams> adapter;
	private ListView bankListView;
	private LinearLayout emptyTips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_deposit_act_banklist);
		debitCards = new ArrayList<DepositParams>();
		creditCards = new ArrayList<DepositParams>();
		displayedCards = new ArrayList<DepositParams>();
		bankListView = (ListView) findViewById(R.id.deposit_act_bank_list);
		emptyTips = (LinearLayout) findViewById(R.id.deposit_act_ks_empty_tips);
		initTitle(this, "选择充值方式");
		
		String getCardList = ApiEndpoints.queryConvenienceBankPath;
		QpHttpClient client = new QpHttpClient(this);
		// No headers or params are sent, and this activity is the callback, so the reply arrives
		// in doResponse.
		client.requestAsync(getCardList, null,null,this);
		// The adapter is bound to the empty list before the response arrives; onSuccess fills the
		// same list in place.
		adapter = new BankCardAdapter(this, R.layout.qp_deposit_main_addcard_item, displayedCards,true);
		bankListView.setAdapter(adapter);

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	

	@Override
	public void doResponse(JSONObject json) {
		// onSuccess dismisses the dialog again in its finally block.
		dismissWaitDialog();
		try {
			// A null response only shows an error; the screen stays open with the empty tips
			// visible.
			if (json == null) {
				showMessage("返回错误!");
			} else {
				// A missing or non-numeric status throws, and the catch below shows the generic
				// error.
				int codeStatus = json.getInt(ResponseKey.STATUS.getKey());
				if (200 == codeStatus) {
					onSuccess(json);

				} else {
					// The server's msg text is shown, and confirming the dialog closes the
					// activity.
					showMessageWithCallback(json.getString(ResponseKey.MSG
							.getKey()), new BaseDialogActivity.ConfirmCallback() {

						@Override
						public final void onConfirm() {
							DepositBankListActivity.this.finish();
						}
					});

				}
			}
		} catch (Exception e) {
			showMessage("返回错误!");
		}
	}

	@Override
	public final void onSuccess(JSONObject json) {
		try {

			// A missing result, debitList or creditList throws before displayedCards changes, so
			// nothing is shown and emptyTips stays visible.
			JSONObject result = json.getJSONObject("result");
			JSONArray debitCardArray = result.getJSONArray("debitList");
			parseCardList(debitCardArray, debitCards);
			JSONArray creditCardArray = result.getJSONArray("creditList");
			parseCardList(creditCardArray, creditCards);
			// 单银行开关打开时按银行代码去重，否则分储蓄卡/信用卡分组展示
			boolean singleBank = SendMoneyHelper.isSingleBankSwitchOn(this);
			// Grouped mode example: 3 debit and 2 credit banks give [-1, d1, d2, d3, -2, c1, c2],
			// 7 rows; a type with no banks gets no header.
			if(!singleBank){
				if (debitCards.size() > 0) {
					DepositParams debit = new DepositParams();
					// Sentinel names "-1" and "-2" mark the debit and credit section headers;
					// getItemViewType relies on them.
					debit.setUserCode("-1");
					displayedCards.add(debit);
				}
				displayedCards.addAll(debitCards);
				if (creditCards.size() > 0) {
					DepositParams credit = new DepositParams();
					credit.setUserCode("-2");
					displayedCards.add(credit);
				}
				displayedCards.addAll(creditCards);
			} else {
				// Credit cards are scanned first, so a bank in both lists keeps its credit entry:
				// credit [A] and debit [A, B] give [A credit, B debit]. Only key presence matters;
				// the stored 1 is never read.
				Map<String,Integer> bankCodes = new HashMap<String,Integer>();
				for(DepositParams credit: creditCards){
					if(!bankCodes.containsKey(credit.getUserName())){
						bankCodes.put(credit.getUserName(), 1);
						displayedCards.add(credit);
					}
				}
				for(DepositParams debit: debitCards){
					if(!bankCodes.containsKey(debit.getUserName())){
						bankCodes.put(debit.getUserName(), 1);
						displayedCards.add(debit);
					}
				}
				bankCodes.clear();
			}
			
			// The height is fitted before the data changes, so it reflects the earlier item count.
			BankIconUtils.fitListViewHeight(bankListView);
			adapter.notifyDataSetChanged();
			emptyTips.setVisibility(View.GONE); 
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("返回错误!");
		} finally {
			dismissWaitDialog();
		}
	}

	private void parseCardList(JSONArray cardarray,
			List<DepositParams> cards) throws JSONException {
		 // The cached phone number is copied into every parsed item as its tip text.
		 String tip =  QpSdk.getInstance().getCache().getPhoneNumber();
		for (int index = 0; index < cardarray.length(); index++) {
			JSONObject bankobj = cardarray.getJSONObject(index);
			// A missing bankCode, bankName or cardType throws, ending the parse with earlier items
			// already in the list.
			String bankCode = bankobj.getString("bankCode");
			String bankName = bankobj.getString("bankName");
			String cardType = bankobj.getString("cardType");

			DepositParams item = new DepositParams();
			item.setTipText(tip);
			item.setCardVerified(false);
			// The bank code goes in userName and the display name in userCode; the adapter reads
			// them back that way for the icon and label.
			item.setUserName(bankCode);
			item.setUserCode(bankName);
			item.setCardType(cardType);
			
			// Items whose card type has no CardType match get no bank card description.
			if (null != CardType.fromCode(cardType)) {
				item.setBankCard(CardType.fromCode(cardType)
						.getDescription());
			}
			cards.add(item);
		}
	}
	
	/**
	 * The type is generic, but getItemViewType casts each item to DepositParams, so the list must
	 * hold DepositParams.
	 */
	public static final class BankCardAdapter<T> extends ArrayAdapter<T> {

		private Context context;
		private List<T> items;
		private int layoutRes;
		private boolean useWhiteBackground = true;
		

		public BankCardAdapter(Context context,
				int textViewResourceId, List<T> objects,boolean whiteBackground) {
			// The passed layout id and whiteBackground flag are ignored; the add-card layout and a
			// white background are always used.
			super(context, R.layout.qp_deposit_main_addcard_item, objects);

			this.items = objects;
			this.context = context;
			this.layoutRes = R.layout.qp_deposit_main_addcard_item;
			this.useWhiteBackground = true;

		}

		@Override
		public final int getCount() {
			// A null list counts as zero rows.
			return (items != null) ? items.size() : 0;
		}

		@Override
		public final T getItem(int position) {
			// Returns null for an out-of-range position instead of throwing.
			return items != null && items.size() > 0 && position >= 0
					&& position < items.size() ? items.get(position) : null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		
		@Override
		public final int getItemViewType(int position) {
				// A null item from getItem would throw here.
				DepositParams item = (DepositParams) getItem(position);
				// Sentinel header rows are view type 0 and banks are type 1, so ListView recycles
				// only same-kind views.
				if("-1".equals(item.getUserCode()) || "-2".equals(item.getUserCode())){
					return 0;
				} else {
					return 1;
				}
		}
		
		@Override
		public final int getViewTypeCount() {
				// In single-bank mode no section headers are added, so one view type suffices.
				boolean single = SendMoneyHelper.isSingleBankSwitchOn(getContext());
				if(single){
					return 1;
				} else {
					return 2;
				}
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			String logText = "Position:" + position +"---"+ String.valueOf(System.currentTimeMillis());
			DebugLog.trace();
			// The list is indexed directly, so the position must be in range; getItem's null
			// fallback is not used here.
			T item = items.get(position);
			
			int type = getItemViewType(position);
			
			// A recycled view already has the layout for this row's type, so only new views are
			// inflated.
			if (convertView != null) {
				DebugLog.trace();
			} else {
				DebugLog.trace();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(type == 0){
					convertView = inflater.inflate(R.layout.qp_depositbanklist_item_title,parent,false);
				} else {
					convertView = inflater.inflate(this.layoutRes, parent, false);
				}
				
			}

			// A header view has no item views, so its holder fields are null; they are not used
			// for header rows.
			holder = (ViewHolder) convertView.getTag();
			// The holder is built once per inflated view and kept in its tag, so later rebinds
			// skip the findViewById lookups.
			if (holder == null) {
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView
						.findViewById(R.id.deposit_main_item_image);
				holder.bankName = (TextView) convertView
						.findViewById(R.id.deposit_main_item_bankname);
				holder.arrow = (RelativeLayout) convertView
						.findViewById(R.id.deposit_main_item_arrow_ll);
				convertView.setTag(holder);
			}

			// Header text and bank binding apply only when the item is a UserInfo; DepositParams
			// items keep the recycled view's content.
			if (item != null && item instanceof UserInfo) {
				UserInfo card = (UserInfo) item;
				if ("-1".equals(card.getUserCode())) {
					TextView tv = (TextView) convertView
							.findViewById(R.id.qp_deposit_banklist_title_tv);
					tv.setText("储蓄卡");
					// Header rows return here and skip the background selection below.
					return convertView;

				} else if ("-2".equals(card.getUserCode())) {
					TextView tv = (TextView) convertView
							.findViewById(R.id.qp_deposit_banklist_title_tv);
					tv.setText("信用卡");
					return convertView;

				} else {
					// The icon is looked up by bank code, and the bank name is rendered as HTML.
					holder.logo.setImageBitmap(BankIconUtils.loadBankIcon(this.context, card.getUserName()));
					holder.bankName.setText(Html.fromHtml(card.getUserCode()));
					if (this.useWhiteBackground) {
						holder.arrow.setVisibility(View.GONE);
					}
					
				}
			}

			// set selector back ground
			if (useWhiteBackground) {
				// Backgrounds are chosen by row position: single, top, bottom or middle, so the
				// list draws as one rounded group.
				if (position == 0) {
					// Header rows count toward position: with a -1 header and 3 debit banks, the
					// header is at 0, rows 1 and 2 get mid, and row 3 gets down.
					if (position == getCount() - 1) {
						convertView.setBackgroundResource(R.drawable.qp_deposit_list_white_single);
					} else {
						convertView.setBackgroundResource(R.drawable.qp_deposit_list_white_top);
					}

				} else if (position == getCount() - 1) {
					convertView
							.setBackgroundResource(R.drawable.qp_deposit_list_white_down);
				} else {
					convertView
							.setBackgroundResource(R.drawable.qp_deposit_list_white_mid);
				}

			} else {
				if (position == 0) {
					if (position == getCount() - 1) {
						convertView
								.setBackgroundResource(R.drawable.qp_selector_list_bg_single);
					} else {
						convertView
								.setBackgroundResource(R.drawable.qp_selector_list_bg_top);
					}

				} else if (position == getCount() - 1) {
					convertView
							.setBackgroundResource(R.drawable.qp_selector_list_bg_down);
				} else {
					convertView
							.setBackgroundResource(R.drawable.qp_selector_list_bg_mid);
				}
			}
			return convertView;
		}
		
		
		static final class ViewHolder {
			public ImageView logo;
			public TextView bankName;
			public RelativeLayout arrow;

		}

	}

}
