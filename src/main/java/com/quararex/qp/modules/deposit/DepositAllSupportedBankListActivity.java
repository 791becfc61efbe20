/*
 * Loads the banks that can be used for deposits, splits them into debit and credit groups, and
 * shows each group collapsed to a preview of at most eight banks plus a toggle row. onCreate sends
 * the request with the activity as callback, and doResponse checks the status and hands a 200
 * reply to onSuccess. onSuccess parses both groups with parseCardList, builds the preview and full
 * lists and wires up BankListAdapter with the two shown lists. Tapping a toggle row refills a
 * shown list in place between its preview and full forms. Tapping a bank either fetches a balance
 * limit before opening DepositKsCiAmountActivity, or goes straight to DepositCardNoInputActivity.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.notice.NoticeItem;
import com.quararex.qp.modules.commons.BankListAdapter;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有透传银行列表
 * 
 */
public class DepositAllSupportedBankListActivity extends DepositBaseAct {


	/**
	 * 展示的银行卡列表
	 */
	private List<DepositParams> shownCreditCards;
	/**
	 * Debit rows currently on screen; this list is handed to the adapter once and then only
	 * cleared and refilled, never replaced.
	 */
	private List<DepositParams> shownDebitCards;

	/**
	 * Up to the first eight debit banks plus a trailing "点击查看更多" toggle row, filled once in
	 * onSuccess.
	 */
	private List<DepositParams> debitPreviewCards;

	private List<DepositParams> creditPreviewCards;

	/**
	 * Every parsed debit bank, followed by a "点击返回" toggle row appended after parsing.
	 */
	private List<DepositParams> allDebitCards;

	private List<DepositParams> allCreditCards;

	private BankListAdapter adapter;
	private ListView bankListView;
	private LinearLayout emptyTips;
	
	/**
	 * Each flag flips on every tap of its group's toggle row and starts false to match the preview
	 * shown first.
	 */
	private boolean creditExpanded = false;
	private boolean debitExpanded = false;// 不放sp中，仅仅用作展示状态量

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_deposit_act_banklist_pcmobile2);
		
		shownCreditCards = new ArrayList<DepositParams>();
		shownDebitCards = new ArrayList<DepositParams>();
		creditPreviewCards = new ArrayList<DepositParams>();
		debitPreviewCards = new ArrayList<DepositParams>();
		allCreditCards = new ArrayList<DepositParams>();
		allDebitCards = new ArrayList<DepositParams>();
		
		bankListView = (ListView) findViewById(R.id.qp_support_bank_list);
		emptyTips = (LinearLayout) findViewById(R.id.deposit_act_ks_empty_tips);
		initTitle(this, "选择充值方式");
		
		String getSupportBankListUrl = ApiEndpoints.getAllBankListPath;
		QpHttpClient client = new QpHttpClient(this);
		Bundle params = new Bundle();
        // The version code goes as a string, and the client type is sent under the
        // "clientBankListVersion" key; the reply arrives in doResponse.
        params.putString("versionCode", (new StringBuilder(String.valueOf(DeviceInfo.getVersionCode()))).toString());
        params.putString("os", DeviceInfo.getPlatform());
        params.putString("clientBankListVersion", DeviceInfo.getClientType());
		client.requestAsync(getSupportBankListUrl, null, params, this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A code that is neither the credit nor the debit code changes nothing; adapter is set in
	 * onSuccess before any toggle row can be tapped.
	 */
	private void showAllCards(String cardType) {
		if (CardType.CREDIT_CARD.getCode().equals(cardType)) {
			shownCreditCards.clear();
			shownCreditCards.addAll(allCreditCards);
			adapter.notifyDataSetChanged();
		} else if (CardType.DEBIT_CARD.getCode().equals(cardType)) {
			shownDebitCards.clear();
			shownDebitCards.addAll(allDebitCards);
			adapter.notifyDataSetChanged();
		}
	}

	private void showPreviewCards(String cardType) {
		if (CardType.CREDIT_CARD.getCode().equals(cardType)) {
			shownCreditCards.clear();
			shownCreditCards.addAll(creditPreviewCards);
			adapter.notifyDataSetChanged();
		} else if (CardType.DEBIT_CARD.getCode().equals(cardType)) {
			shownDebitCards.clear();
			shownDebitCards.addAll(debitPreviewCards);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null reply or any exception shows a generic error but keeps the screen open; a non-200
	 * status shows the server's message and finishes the activity once it is confirmed.
	 */
	@Override
	public void doResponse(JSONObject json) {
		dismissWaitDialog();
		try {
			if (json == null) {
				showMessage("返回错误!");
				return;
			} else {
				int codeStatus = json.getInt(ResponseKey.STATUS.getKey());
				if (200 == codeStatus) {
					onSuccess(json);

				} else {
					showMessageWithCallback(json.getString(ResponseKey.MSG
							.getKey()), new BaseDialogActivity.ConfirmCallback() {

						@Override
						public final void onConfirm() {
							DepositAllSupportedBankListActivity.this.finish();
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

			JSONObject result = json.getJSONObject("result");
			JSONArray debitCardArray = result.getJSONArray("debitList");
			parseCardList(debitCardArray, allDebitCards);
			JSONArray creditCardArray = result.getJSONArray("creditList");
			parseCardList(creditCardArray, allCreditCards);
			// try add preview debit cards;
			if (allDebitCards.size() > 0) {
				// Example: with 12 debit banks, indices 0 to 7 go into both the shown and preview
				// lists, and each then gets a "点击查看更多" row (9 rows). allDebitCards ends with 13
				// rows after its "点击返回" row.
				for (int i = 0; i < allDebitCards.size() && i < 8; i++) {
					shownDebitCards.add(allDebitCards.get(i));
					debitPreviewCards.add(allDebitCards.get(i));
				}
				addFooterItem(shownDebitCards, "点击查看更多", CardType.DEBIT_CARD);
				addFooterItem(debitPreviewCards, "点击查看更多", CardType.DEBIT_CARD);
			}

			// The return row is appended even when there are no debit banks, while the shown and
			// preview lists then stay empty with no toggle row.
			addFooterItem(allDebitCards, "点击返回", CardType.DEBIT_CARD);

			// try add preview credit card;
			if (allCreditCards.size() > 0) {
				for (int i = 0; i < allCreditCards.size() && i < 8; i++) {
					shownCreditCards.add(allCreditCards.get(i));
					creditPreviewCards.add(allCreditCards.get(i));
				}
				addFooterItem(shownCreditCards, "点击查看更多", CardType.CREDIT_CARD);
				addFooterItem(creditPreviewCards, "点击查看更多", CardType.CREDIT_CARD);
			}

			addFooterItem(allCreditCards, "点击返回", CardType.CREDIT_CARD);

			// parseCardList stores bankCode in userName, while addFooterItem sets no userName; the
			// listener tells toggle rows from banks by a blank userName.
			adapter = new BankListAdapter(this, shownDebitCards, shownCreditCards, new BankListAdapter.OnItemSelectListener() {

				@Override
				public final void onItemSelected(final DepositParams params) {
					boolean paymentTypePC = false;
					if (StringHelper.isBlank(params.getUserName())) {
						// this is a LIST item.
						String cardType = params.getCardType();
						if (CardType.CREDIT_CARD.getCode().equals(cardType)) {
							if (creditExpanded) {
								showPreviewCards(params.getCardType());
							} else {
								showAllCards(params.getCardType());
							}
							// The flag flips after the list is swapped, so the first tap shows the
							// full list and the next one goes back to the preview.
							creditExpanded = !creditExpanded;
						} else if (CardType.DEBIT_CARD.getCode().equals(cardType)) {
							if (debitExpanded) {
								showPreviewCards(params.getCardType());
							} else {
								showAllCards(params.getCardType());
							}
							debitExpanded = !debitExpanded;
						}

					} else {
						
						// this is a simple bank item.
						if(TextUtils.isEmpty(params.getPaymentType())
								&& "CMB".equalsIgnoreCase(params.getUserName())
								&& CardType.DEBIT_CARD.getCode().equalsIgnoreCase(params.getCardType())){
							paymentTypePC = true;
						}
						// A bank takes the balance-limit lookup when its payment type is PT001, or
						// when it is such a CMB debit card that also supports mobile. Any other
						// bank goes to card-number entry if it supports mobile, otherwise to a
						// PC-only message.
						if ((paymentTypePC && params.getSupportsAmount()) || "PT001".equalsIgnoreCase(params.getPaymentType())){
							
							
							showLoading();
							
							Bundle reqProps = new Bundle();
					    	reqProps.putString("user_agent",QpSdk.getInstance().getCache().getUserAgent());
					    	// user_seq is six random digits followed by
					    	// DeviceInfo.getTimeDistance().
					    	reqProps.putString("user_seq", 
									(new StringBuilder(String.valueOf(RandomUtils.randomNumber(6)))).append(
											DeviceInfo.getTimeDistance()).toString());
							
							//获取余额信息
							String url = ApiEndpoints.ebankLimitPath;
							Bundle reqParams = new Bundle();
							

							reqParams.putString("cardType", params.getCardType());
							// The bank code travels in the item's userName field.
							reqParams.putString("bankCode", params.getUserName());
							reqParams.putString("paymentType" , params.getPaymentType());
							
							QpHttpClient client = new QpHttpClient(DepositAllSupportedBankListActivity.this);
							client.requestAsync(url,reqProps, reqParams, new QpRequest.JsonResponseCallback() {
								
								@Override
								public final void doResponse(JSONObject response) {
									dismissWaitDialog();
									try {
										if (response == null) {
											showJsonErrorDialog(R.string.common_json_error);
									    } else {
									    	int status = ResultCodes.codeForbidden;
									    	try {
												// getInt throws when status is missing or not a
												// number, which lands in the JSONException branch
												// and shows the err_1006 toast.
												status = response.getInt("status");
										    	if(status == ResultCodes.codeHttpOk){
											    	JSONObject result = response.getJSONObject("result");
											    	params.setBalance(result.optDouble("balance"));
											    	params.setBalanceRemain(result.optDouble("maxAccountBalance"));
											    	// The limit is maxAccountBalance minus balance, for
											    	// example 5000 − 1200 = 3800. optDouble gives NaN
											    	// for a missing key, so either value missing makes
											    	// the limit NaN.
											    	params.setBalanceLimit(result.optDouble("maxAccountBalance") - result.optDouble("balance"));
											    	params.setTips(NoticeItem.parseList(result.optJSONObject("QP_TIPS")));
											    	//OK, goto next step....
											    	Intent intent = new Intent();
											        intent.setClass(DepositAllSupportedBankListActivity.this,
											                        DepositKsCiAmountActivity.class);
											        // The tapped item itself, now carrying the balance
											        // data, is passed on to the amount screen.
											        intent.putExtra("QP_INTENT_COMMON_PARAMS", params);
											        startActivity(intent);
										    	} else if(status == 2){
										    		showMessage("网络异常,请检查手机网络是否正常");
										    	} else {
										    		showMessage("返回错误!");
										    	}
									    	} catch (JSONException e) {
									    		Toast.makeText(DepositAllSupportedBankListActivity.this, R.string.err_1006, Toast.LENGTH_SHORT).show();
											}
									    }
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							if(params.getSupportsAmount()){
								Intent intent = new Intent();
						        intent.setClass(DepositAllSupportedBankListActivity.this,
						                        DepositCardNoInputActivity.class);
						        intent.putExtra("QP_INTENT_COMMON_PARAMS", params);
						        startActivity(intent);
							} else {
								showMessage("您选择的银行，仅限在电脑上操作，请访问wallet.example官网用该卡充值；或更换其他手机上已支持的银行卡");
							}
							
						}
							
						
					}

				}
			});
			// The header is added only once so that repeated successful replies don't stack
			// headers, and it is passed as not selectable.
			if(this.bankListView.getHeaderViewsCount() == 0){ //避免重复添加
				LayoutInflater inflater = LayoutInflater.from(this);
				View header = inflater.inflate(R.layout.qp_widthdraw_banklist_header, null);
				bankListView.addHeaderView(header, "header", false);
			}
			bankListView.setAdapter(adapter);
			// The empty tips are hidden only once the adapter is set, so they stay visible when
			// parsing fails.
			emptyTips.setVisibility(View.GONE); 
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("返回错误!");
		} finally {
			dismissWaitDialog();
		}
	}

	/**
	 * Builds a toggle row that holds only its label in userCode and the card type code, with no
	 * userName, unlike parsed banks.
	 */
	private static void addFooterItem(List<DepositParams> list, String text,
			CardType cardType) {
		DepositParams params = new DepositParams();
		params.setUserCode(text);
		params.setCardType(cardType.getCode());
		list.add(params);

	}

	/**
	 * An entry with a paymentType key is kept only if the type is PT001 or PT021 (any case). An
	 * entry without the key is kept with an empty paymentType. A missing bankCode, bankName or
	 * cardType throws JSONException, which aborts the whole parse into onSuccess's catch and
	 * leaves the lists partly filled.
	 */
	private void parseCardList(JSONArray cardarray,
			List<DepositParams> cards) throws JSONException {
		 // Every item gets the cached phone number as its tip text.
		 String tip =  QpSdk.getInstance().getCache().getPhoneNumber();
		for (int index = 0; index < cardarray.length(); index++) {
			JSONObject bankobj = cardarray.getJSONObject(index);
			// 有paymentType时只保留PT001和PT021
			String paymentType = "";
			boolean paymentTypePT002 = false;
			if(bankobj.has("paymentType")){
				paymentType = bankobj.optString("paymentType");
				if("PT001".equalsIgnoreCase(paymentType) || "PT021".equalsIgnoreCase(paymentType)){
					paymentTypePT002 = true;
				} 
		    	if(!paymentTypePT002){
					continue;
				}
			}
			
			String bankCode = bankobj.getString("bankCode");
			String bankName = bankobj.getString("bankName");
			String cardType = bankobj.getString("cardType");

			DepositParams item = new DepositParams();
			item.setTipText(tip);
			item.setCardVerified(false);
			item.setUserName(bankCode);
			item.setUserCode(bankName);
			item.setCardType(cardType);
			item.setPaymentType(paymentType);
			// supportMobile maps to supportsAmount and supportPc to canPayNow; absent keys leave
			// the item's defaults.
			if(bankobj.has("supportMobile")){
				item.setSupportsAmount(bankobj.getBoolean("supportMobile"));
			}
			if(bankobj.has("supportPc")){
				item.setCanPayNow(bankobj.getBoolean("supportPc"));
			}
			
			// The card description is set only when CardType recognises the code.
			if (null != CardType.fromCode(cardType)) {
				item.setBankCard(CardType.fromCode(cardType)
						.getDescription());
			}
			cards.add(item);
		}
	}

}
