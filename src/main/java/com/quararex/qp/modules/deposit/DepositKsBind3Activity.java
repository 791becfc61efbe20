/*
 * Final step of binding a quick-charge card. It shows a highlighted confirmation line built from
 * the DepositParams in the intent, sends the bind request once the password is entered, and on
 * success offers a dialog that returns to DepositActivity. onCreate must run first, because
 * onPasswordEntered and onSuccess both read the depositParams it loads. onSuccess clears that
 * field after confirming.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.BasePatterViewActivity;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.util.check.LengthChecks;

import org.json.JSONObject;

public class DepositKsBind3Activity extends BasePatterViewActivity {

	private DepositParams depositParams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent() ;
		depositParams = (DepositParams)intent.getSerializableExtra("QP_INTENT_COMMON_PARAMS");
		
		String cardno = depositParams.getUserCode() + LengthChecks.trimToLastFour(depositParams.getMobile(), 4) ;
		String tips = "将把" + cardno + "卡设为您账户的快充银行卡" ;
		
		
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
		spanBuilder.append(tips);

		// Both spans start at index 2, just past the two-character prefix, and end after cardno,
		// so only the card label is recoloured and enlarged. For an 8-character cardno they cover
		// indices 2 to 10.
		int starLen = 2 ;
		int endLen = cardno.length() + starLen;
		int tcolor = Color.parseColor("#ff8f17");
		ForegroundColorSpan span0 = new ForegroundColorSpan(tcolor);
		spanBuilder.setSpan(span0, starLen, endLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The size 22 is in dp because the second argument is true.
		AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(22,true) ;
		spanBuilder.setSpan(span1, starLen, endLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tips1.setText(spanBuilder);
	
		
	}
	
	@Override
	public final void onSuccess(JSONObject content) {
		
		try {
			createConfirmDialog("已添加快充银行卡！", new BaseDialogActivity.ConfirmCallback() {
				
				@Override
				public void onConfirm() {
					Intent intent = new Intent(DepositKsBind3Activity.this, DepositActivity.class);
					// CLEAR_TOP closes the activities above an existing DepositActivity in the
					// task instead of stacking another instance on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("QP_INTENT_COMMON_PARAMS", 0) ;
					startActivity(intent);
					depositParams = null ;
				}
			}).create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public final void onPasswordEntered(String password) {
		String restPath = ApiEndpoints.doBindPath;
		Bundle bundle = new Bundle();
		bundle.putString("cvv2", depositParams.getSecurityCode());
		bundle.putString("instructionNo", depositParams.getCardExpiry());
		
		// outRequestNo is put on the bundle returned by encryptBundle, after encryption, so it is
		// not in the bundle passed in.
		Bundle payParams = encryptBundle(bundle, "payPwd", password);
		payParams.putString("outRequestNo", depositParams.getCertType());
		
		showLoadingDialog();
		QpHttpClient client = new QpHttpClient(this) ;
		client.requestAsync(restPath, null, payParams, this);
	}

	@Override
	protected final void showError(String error) {
		showMessage(error);
	}
	
}
