/*
 * Requests the banks supported for withdrawal at creation and lists them; tapping one opens
 * WithdrawAddNewActivity with a WithdrawInfo built for that bank. onSuccess turns each server
 * entry into a WithdrawInfo appended to the list the adapter shows, then fits the list's height
 * and scrolls back to the top. Identity info is synced on every resume.
 */
package com.quararex.qp.modules.withdraw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.CardListAdapter;
import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.qp.modules.deposit.CardType;
import com.quararex.qp.modules.wallet.IdentityInfoSync;
import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawBankListActivity extends BaseActActivity {

	List<WithdrawInfo> banks;
	private CardListAdapter<WithdrawInfo> bankAdapter;
	private ListView bankListView;
	private LinearLayout loadingTips;

	// 返回按钮
	private Button backButton;

	private ScrollView scrollView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_withdraw_bank_list);
		initTitle(this, "选择银行卡");
		backButton = (Button) findViewById(R.id.ib_back);
		banks = new ArrayList<WithdrawInfo>();

		String url = ApiEndpoints.withdrawGetSupportBankListPath;
		// The reply to this request arrives in onSuccess, which appends one WithdrawInfo per bank
		// to banks.
		new QpHttpClient(this).requestAsync(url, null, null, this);
		bankListView = (ListView) findViewById(R.id.withdraw_banklist_list);
		loadingTips = (LinearLayout) findViewById(R.id.withdraw_banklist_loading_tips);
		bankAdapter = new CardListAdapter<WithdrawInfo>(this,
				R.layout.qp_deposit_main_addcard_item, banks, false);
		bankListView.setAdapter(bankAdapter);
		bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				openAddNewActivity(banks.get(arg2));
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so returning from the add-card flow syncs
		// identity info again.
		new IdentityInfoSync(this).syncIdentityInfo();
	}

	protected final void openAddNewActivity(WithdrawInfo commonParams) {
		Intent i = new Intent();
		i.putExtra("QP_INTENT_COMMON_PARAMS", commonParams);
		i.setClass(this, WithdrawAddNewActivity.class);
		startActivity(i);
	}

	@Override
	protected final void onSuccess(JSONObject response) {
		try {
			JSONObject result = response.getJSONObject("result");
			JSONArray bankList = result.getJSONArray("bankList");

			final String mobile = QpSdk.getInstance().getCache()
					.getPhoneNumber();
			for (int i = 0; i < bankList.length(); i++) {
				JSONObject bank = bankList.getJSONObject(i);
				WithdrawInfo wv = new WithdrawInfo();
				// supportDirect becomes the fast flag, which hides the location pickers on the
				// add-card screen. bankName is stored through setUserCode and bankCode through
				// setUserName, which is how that screen reads them back.
				wv.setFastWithdraw(bank.getBoolean("supportDirect"));
				wv.setUserCode(bank.getString("bankName"));
				wv.setUserName(bank.getString("bankCode"));
				wv.setCardType(CardType.DEBIT_CARD.getCode());
				wv.setBankCard("储蓄卡");
				wv.setVerified(false);
				wv.setPhone(mobile);
				banks.add(wv);
			}
			// The list sits inside a ScrollView, so its height is set to fit all rows. The scroll
			// to the top is posted so that it runs after layout.
			BankIconUtils.fitListViewHeight(bankListView);
			bankAdapter.notifyDataSetChanged();
			loadingTips.setVisibility(View.GONE);

			scrollView = (ScrollView) findViewById(R.id.qp_withdraw_banklist);
			findViewById(R.id.comHead);
			bankListView.post(new Runnable() {

				@Override
				public void run() {
					scrollView.scrollTo(0, 0);
				}
			});

		} catch (Exception e) {
			// Entries parsed before the failure stay in the list. The same height fit and refresh
			// still run, and the loading tip is hidden either way.
			e.printStackTrace();
			BankIconUtils.fitListViewHeight(bankListView);
			bankAdapter.notifyDataSetChanged();
			loadingTips.setVisibility(View.GONE);
			Toast.makeText(this, "获取银行列表失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

}
