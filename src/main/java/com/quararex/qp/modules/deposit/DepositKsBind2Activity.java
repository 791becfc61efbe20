/*
 * Runs the second step of fast-charge card binding for a DepositParams received in the intent. It
 * picks the debit or credit layout, shows or hides fields based on the card's getNeedCardExpiry,
 * getCanPay and getNeedIdentity flags, and checks the user's input. After a confirm dialog it
 * posts a pre-bind request. On success, values from the response are stored in the same card
 * object, which is then passed to DepositKsBind3Activity. Identity fields are pre-filled and
 * locked when the cached profile is verified, and entered by the user when it is not.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.modules.user.UserProfile;
import com.quararex.qp.modules.commons.BaseDialogActivity.ConfirmCallback;
import com.quararex.qp.modules.commons.EditTextHelper;
import com.quararex.qp.modules.commons.IdCardType;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.PhoneValidator;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.util.check.LengthChecks;
import com.quararex.youni.R;

import org.json.JSONObject;

public class DepositKsBind2Activity extends DepositBaseAct {
	
	//输入卡号有效期cvv
	DepositParams cardInfo;
	private Button submitButton;
	CheckBox agreeCheckBox;
	
	TextView tipsText;
	
	UserProfile userInfo;
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//获取intent传参
		cardInfo = (DepositParams) getIntent().getSerializableExtra("QP_INTENT_COMMON_PARAMS");
		
		//判断是借记卡还是贷记卡
		if(isDebitCard()){
			//借记卡
			setContentView(R.layout.qp_deposit_act_ks_bind2_dr);
		} else {
			//贷记卡
			setContentView(R.layout.qp_deposit_act_ks_bind2);
		}
		
		//获取本地的用户信息缓存
		userInfo = QpSdk.getInstance().getCache().getAccountInfo();
		// Falling back to an empty profile keeps the later isVerified calls from dereferencing
		// null.
		userInfo = userInfo == null ? new UserProfile() : userInfo;
		
		//标题的设置
		initTitle(this, "验证银行信息");
		
		//控件的获取
		super.bindViews();
		
		// These lookups work only after setContentView, because they search the layout chosen
		// above.
		submitButton = (Button) this.findViewById(R.id.deposit_submit);
		agreeCheckBox = (CheckBox) this.findViewById(R.id.deposit_vb_needbind);
		tipsText = (TextView)this.findViewById(R.id.deposit_vb_deductmoney_tips);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Becomes true only when every check passes and the bind box is ticked; only then
				// is the confirm dialog shown.
				boolean flag = false;
				// Spaces are stripped before the length check, and stripped again when the number
				// is stored.
				if( ! LengthChecks.isLongEnough(bankCardNoInput.getText().toString().replaceAll(" ", ""))){
					// 请正确填写：银行卡号
					showMessage("请正确填写：银行卡号");
					bankCardNoInput.requestFocus();
				} else if(cardInfo.getCanPay() && !PhoneValidator.isValidExpiry(bankExpiredInput.getText().toString())){
					// 请正确填写：有效期
					showMessage("请正确填写：有效期");
					bankExpiredInput.requestFocus();
				} else if(cardInfo.getNeedCardExpiry() && ! PhoneValidator.isValidCvv(bankCvv2Input.getText().toString())){	
					// 请正确填写：CVV2
					showMessage("请正确填写：CVV2");
					bankCvv2Input.requestFocus();
				} else {
					// Name and ID number are checked only for unverified users; verified users get
					// them filled in and disabled further down.
					if(! userInfo.isVerified()) {
						if(StringHelper.isBlank(userTrueNameInput.getText().toString())){
							// 请正确填写：姓名
							showMessage("请正确填写：姓名");
							userTrueNameInput.requestFocus();
							return;
						}
						userTrueNameInput.getText().toString();
						PhoneValidator.isEnabled();
						if(! PhoneValidator.matchesCode(userIdCardInput.getText().toString())){
							// 请正确填写：身份证号
							showMessage("请正确填写：身份证号");
							userIdCardInput.requestFocus();
							return;
						}
					}
					if(! agreeCheckBox.isChecked()){	// 选中绑定快充卡
						showMessage("请勾选：设为快充银行卡");
						agreeCheckBox.requestFocus();
					} else {
						flag = true;
						if(! userInfo.isVerified()) {	// 未实名需要设置姓名、身份证号
							cardInfo.setTrueName(userTrueNameInput.getText().toString());
							cardInfo.setCertNo(userIdCardInput.getText().toString());
						}
						// The card number is stored through setMobile; getMobile later supplies
						// the "cardNo" request value.
						cardInfo.setMobile(bankCardNoInput.getText().toString().replaceAll(" ", ""));
						cardInfo.setValidDate(bankExpiredInput.getText().toString());
						cardInfo.setSecurityCode(bankCvv2Input.getText().toString());
						cardInfo.setNeedSign(agreeCheckBox.isChecked());
					}
				}
				if(flag) {
					// Unverified users see a second line saying the submitted identity becomes the
					// account's real-name identity and cannot be changed.
					String title = userInfo.isVerified() ? "银行卡持有人需与本账户身份一致" : "1.银行卡持有人需与本账户身份一致\n2.提交的身份信息将作为本账户的实名身份，不得修改";
					// 卡信息正确再弹确认框
					DepositKsBind2Activity.this.showConfirmDialog(title, new ConfirmCallback() {
						@Override
						public void onConfirm() {
							String url = ApiEndpoints.preBindPath;
							// Only cardNo passes through encryptBundle; the other parameters are
							// put in as they are.
							Bundle params = encryptBundle(new Bundle(), "cardNo", cardInfo.getMobile());
							params.putString("bankCode", cardInfo.getUserName());
							params.putString("cardType", cardInfo.getCardType());
							params.putString("validDate", cardInfo.getValidDate());
							params.putString("cvv2", cardInfo.getSecurityCode());
							params.putString("trueName", cardInfo.getTrueName());
							params.putString("certNo", cardInfo.getCertNo());
							// The certType parameter comes from getIdNumber, the same value
							// compared against IdCardType.ID_CARD_TWO further down.
							params.putString("certType", cardInfo.getIdNumber());
							showLoadingDialog();
							new QpHttpClient(DepositKsBind2Activity.this).requestAsync(url, null, params, DepositKsBind2Activity.this);
						}
					});
				}
			}
		});
		
		EditTextHelper.bindCardNumberFormat(bankCardNoInput);
		//银行图标和名称
		bankInfoIcon.setImageBitmap(BankIconUtils.loadBankIcon(this, cardInfo.getUserName()));
		String bankNameHtml = BankIconUtils.buildBankName(cardInfo);
		bankInfoValue.setText(Html.fromHtml(bankNameHtml));
		
		// 设置用户手机号
		userMobileValue.setText(cardInfo.getTipText());
		//卡号
		if(StringHelper.isNotBlank(cardInfo.getMobile())) bankCardNoInput.setText(cardInfo.getMobile());
		
		if(userInfo.isVerified()){
			// 已实名，直接设置
			// 证件类型：身份证 && 禁用身份证号
			if(cardInfo.getIdNumber().equals(IdCardType.ID_CARD_TWO.getKey())){
				cardInfo.setCertNo(userInfo.getSignature());
				userIdCardInput.setText(TextFormat.maskIdCard(userInfo.getSignature()));
				userIdCardInput.setEnabled(false);
				userIdCardLayout.setBackgroundResource(R.drawable.qp_deposit_list_gray_mid);
			}
			//姓名
			cardInfo.setTrueName(userInfo.getEmail());
			userTrueNameInput.setText(userInfo.getEmail());
			userTrueNameInput.setEnabled(false);
			
			// The debit and credit layouts order their rows differently, so the locked name row
			// needs a middle background in one and a top background in the other.
			if(isDebitCard()){
				userTrueNameLayout.setBackgroundResource(R.drawable.qp_deposit_list_gray_mid);
			} else {
				userTrueNameLayout.setBackgroundResource(R.drawable.qp_deposit_list_gray_top);
			}
		} 
		//设置页面按钮等控件情况
		onResultCode(0);
			
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// The deduction notice appears only when the box is ticked and the card needs
				// identity checking; for example, with getNeedIdentity true and the box cleared,
				// the generic text shows.
				if(isChecked && cardInfo.getNeedIdentity()) tipsText.setText("将从该卡扣除1元以内金额用于真实性校验，将直接充入您的账户");
				else tipsText.setText("以上信息用于银行卡真实性校验");	
			}
		});
	}
	
	/**
	 * @Summary:显示隐私页面的内容
	 * @param view
	 */
	public void openPrivacy(View view) {
		Intent intent = new Intent(this,PrivacyActivity.class);
		startActivity(intent);
	}
	
	@Override
	public final void onResultCode(int resultCode) {
		if(! cardInfo.getNeedCardExpiry()){
			// With the CVV2 row hidden, the expiry row becomes the last row, so it gets the
			// rounded-bottom background.
			bankCvv2Layout.setVisibility(View.GONE);
			// cvv2 layout not visible, set expired date bg down round
			bankExpiredLayout.setBackgroundResource(R.drawable.qp_deposit_list_white_down);
		} 
		if(! cardInfo.getCanPay()) {
			bankExpiredLayout.setVisibility(View.GONE);
		}
		if(cardInfo.getNeedIdentity()) {
			tipsText.setVisibility(View.VISIBLE);
			tipsText.setText("将从该卡扣除1元以内金额用于真实性校验，将直接充入您的账户");
		} else {
			tipsText.setVisibility(View.VISIBLE);
			tipsText.setText("以上信息用于银行卡真实性校验");
		}
		
	}
	
	private boolean isDebitCard(){
		// The constant's code is the receiver, so a null card type gives false and selects the
		// credit layout rather than throwing.
		return CardType.DEBIT_CARD.getCode().equals(cardInfo.getCardType());
	}

	
	
	@Override
	public void doResponse(JSONObject response) {
		
		dismissWaitDialog();
		try {
			if(response == null){
				showMessage("返回错误!");
				return;
			}
			int status = response.getInt(ResponseKey.STATUS.getKey());
			if(200 != status){
				// Status 214 offers a choice dialog, and its confirm action closes the screen;
				// every other failure just shows the server message.
				if(status == 214){
					showChoiceDialog("银行卡验证失败！请重新确认银行卡信息后再提交", 
							"返回", "重填", 1, new ConfirmCallback() {
						@Override
						public void onConfirm() {
							DepositKsBind2Activity.this.finish();
						}
					});
				} else {
					showMessage(response.getString(ResponseKey.MSG.getKey()));
				}
				return;
			}
			onSuccess(response);
			
		} catch (Exception e) {
			showMessage("返回错误!");
		}
	}
	
	@Override
	protected final void onSuccess(JSONObject objs) {
		
		try{
			JSONObject result = objs.getJSONObject("result");
			//安全码
			cardInfo.setSecurityCode(result.getString("cvv2"));
			cardInfo.setCardExpiry(result.getString("instructionNo"));
			cardInfo.setCertType(result.getString("outRequestNo"));
			
			Intent intent = new Intent();
			intent.putExtra("QP_INTENT_COMMON_PARAMS", cardInfo);
			intent.setClass(this, DepositKsBind3Activity.class);
			startActivity(intent);
			
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("返回错误!");
		}
	}

}
