/*
 * Shows the fast-charge deposit screen that lists the user's bound bank cards and lets them be
 * used, unbound, or replaced by a trip to the supported-bank list. The cards come from the SDK
 * cache under "QP_INTENT_COMMON_PARAMS" when present; otherwise a bind-list request starts, and
 * its response goes to the inherited handleResponse. onSuccess fills the shared cardList from
 * result.cardList. BindCardAdapter wraps that same cardList, so every change is made in place and
 * then announced with notifyDataSetChanged. Tapping a card starts DepositPrecheck, and deleting
 * one posts an unbind request carrying its agreementNo.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.modules.commons.BindCardAdapter;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @summary: 提现操作	快充业务第一步-绑定银行卡入口&管理<br/>
 *           该类为 提现-快充  模式入口界面Fragment
 */
public class DepositFragmentKs extends DepositFragmentBase {

	/**
	 * Shared by the adapter and onSuccess; the adapter is built over this exact instance, so
	 * replacing the reference instead of filling it would leave the list view on the old data.
	 */
	ArrayList<DepositParams> cardList;
	
	public static DepositFragmentKs newInstance() {
		DepositFragmentKs f = new DepositFragmentKs();
		return f;
	}
	
	/**
	 * Set by casting the host in onCreateView, so the fragment must be hosted by a DepositActivity
	 * or the cast throws ClassCastException.
	 */
	DepositActivity activity;
	
	private ListView listView;
	private View supportBankLink;
	
	BindCardAdapter<DepositParams> cardAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (DepositActivity)getActivity();
		
		View content = inflater.inflate(R.layout.qp_deposit_main_pos1, null);
		
		listView = (ListView) content.findViewById(R.id.deposit_main_bindbank);
		supportBankLink = content.findViewById(R.id.deposit_support_bank_link);
		
		QpSdk sdk = QpSdk.getInstance();
		// A non-null entry means the caller handed over a ready card list; null means the cards
		// have to be fetched.
		cardList = (ArrayList<DepositParams>) sdk.getCache().get("QP_INTENT_COMMON_PARAMS");
		if (cardList == null) {
			// An empty list is created before the request so the adapter below always gets a
			// non-null list; the asynchronous response fills it later.
			cardList = new ArrayList<DepositParams>();
			String url = ApiEndpoints.depositGetBindBankListPath;
			QpHttpClient client = new QpHttpClient(activity);
			client.requestAsync(url, null, null, new JsonResponseCallback() {
				@Override
				public void doResponse(JSONObject response) {
					DepositFragmentKs.this.handleResponse(response, activity);
				}
			});
			
		}
		// The listener receives each row's object as Object and casts it back to DepositParams, so
		// the list must hold only DepositParams.
		cardAdapter = new BindCardAdapter<DepositParams>(activity, cardList, new BindCardAdapter.OnItemActionListener() {
			@Override
			public void onItemDeleted(Object params) {
				final DepositParams card = (DepositParams) params;
				String url = ApiEndpoints.depositUnBindPath;
				Bundle bundle = new Bundle();
				// Only the card's agreement number identifies which binding to remove.
				bundle.putString("agreementNo", card
						.getAgreementNo());
				QpHttpClient client = new QpHttpClient(activity);
				client.requestAsync(url, null, bundle, new JsonResponseCallback() {
					@Override
					public void doResponse(JSONObject response) {
						activity.dismissWaitDialog();
						try {
							if (response == null) {
								activity.showMessage("返回错误!");
								return;
							}
							int status = response.getInt(ResponseKey.STATUS.getKey());
							if(200 != status){
								activity.showMessage(response.getString(ResponseKey.MSG.getKey()));
								return;
							}
							// After a successful unbind, the user is sent to the supported-bank
							// list when cardList has no entries at that point.
							if(cardList.size() == 0) {
								gotoAllSupportedBanks();
							}
						} catch (Exception e) {
						}
					}
				});
				// This runs right after the request is started, before its response arrives.
				cardAdapter.notifyDataSetChanged();
			}
			@Override
			public void onItemClicked(Object params) {
				DepositParams card = (DepositParams) params;
				// Selecting a bound card runs a precheck on that card before the deposit
				// continues.
				new DepositPrecheck(activity, card).requestPrecheck();
			}
		});
		listView.setAdapter(cardAdapter);
		
		supportBankLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAllSupportedBanks();
			}
		});
		
		// On the fetch path the list is still empty here because the response has not yet arrived,
		// so this branch runs only for cached cards.
		if(cardList.size() > 0){
			//如果缓存有列表，将其从缓存中移除，然后更新界面
			sdk.getCache().remove("QP_INTENT_COMMON_PARAMS");
			cardAdapter.notifyDataSetChanged();
		}
		
		return content;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * @summary 跳转至支持银行列表Activity
	 */
	final void gotoAllSupportedBanks(){
		Intent intent = new Intent(activity, DepositAllSupportedBankListActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the bank list activity in the
		// task and clears the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		getActivity().finish();
	}
	
	@Override
	protected final void onSuccess(JSONObject objs) {
		objs.toString();
		DebugLog.log();
		
		try{
			// getJSONObject throws when "result" is missing, and the catch below absorbs it;
			// optJSONArray returns null for a missing "cardList", which takes the else branch.
			JSONObject result = objs.getJSONObject("result");
			JSONArray array = result.optJSONArray("cardList");
			if(array != null && array.length() != 0){
				// The parsed cards are appended into cardList with the session phone number, then
				// the list view height is fitted to the new rows before the refresh.
				DepositLauncher.parseCardList(array, DepositActivity.getSession().getCache().getPhoneNumber(), cardList);
				BankIconUtils.fitListViewHeight(listView);
				cardAdapter.notifyDataSetChanged();	
			} else {
				// A missing or empty card array means no card is bound yet, so the user is sent to
				// pick a supported bank.
				gotoAllSupportedBanks();
				activity.finish();
			}
		} catch (Exception e) {
			e.getMessage();
			DebugLog.log();
		}
	}
}
