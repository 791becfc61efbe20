/*
 * Screen where the user enters a deposit amount for a quick-charge card, seeded from the
 * DepositParams in the intent. onCreate fills the phone, card label, limit text and tips, and the
 * submit button runs submitDeposit. For payment type PT001, submitDeposit validates with
 * validateAmount and opens DepositCMBActivity; otherwise it requires a verified identity, checks
 * the amount inline and hands off to BalancePayHandler. When a child started with request code 100
 * returns 101, refreshBalance reloads the account figures, recomputes the limit and relaunches
 * this screen with the updated params, which these steps share and change in place.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.notice.NoticeItem;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.PhoneValidator;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.util.check.LengthChecks;
import com.quararex.youni.R;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositKsCiAmountActivity extends DepositBaseAct {
	private DepositParams depositParams;
	private LinearLayout   containerLayout;
	private Button         submitButton;
	private TextView       limitText;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Result code 0 is set first, so a caller receives it unless something later replaces it.
		setResult(0);
		setContentView(R.layout.qp_deposit_ks_amount2);
		initTitle(this,"填写充值订单");
		
		Intent intent   = getIntent();
		depositParams   = (DepositParams) intent.getSerializableExtra("QP_INTENT_COMMON_PARAMS");
		
		// The inherited views used below (userMobileValue, bankInfoValue, depositAmountInput) are
		// only accessed after this call.
		super.bindViews();
		
		containerLayout = (LinearLayout) findViewById(R.id.layout_container);
		submitButton    = (Button) findViewById(R.id.deposit_submit);
		limitText       = (TextView) findViewById(R.id.deposit_ks_qplimit);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View v) {
		        submitDeposit();
		    }
		});
		
		// set user mobile value
		userMobileValue.setText(QpSdk.getInstance().getCache().getPhoneNumber());
		
		// tips to show below the form
		NoticeItem[] tips = depositParams.getTips();
		
		// set balance limit
		String limitTemplate = limitText.getText().toString();
		// The layout's own text serves as the MessageFormat pattern: placeholder {0} gets
		// balanceRemain and {1} the money-formatted balanceLimit.
		String tipStr = MessageFormat.format(limitTemplate, 
				depositParams.getBalanceRemain(),
				TextFormat.formatMoney(depositParams.getBalanceLimit() + ""));
		limitText.setText(tipStr);
		
		// set card type and card number
		String cte = "";
		if (StringHelper.isNotBlank(depositParams.getMobile())) {
			cte = LengthChecks.trimToLastFour(depositParams.getMobile(), 4);
		}
		// The card label is userCode followed by bankCard and the trimmed mobile in parentheses,
		// and cte stays empty when the mobile is blank. For a CMB debit card the parenthesised
		// part becomes the mobile-banking text instead.
		String tempStr = depositParams.getUserCode() + "(" + depositParams.getBankCard() + cte + ")" ;
		if("CMB".equalsIgnoreCase(depositParams.getUserName()) && CardType.DEBIT_CARD.getCode().equalsIgnoreCase(depositParams.getCardType())){
		    tempStr = depositParams.getUserCode() + "(手机银行)" ;
		} 
		// Html.fromHtml renders any markup in the label rather than showing it literally.
		bankInfoValue.setText(Html.fromHtml(tempStr));
		// The amount is prefilled only when one was carried in and is positive.
		if (depositParams.getDepositAmount() != null && depositParams.getDepositAmount() > 0) {
			depositAmountInput.setText(TextFormat.formatMoney(depositParams.getDepositAmount() + ""));
		}
		
		if (tips != null && tips.length != 0) { //没有tip不显示
		    addTipRows(tips);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * 验证充值金额
	 * 
	 * @return boolean
	 */
	private boolean validateAmount() {
		boolean bool = true;
		String amountText = depositAmountInput.getText().toString() ;
		
		if(!StringHelper.isNotBlank(amountText)){
			showMessage("请正确填写：充值金额");
			depositAmountInput.requestFocus();
			bool = false;
		}else if (!PhoneValidator.isValidAmount(amountText)) {
			showMessage("请正确填写：充值金额");
			depositAmountInput.requestFocus();
			bool = false;
		}
		else{
			// A remaining limit under 0.01 means the account is full. That case shows a dialog
			// whose confirm logs out and finishes, instead of returning focus to the field.
			if( depositParams.getBalanceLimit()<0.01){//0.01以内为达到上限
				showMessageWithCallback("您的账户容量（" + depositParams.getBalanceRemain() + "元）已满，\n无法充值!", new BaseDialogActivity.ConfirmCallback() {
		            @Override public void onConfirm() {
		                logoutSession();
		                finish();
		            }
	            });
	            bool = false;
	        } else {
	        	double amount = 0;
				// A parse failure is only printed and leaves amount at 0. With a non-negative
				// limit, that value then fails the below-0.01 check and shows the invalid-amount
				// message.
				try {
					amount = Double.parseDouble(amountText);
				} catch (Exception e) {
					e.printStackTrace();
				}
        		
				// Together the two tests reject any amount above the limit: with a limit of 100,
				// the amount 100.005 passes the first test but is caught by the second.
				if(amount - depositParams.getBalanceLimit()>0.01 || amount>depositParams.getBalanceLimit()) {
					showMessage("充值后将超出您的账户容量（" + depositParams.getBalanceRemain() + "元）\n请确认金额后重新提交");
			        depositAmountInput.requestFocus();
			        bool = false;
				} else {
					if(amount < 0.01) {
						showMessage("请正确填写：充值金额");
						depositAmountInput.requestFocus();
						bool = false;
					} else {
						// The amount is stored in depositParams only after every check passes, so
						// the params sent to DepositCMBActivity carry the validated value.
						depositParams.setDepositAmount(Double.parseDouble(amountText));
					}
				}
			}
		}
		
		return bool;
	}
	
	protected final void submitDeposit() {
		
		// PT001 goes through validateAmount. Other payment types need a verified identity and then
		// repeat similar checks inline.
		if ("PT001".equalsIgnoreCase(depositParams.getPaymentType())) {
			  if (validateAmount()) {
		            Intent intent = new Intent();
		            intent.putExtra("QP_INTENT_COMMON_PARAMS", depositParams);
		            intent.setClass(this, DepositCMBActivity.class);
		            startActivityForResult(intent, 100);
			  }
		  } else if(depositParams.getIdentityVerified() == false) {
				// The dialog text comes from getEncryptedCardNo, and confirming logs out and
				// closes this screen.
				showMessageWithCallback(depositParams.getEncryptedCardNo(), new BaseDialogActivity.ConfirmCallback() {
			        @Override public void onConfirm() {
			            logoutSession();
			            // 跳转到上一页
			            finish();
			        }
			    });
			} else if(StringHelper.isNotBlank(depositAmountInput.getText().toString())) {
				if (PhoneValidator.isValidAmount(depositAmountInput.getText().toString())) {
					// Unlike validateAmount, this path stores the amount before the limit checks,
					// so a rejected amount still remains in depositParams.
					depositParams.setDepositAmount(Double.parseDouble(depositAmountInput.getText().toString()));
					if(depositParams.getBalanceLimit()<0.01) {//比0.01小
		        	    showMessageWithCallback("您的账户容量（" + depositParams.getBalanceRemain() + "元）已满，\n无法充值!",new BaseDialogActivity.ConfirmCallback() {
		        	        @Override public void onConfirm() {
		        	            logoutSession();
		        	            finish();
		        	        }
		        	    });
			    	} else {
			    		// Only an excess above 0.01 is rejected here: with a limit of 100, an
			    		// amount of 100.005 goes on to the payment handler.
			    		if(depositParams.getDepositAmount() - depositParams.getBalanceLimit() > 0.01) {
			    			showMessage("充值后将超出您的账户容量（" + depositParams.getBalanceRemain() + "元）\n请确认金额后重新提交");
							depositAmountInput.requestFocus();
			    		} else {if(depositParams.getDepositAmount() < 0.01) {
			    			showMessage("请正确填写：充值金额");
							depositAmountInput.requestFocus();
			    		} else {
			    			BalancePayHandler handler = new BalancePayHandler(this, depositParams);
				    	    handler.requestBalancePay();
			    		}}
			    	}
		    	} else {
					showMessage("请正确填写：充值金额");
					depositAmountInput.requestFocus();
				}
			} else {
				showMessage("请正确填写：充值金额");
				depositAmountInput.requestFocus();
			}
		
	}

	@Override
	public final void onResultCode(int resultCode) {
		Intent intent = new Intent();
		// resultCode is ignored: DepositKsValidInfoActivity is opened with the current params
		// under request code 100, so its 101 result also triggers refreshBalance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("QP_INTENT_COMMON_PARAMS", depositParams);
		intent.setClass(this, DepositKsValidInfoActivity.class);
		startActivityForResult(intent, 100);
	}

	/**
	 * 处理serviceActivity子Activity请求返回
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only request 100 with result 101 is handled, by clearing the field and reloading the
	    // balance. Other results leave the screen as it is.
	    if(requestCode == 100 && resultCode == 101){
    	    depositAmountInput.setText("");
    		refreshBalance();
	    } 
	}
	
	public final void refreshBalance(){
        showLoadingDialog();
    	
        // 获取余额
    	Bundle params = new Bundle();
    	
    	Bundle extraHeaders = new Bundle() ;
		extraHeaders.putString("user_agent", QpSdk.getInstance().getCache().getUserAgent());
		// user_seq is RandomUtils.randomNumber(6) concatenated with DeviceInfo.getTimeDistance().
		extraHeaders.putString("user_seq", String.valueOf(RandomUtils.randomNumber(6)) + DeviceInfo.getTimeDistance());
    	
    	String restPath = ApiEndpoints.queryMaxBalancePath ;
        QpHttpClient client = new QpHttpClient(this) ;
    	client.requestAsync(restPath, extraHeaders,  params,  new JsonResponseCallback(){
			@Override
			public void doResponse(JSONObject content) {
				// The wait dialog is dismissed before any checks, so it closes for null and failed
				// responses as well.
				dismissWaitDialog();
				try {
					
					if (content == null) {
						showJsonErrorDialog(R.string.common_json_error);
						return;
					}
				
					int codeForbbiden = ResultCodes.codeForbidden ;
					try {
						int status = content.getInt("status") ;
						if(status == ResultCodes.codeHttpOk){
							JSONObject result = content.getJSONObject("result") ;
							depositParams.setBalance(result.optDouble("balance"));
							// balanceRemain receives maxAccountBalance itself, while balanceLimit
							// is the room left: maxAccountBalance 5000 and balance 1200 give a
							// limit of 3800. optDouble yields NaN for a missing key.
							depositParams.setBalanceRemain(result.optDouble("maxAccountBalance"));
							depositParams.setBalanceLimit(result.optDouble("maxAccountBalance")-result.optDouble("balance"));
							
	        		    	Intent intent = new Intent();
	        		        // This screen is relaunched with the updated params, and CLEAR_TOP
	        		        // closes anything stacked above an existing instance of it.
	        		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		        intent.setClass(DepositKsCiAmountActivity.this, DepositKsCiAmountActivity.class);
	        		        intent.putExtra("QP_INTENT_COMMON_PARAMS", depositParams) ;
	        		        startActivity(intent);
							
	        		     } else if(status == 2){
	        			    showMessage("网络异常,请检查手机网络是否正常");
	        		     } else {
	        		        showMessage("返回错误!");
	                     }
					} catch (JSONException e) {
						// A missing status or result, or a result that is not an object, ends here
						// as a short toast.
						Toast.makeText(DepositKsCiAmountActivity.this, R.string.err_1006, Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}});
		
    }
	
	/**
	 * 添加tips列表
	 * @param lststring
	 */
	private void addTipRows(NoticeItem[]lststring) {
	    // Each tip gets one inflated row, added to containerLayout in array order. INVISIBLE hides
	    // the icon but keeps its space, so rows without an icon stay aligned with rows that have
	    // one.
	    for (NoticeItem tip : lststring) {
	        View row = getLayoutInflater().inflate(R.layout.qp_tip_row, null);
	        if (!tip.showImage) {
	            row.findViewById(R.id.tip_icon).setVisibility(View.INVISIBLE);
	        }
	        TextView tipTv = (TextView) row.findViewById(R.id.tip_tv);
	        tipTv.setText(tip.message);
	        containerLayout.addView(row);
	    }
	}
           
}
