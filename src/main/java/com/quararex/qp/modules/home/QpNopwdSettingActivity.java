/*
 * Screen for the small-amount no-password payment setting. The button label reflects
 * DeviceInfo.isNeedPwdPay when the screen opens, and a tap on the button asks for confirmation and
 * then shows a progress dialog.
 */
package com.quararex.qp.modules.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

public class QpNopwdSettingActivity extends Activity implements View.OnClickListener {

	ProgressDialog progressDialog;

	private Button confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp_activity_nopwd_setting);
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title))
				.setText(R.string.qp_nopwd_pay);
		confirmButton.setOnClickListener(this);

		// The label is chosen once, at creation, and is not refreshed afterwards.
		if (DeviceInfo.isNeedPwdPay()) {
			confirmButton.setText(R.string.qp_nopay_btn_on);
		} else {
			confirmButton.setText(R.string.qp_nopay_btn_off);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (!DeviceInfo.isNeedPwdPay()) {
			// "Sure" is wired as the negative button and "cancel" as the positive one. The dialog
			// cannot be cancelled, so the user must pick one.
			WineAlertDialog dialog = new WineAlertDialog.Builder(QpNopwdSettingActivity.this)
					.setTitleResId(R.string.qp_tip)
					.setMessage("确认关闭小额无密支付功能？")
					.setNegativeButtonDelegate(R.string.qp_sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// The progress dialog is created once, made non-cancelable,
									// and reused on later confirmations.
									if (progressDialog == null) {
										progressDialog = new ProgressDialog(
												QpNopwdSettingActivity.this);
										progressDialog.setCancelable(false);
									}
									progressDialog
											.setMessage(getString(R.string.qp_wait));
									progressDialog.show();
									
									String url = ApiEndpoints.setNeedPwdPayPath;
								}
							})
					.setPositiveButtonDelegate(R.string.qp_cancle,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
								}
							}).create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}
}
