/*
 * Lists the banks available for fast-charge binding in separate debit and credit lists, loaded by
 * a single asynchronous request with this activity as the callback. doResponse checks the status
 * and passes success to onSuccess, which parses both arrays into the lists the two
 * CardListAdapters wrap. When the intent extra is "CONVENIENCE", a different endpoint and title
 * are used and rows do not react to taps. In any other mode, tapping a row starts
 * DepositBalanceQuery for that card.
 */
package com.quararex.qp.modules.deposit;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.BaseDialogActivity.ConfirmCallback;
import com.quararex.qp.modules.commons.CardListAdapter;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @summary:提现	点卡业务-绑定银行卡（包括快充银行卡、信用卡绑定）<br/>
 */
public class DepositKsBind1Activity extends BaseActActivity {
	
	private LinearLayout emptyTips;
	private ListView debitListView;
	private ListView creditListView;
	
	/**
	 * Owned here and shared with the adapters; parseBankCards appends to them in place, so the
	 * adapters see the rows after notifyDataSetChanged.
	 */
	List<DepositParams> debitList;
	List<DepositParams> creditList;


	private CardListAdapter<DepositParams> debitAdapter;
	private CardListAdapter<DepositParams> creditAdapter;
	
	/**
	 * Only the value "CONVENIENCE" changes behaviour; null or any other value selects normal
	 * binding mode.
	 */
	private String bindType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_deposit_act_ks_bind1);
		creditList = new ArrayList<DepositParams>();
		debitList = new ArrayList<DepositParams>();
		
		creditListView = (ListView) findViewById(R.id.deposit_act_ks_cr_list);
		debitListView = (ListView) findViewById(R.id.deposit_act_ks_dr_list);
		emptyTips = (LinearLayout) findViewById(R.id.deposit_act_ks_empty_tips);
		
		//设置标题
		initTitle(this, "添加快充银行卡");
		//请求支持银行列表URL
		String url = ApiEndpoints.depositGetSupportBankListPath;
		//获取调用页面传进的参数
		bindType = getIntent().getStringExtra("QP_INTENT_COMMON_PARAMS");
		//CONVENIENCE 模式下查询可支持的银行
		if("CONVENIENCE".equals(bindType)){
			initTitle(this, "可支持的银行");
			url = ApiEndpoints.queryConvenienceBankPath; 
		}
		
		// Passed to both adapters; it is true only in CONVENIENCE mode, where rows are
		// display-only.
		boolean flag = false;
		//如果是查询支持银行就不要处理item事件
		if(!"CONVENIENCE".equals(bindType)){
			creditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row position indexes creditList directly, which matches because the
					// adapter is built over this same list.
					new DepositBalanceQuery(DepositKsBind1Activity.this, creditList.get(position)).requestBalance();
				}
			});
			debitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					new DepositBalanceQuery(DepositKsBind1Activity.this, debitList.get(position)).requestBalance();
				}
			});
		}else{
			flag = true;
		}
		
		// This activity is the callback, so the result comes back through doResponse; the adapters
		// are created right after this call and are used by onSuccess.
		new QpHttpClient(this).requestAsync(url, null, null, this);
		debitAdapter = new CardListAdapter<DepositParams>(this, R.layout.qp_deposit_main_addcard_item, debitList, flag);
		creditAdapter = new CardListAdapter<DepositParams>(this, R.layout.qp_deposit_main_addcard_item, creditList, flag);
		debitListView.setAdapter(debitAdapter);
		creditListView.setAdapter(creditAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void doResponse(JSONObject response) {
		dismissWaitDialog();
		try {
			if(response == null){
				showMessage("返回错误!");
				return;
			}
			// getInt throws when the status key is missing, and the catch shows the generic error.
			int status = response.getInt(ResponseKey.STATUS.getKey());
			if(200 != status){
				// For any non-200 status the server message is shown, and confirming it closes
				// this screen.
				showMessageWithCallback(response.getString(ResponseKey.MSG.getKey()), new ConfirmCallback() {
					@Override
					public void onConfirm() {
						DepositKsBind1Activity.this.finish();
					}
				});
				return;
			}
			
			onSuccess(response);
			
		} catch (Exception e) {
			showMessage("返回错误!");
		}
	}
	
	@Override
	public final void onSuccess(JSONObject objs) {
		
		try{
			JSONObject result = objs.getJSONObject("result");
			// getJSONArray throws when "debitList" or "creditList" is absent; debit rows are
			// parsed and shown first, so a missing credit array stops processing after the debit
			// list is already on screen.
			JSONArray debitArray = result.getJSONArray("debitList");
			parseBankCards(debitArray, debitList);
			BankIconUtils.fitListViewHeight(debitListView);
			debitAdapter.notifyDataSetChanged();
			
			JSONArray creditArray = result.getJSONArray("creditList");
			parseBankCards(creditArray, creditList);
			BankIconUtils.fitListViewHeight(creditListView);
			creditAdapter.notifyDataSetChanged();
			
			// The empty tip is hidden only after both lists parsed, and only if at least one of
			// them has rows.
			if (!debitList.isEmpty() || !creditList.isEmpty()) {
				emptyTips.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including when parsing throws, so the wait dialog is dismissed
			// again after doResponse already did so.
			dismissWaitDialog();	
		}
	}
	
	private void parseBankCards(JSONArray array, List<DepositParams> list) throws JSONException {
		// The phone number is read once per call and stored as the tip text of every card in this
		// array.
		String mobile = QpSdk.getInstance().getCache().getPhoneNumber();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject bankInfo = array.getJSONObject(i);
			String bankCode		= bankInfo.getString("bankCode");
			String bankName		= bankInfo.getString("bankName"); 	//银行名称
			String cardType		= bankInfo.getString("cardType"); 	//卡类型
			DepositParams param = new DepositParams();
			param.setTipText(mobile);
			// Every listed card starts unverified.
			param.setCardVerified(false);
			// The server's bankCode is stored through setUserName and bankName through
			// setUserCode; DepositKsBind2Activity later reads getUserName() as the bankCode
			// request parameter and the bank icon key.
			param.setUserName(bankCode);
			param.setUserCode(bankName);
			param.setCardType(cardType);
			// The card type name comes from CardType.fromCode; an unknown code leaves it unset.
			CardType c = CardType.fromCode(cardType);
			if (null != c) {
				String cardTypeName = c.getDescription();
				param.setBankCard(cardTypeName);
			}
			list.add(param);
		}
	}
}
