/*
 * Collects a deposit amount, an optional CVV2 and, for supported debit cards, a card password
 * typed on a secure keyboard, then passes them to DepositSubmitter. onCreate reads DepositParams
 * and the C2C flag from the intent, fills the labels and hides the password row when it does not
 * apply. The keyboard reports through onPasswordEncryptFinish, which stores the encrypted password
 * and key that submitDeposit checks and forwards, so on supported cards a keyboard entry must
 * finish before submitting. When a child started with request 100 returns 200, refreshBalance
 * reloads the balances and relaunches this screen with the updated params.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shengpay.smc.keyboard.SafekeyboardDialog;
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

import java.math.BigDecimal;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositKsShAmountActivity extends DepositBaseAct implements SafekeyboardDialog.OnPasswordCallback {
	private DepositParams depositParams;
	private Button        submitButton;
	private TextView      limitText;
	/**
	 * Read from the "depositForC2c" extra, defaulting to false. refreshBalance puts it back into
	 * the relaunch intent so the flag survives the reload.
	 */
	public  boolean       isC2c;
	private LinearLayout  tipContainer;

	/**
	 * Both stay null until onPasswordEncryptFinish sets them, and nothing here clears them after a
	 * submission, so a later submit reuses the last entry.
	 */
	private String encryptedPasswordKey ;
	private String encryptedPassword ;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_deposit_ks_sh_amount2);
		initTitle(this,"填写充值订单");
		
		Intent intent = getIntent() ;
		depositParams = (DepositParams) intent.getSerializableExtra("QP_INTENT_COMMON_PARAMS");
		isC2c = intent.getBooleanExtra("depositForC2c", false);

		super.bindViews();
		
		submitButton = (Button) findViewById(R.id.deposit_submit);
		limitText    = (TextView) findViewById(R.id.deposit_ks_qplimit);
		tipContainer = (LinearLayout) findViewById(R.id.layout_container);
		
		//如果不支持银联密码键盘，就不显示
		if(CardType.DEBIT_CARD.getCode().equals(depositParams.getCardType())) {
            // For debit cards the password row stays visible only when depositParams.supported is
            // true. Every other card type hides it.
            if (!depositParams.supported) {
                unionpayPwdLayout.setVisibility(View.GONE);
            }
        } else {
            // Only this branch checks for null. The debit branch above assumes the layout exists.
            if (unionpayPwdLayout != null) {
                unionpayPwdLayout.setVisibility(View.GONE);
            }
        }
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				submitDeposit();
			}
		});
		

		// The password field is tapped, not typed into; it opens the secure keyboard.
		if (unionpayPwdInput != null) {
			// The click listener is attached only when the password field exists in the layout.
			unionpayPwdInput.setOnClickListener(new View.OnClickListener() {
			    @Override public void onClick(View v) {
			        showPasswordKeyboard("请输入密码", 6);
			    }
			});
		}
		
		// set user mobile value
        final String mobile = QpSdk.getInstance().getCache().getPhoneNumber();
        userMobileValue.setText(mobile);
        
        // tips to show below the form
		NoticeItem[] tips = depositParams.getTips(); 
		
		// set balance limit
		String limitTemplate = limitText.getText().toString();
		// The template text is taken from the layout. The remaining room is turned into a string
		// with + "" before TextFormat formats it as money.
		String tipStr = MessageFormat.format(limitTemplate, 
				depositParams.getBalanceRemain(),
				TextFormat.formatMoney(depositParams.getBalanceLimit() + ""));
		limitText.setText(tipStr);
		
		// set card type and card number
		String cte = "";
		if (StringHelper.isNotBlank(depositParams.getMobile())) {
			// cte holds the last four characters of the mobile field. A blank value leaves it
			// empty, so the label ends with just the bank card part.
			cte = LengthChecks.trimToLastFour(depositParams.getMobile(), 4);
		}
		String tempStr = depositParams.getUserCode() + "(" + depositParams.getBankCard() + cte + ")";
		// For a CMB debit card the bracketed card details are replaced by the mobile-banking
		// label.
		if("CMB".equalsIgnoreCase(depositParams.getUserName()) && CardType.DEBIT_CARD.getCode().equalsIgnoreCase(depositParams.getCardType())){
            tempStr = depositParams.getUserCode() + "(手机银行)" ;
        }
		bankInfoValue.setText(tempStr);
		
		// The same flag makes submitDeposit require a valid CVV2. The amount row switches to the
		// middle-row background so that it stacks above the CVV2 row it reveals.
		if (depositParams.getNeedCardExpiry()) {
			depositAmountLayout.setBackgroundResource(R.drawable.qp_deposit_list_white_mid);
			bankCvv2Layout.setVisibility(View.VISIBLE);
		}
		
		// Only a positive stored amount is prefilled. A null or zero amount leaves the field
		// empty.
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
	

	//呼起安付通密码键盘，密码长度固定为6位
    public final void showPasswordKeyboard(final String hintString, final int length) {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The keyboard length is always 6. The length argument is not used.
                SafekeyboardDialog dialog = 
                    new SafekeyboardDialog(DepositKsShAmountActivity.this, 6, hintString, 
                    		true, true, false);
                // The dialog reports back to this activity, through onPasswordEncryptFinish on
                // success or onCancel.
                dialog.setPasswordCallback(DepositKsShAmountActivity.this);
                // Touching outside the keyboard does not dismiss it, so the user must finish or
                // cancel.
                dialog.setCanceledOnTouchOutside(false);
		        dialog.show();
            }
        });
    }


	protected final void submitDeposit() {
		// Used for the full-account and unverified-identity dialogs. Confirming either one logs
		// out before closing the screen.
		BaseDialogActivity.ConfirmCallback confirmCallback = new BaseDialogActivity.ConfirmCallback() {
			@Override public void onConfirm() { logoutSession(); finish(); }
		};
		
		BaseDialogActivity.ConfirmCallback backCallback = new BaseDialogActivity.ConfirmCallback() {
			@Override public void onConfirm() { finish(); }
		};
		
		// 设置安付通CVV2
		depositParams.setSecurityCode(bankCvv2Input.getText().toString());
		// The remaining room is converted through its string form.
		BigDecimal balanceRemain = new BigDecimal(depositParams.getBalanceLimit() + "");
		
		// 设置安付通CVV2
		depositParams.setSecurityCode(bankCvv2Input.getText().toString());
		
		// When the keyboard is supported, submitting requires a completed password entry first.
		// The key is set only by onPasswordEncryptFinish.
		if (depositParams.getSupported() && TextUtils.isEmpty(encryptedPasswordKey)) {//是否支持密码密码键盘
			showMessage("请输入卡密码");
		} else if(depositParams.getIdentityVerified() == false) {
			// When identity is not verified, the dialog text comes from getEncryptedCardNo.
			// Confirming logs out and closes the screen.
			showMessageWithCallback(depositParams.getEncryptedCardNo(), confirmCallback) ;
		} else if(StringHelper.isNotBlank(depositAmountInput.getText().toString())) {
			if (PhoneValidator.isValidAmount(depositAmountInput.getText().toString())) {
				// The parsed amount is stored before the checks below, so it stays in
				// depositParams even when a check rejects it.
				depositParams.setDepositAmount(Double.parseDouble(depositAmountInput.getText().toString()));
		    	// A remaining room below 0.01 means the account is full. Confirming logs out and
		    	// closes the screen.
		    	if(depositParams.getBalanceLimit()<0.01) {//比0.01小
		    		showMessageWithCallback("您的账户容量（" + depositParams.getBalanceRemain() + "元）已满，\n无法充值!", confirmCallback) ;
		    	} else {
		    		// The checks run in order: below 0.01, then more than 0.01 over the remaining
		    		// room, then CVV2. With a room of 100, an amount of 100.5 is 0.5 over and is
		    		// rejected at the second step.
		    		if(depositParams.getDepositAmount() < 0.01) {//比0.01小
			    		showMessage("请正确填写：充值金额");
						depositAmountInput.requestFocus();
			    	} else {if(depositParams.getDepositAmount() - depositParams.getBalanceLimit() > 0.01) {
			    		showMessage("充值后将超出您的账户容量(" + depositParams.getBalanceRemain() + "元),请确认金额后重新提交");
					    depositAmountInput.requestFocus(); 
			    	} else {if(depositParams.getNeedCardExpiry() && !PhoneValidator.isValidCvv(depositParams.getSecurityCode())) {
						showMessage("请正确填写：CVV2");
						bankCvv2Input.requestFocus();
				    } else {
				    	DepositCallback depositCallback = new DepositCallback() {
				    		@Override public void onDepositDone() {
				    			// After the deposit, an SMS code is requested only when deduction
				    			// is enabled.
				    			if(depositParams.getDeductEnabled()) {
				    				DepositSmsSender handler = new DepositSmsSender(currentActivity, depositParams);
				    				handler.requestSmsCode();
				    			}
				    		}
				    	};
				    	// The C2C flag is passed to the submitter only for C2C deposits. Otherwise
				    	// the two-argument constructor is used.
				    	if(isC2c){
							// The encrypted password and key may both be null when the keyboard is
							// unsupported.
							new DepositSubmitter(this, depositParams, isC2c).submitDeposit(encryptedPassword, encryptedPasswordKey, depositCallback);
						} else {
							new DepositSubmitter(this, depositParams).submitDeposit(encryptedPassword, encryptedPasswordKey, depositCallback);
						}
					    	
				    }}}
				}
			}
			else {
				// The amount text is not empty but fails the format check, as opposed to the empty
				// case below.
				showMessage("金额格式错误请正确输入[格式例子:45.88]");
				depositAmountInput.requestFocus();
			}
		} 
		else {
			// Reached when the amount field is blank.
			showMessage("请输入金额");
			depositAmountInput.requestFocus();
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Unlike the CI screen, this screen refreshes on result 200 from request 100.
	    if(requestCode == 100 && resultCode == 200){
    	    // The amount is cleared before the reload, so the relaunched screen shows no stale
    	    // amount.
    	    depositAmountInput.setText("");
    		refreshBalance();
	    } 
	}
	
	public final void refreshBalance(){
        // The loading dialog is closed at the start of doResponse, whatever the outcome.
        showLoadingDialog();
    	
        // 获取余额
    	Bundle params = new Bundle();
    	
    	Bundle extraHeaders = new Bundle() ;
		extraHeaders.putString("user_agent", QpSdk.getInstance().getCache().getUserAgent());
		// The user_seq header is six random digits followed by DeviceInfo.getTimeDistance().
		extraHeaders.putString("user_seq", String.valueOf(RandomUtils.randomNumber(6)) + DeviceInfo.getTimeDistance());
    	
    	String restPath = ApiEndpoints.queryMaxBalancePath ;
        QpHttpClient client = new QpHttpClient(this) ;
    	client.requestAsync(restPath, extraHeaders,  params,  new JsonResponseCallback(){
			@Override
			public void doResponse(JSONObject content) {
				dismissWaitDialog();
				try {
					
					// A null response shows the generic JSON error dialog and stops here.
					if (content == null) {
						showJsonErrorDialog(R.string.common_json_error);
						return;
					}
				
					int codeForbbiden = ResultCodes.codeForbidden ;
					try {
						int status = content.getInt("status") ;
						// Only a status equal to codeHttpOk updates the params. Status 2 and any
						// other status leave them unchanged and show a message.
						if(status == ResultCodes.codeHttpOk){
							JSONObject result = content.getJSONObject("result") ;
							depositParams.setBalance(result.optDouble("balance"));
							depositParams.setBalanceRemain(result.optDouble("maxAccountBalance"));
							// The remaining room is the maximum balance minus the current balance,
							// for example 5000 - 1200 = 3800. The limit text and the submit checks
							// read this value.
							depositParams.setBalanceLimit(result.optDouble("maxAccountBalance")-result.optDouble("balance"));
							// This screen finishes and reopens itself with the
							// refreshed params.
							DepositKsShAmountActivity.this.finish();
							
	        		    	Intent intent = new Intent();
	        		        // The relaunch carries both the refreshed params and the C2C flag, so
	        		        // onCreate rebuilds the same kind of screen from the new values.
	        		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		        intent.setClass(DepositKsShAmountActivity.this, DepositKsShAmountActivity.class);
	        		        intent.putExtra("QP_INTENT_COMMON_PARAMS", depositParams) ;
	        		        intent.putExtra("depositForC2c", isC2c);
	        		        startActivity(intent);
							
	        		     } else if(status == 2){
	        			    showMessage("网络异常,请检查手机网络是否正常");
	        		     } else {
	        		        showMessage("返回错误!");
	                     }
					} catch (JSONException e) {
						// Thrown when "status" or "result" is missing or has the wrong type. The
						// user sees a short toast instead of a dialog.
						Toast.makeText(DepositKsShAmountActivity.this, R.string.err_1006, Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception e) {
					// Any other failure while handling the response is only printed. The loading
					// dialog has already been closed.
					e.printStackTrace();
				}
				
			}});
		
    }
	
	/**
	 * 添加tips列表
	 * @param lststring
	 */
	private void addTipRows(NoticeItem[]lststring) {
	    for (NoticeItem tip : lststring) {
	        // The row is inflated without a parent and takes its layout params from tipContainer
	        // when added. An icon hidden with INVISIBLE still keeps its space, so the text stays
	        // aligned.
	        View row = getLayoutInflater().inflate(R.layout.qp_tip_row, null);
	        if (!tip.showImage) {
	            row.findViewById(R.id.tip_icon).setVisibility(View.INVISIBLE);
	        }
	        TextView tipTv = (TextView) row.findViewById(R.id.tip_tv);
	        tipTv.setText(tip.message);
	        tipContainer.addView(row);
	    }
	    
	}

	 @Override
	 public void onPasswordEncryptFinish(String encryptedPassword, String encryptedPasswordKey, int pwdLen) {
	        // mask the password field
		 	unionpayPwdInput.setText("######");
	        this.encryptedPassword = encryptedPassword;
	        // A non-empty key here is what lets submitDeposit pass its password check on supported
	        // cards.
	        this.encryptedPasswordKey = encryptedPasswordKey;
	 }

	 @Override
	 public void onCancel() {
	        
	    }

	/**
	 * This is called once the deposit submission completes, so follow-up steps such as the SMS
	 * code run after it.
	 */
	public interface DepositCallback {
        void onDepositDone();
	}

}
