/*
 * Shows the bank cards already bound for withdrawal, received as a list in the intent, and lets
 * the user pick, unbind or add one. Picking a card returns to WithdrawActivity with that card.
 * Unbinding sends the card's bankAccountId, and on status 200 either opens the wallet tab when the
 * list is empty or sets needRefetch and targetActivity. returnToTarget then uses those two fields
 * to decide where back navigation goes.
 */
package com.quararex.qp.modules.withdraw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.BindCardAdapter;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class WithdrawBindListActivity extends BaseActActivity {

	ArrayList<WithdrawInfo> bindList;
	BindCardAdapter<WithdrawInfo> bindAdapter;
	private ListView bindListView;
	TextView emptyTipView;

	private Button backButton;

	private Button addNewButton;

	/**
	 * Set true after a successful unbind while cards remain; returnToTarget passes it to
	 * WithdrawActivity as needRefetchBindedBankList.
	 */
	boolean needRefetch = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_withdraw_bind_list);
		initTitle(this, "选择银行卡");
		backButton = (Button) findViewById(R.id.ib_back);

		bindListView = (ListView) findViewById(R.id.withdraw_bind_list);
		emptyTipView = (TextView) findViewById(R.id.withdraw_bind_list_empty);
		addNewButton = (Button) findViewById(R.id.withdraw_add_new);

		// On this screen the extra holds the whole bound-card list, not a single WithdrawInfo as
		// on the add-card screen.
		bindList = (ArrayList<WithdrawInfo>) getIntent().getSerializableExtra(
				"QP_INTENT_COMMON_PARAMS");
		bindAdapter = new BindCardAdapter<WithdrawInfo>(this, bindList,
				new BindCardAdapter.OnItemActionListener() {

					@Override
					public void onItemDeleted(Object cardObj) {
						WithdrawInfo item = (WithdrawInfo) cardObj;
						// to delete bind
						String url = ApiEndpoints.withdrawUnBindPath;
						Bundle params = new Bundle();
						// getBankName holds the bankAccountId saved when the card was bound.
						params.putString("bankAccountId",
								item.getBankName());
						new QpHttpClient(WithdrawBindListActivity.this)
								.requestAsync(url, null, params,
										new QpRequest.JsonResponseCallback() {
											@Override
											public void doResponse(
													JSONObject response) {

												// The unbind reply has its own callback, so this
												// activity's onSuccess is not involved.
												dismissWaitDialog();

												try {
													if (response == null) {
														showMessage("返回错误!");
														return;
													}
													// Only status 200 counts as success; any other
													// status shows the server's message.
													if (200 == response
															.getInt(ResponseKey.STATUS
																	.getKey())) {
														showMessage("删除成功");

														// With no cards left, the empty tip is shown and the
														// wallet tab opened. Otherwise back navigation is
														// redirected to WithdrawActivity with the refetch
														// flag set.
														if (bindList.size() == 0) {
															emptyTipView.setVisibility(View.VISIBLE);
															YouNiLauncher.openWalletTab(WithdrawBindListActivity.this);
														} else {
															needRefetch = true;
															targetActivity = WithdrawActivity.class;
														}
													} else {
														showMessage(response
																.getString(ResponseKey.MSG
																		.getKey()));
													}
												} catch (Exception e) {
													e.getMessage();
													DebugLog.log();
												}
											}
										});
						bindAdapter.notifyDataSetChanged();
					}

					@Override
					public void onItemClicked(Object cardObj) {
						WithdrawInfo item = (WithdrawInfo) cardObj;
						Intent intent = new Intent();
						intent.putExtra("SELECTED_WITHDRAWVO",
								item);
						intent.setClass(WithdrawBindListActivity.this,
								WithdrawActivity.class);
						// If a WithdrawActivity is already in the task, CLEAR_TOP brings it back
						// and removes the screens above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						WithdrawBindListActivity.this.startActivity(intent);
					}
				});
		bindListView.setAdapter(bindAdapter);
		addNewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// NO_HISTORY keeps the bank picker out of the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setClass(WithdrawBindListActivity.this,
						WithdrawBankListActivity.class);
				WithdrawBindListActivity.this.startActivity(intent);
			}
		});

		// add sub hidden
		if (bindList.size() >= 6) {
			// At six or more bound cards the add button is hidden, so a seventh card cannot be
			// started from this screen.
			addNewButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected final void onSuccess(JSONObject response) {

	}

	@Override
	public final void returnToTarget() {
		// Without a target, back simply finishes this screen. After an unbind, the target is
		// WithdrawActivity, which is started with CLEAR_TOP and the needRefetch value.
		if (null == targetActivity) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(WithdrawBindListActivity.this, targetActivity);
			intent.putExtra("needRefetchBindedBankList", needRefetch);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

}
