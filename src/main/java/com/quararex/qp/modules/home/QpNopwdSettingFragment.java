/*
 * Settings page with a switch for no-password payment. turningOn mirrors the switch and is
 * recomputed from DeviceInfo.isNeedPwdPay on each resume. Tapping the row while the switch is on
 * asks for confirmation and then posts needPwdPay=Y; while it is off, a PasswordFragment auth
 * screen is pushed onto the back stack. doResponse dismisses the loading dialog and either records
 * the new setting and refreshes the switch, or shows the server's message.
 */
package com.quararex.qp.modules.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.qp.widget.LoadingDialog;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.json.JSONObject;

public class QpNopwdSettingFragment extends BaseFragment implements
		View.OnClickListener, QpRequest.JsonResponseCallback {

	private CheckBox switchBox;
	/**
	 * True means the switch is checked, which is the inverse of DeviceInfo.isNeedPwdPay.
	 */
	private boolean turningOn = true;

	public static QpNopwdSettingFragment newInstance() {
		return new QpNopwdSettingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.qp_nopwd_setting, container, false);
		// The root view also reports clicks here, but its id never matches the row, so taps on
		// blank space do nothing.
		v.setOnClickListener(this);

		this.switchBox = (CheckBox) v.findViewById(R.id.qp_nopwd_switch);
		v.findViewById(R.id.nopwd_pay_item).setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleText(getView(), getString(R.string.qp_nopwd_pay));
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitleText(getView(), getString(R.string.qp_nopwd_pay));
		// For example, isNeedPwdPay false gives turningOn true, and the switch is shown checked.
		turningOn = !DeviceInfo.isNeedPwdPay();
		refreshSwitch();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.nopwd_pay_item) {
			// Both paths need a network connection, so it is checked before either one.
			if (!NetworkUtils.isNetworkConnected(getActivity())) {
				NetworkUtils.showNetworkErrorDialog(getActivity());
				return;
			}
			if (turningOn) {
				// As elsewhere, "sure" is the negative button; only that button continues to
				// enableNoPwd.
				WineAlertDialog dialog = new WineAlertDialog.Builder(getActivity())
						.setTitleResId(R.string.qp_tip)
						.setMessageResId(R.string.qp_nopwd_close_tip_msg)
						.setNegativeButtonDelegate(R.string.qp_sure,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										enableNoPwd();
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
			} else {
				enableNoPwd();
			}
		}
	}

	/**
	 * When the switch is on, shows a loading dialog and sends needPwdPay=Y, with the reply handled
	 * by doResponse. When it is off, it opens the password auth screen instead.
	 */
	final void enableNoPwd() {
		if (turningOn) {
			final Activity parentActivity = getActivity();
			if (parentActivity != null && !parentActivity.isFinishing()) {
				// A loading dialog that is still showing is dismissed first, so only one is on
				// screen.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = new LoadingDialog(parentActivity);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.qp_loading));
				progressDialog.show();
			}

			Bundle data = new Bundle();
			data.putString("needPwdPay", "Y");
			QpHttpClient httpClient = new QpHttpClient(getActivity());
			httpClient.requestAsync(ApiEndpoints.setNeedPwdPayPath, null, data,
					QpNopwdSettingFragment.this);
		} else {
			final FragmentManager fragmentManager = getFragmentManager();
			final FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			// The auth fragment is added over R.id.content and pushed under its own back-stack
			// name, so Back removes it.
			final PasswordFragment f = PasswordFragment.newAuthInstance(
					"开通无密支付", getString(R.string.qp_nopwd_pay), false, null,
					null);
			transaction.add(R.id.content, f,
					PasswordFragment.class.getCanonicalName());
			f.setKeepHistory(false);
	         
			transaction.addToBackStack(f.getBackStackName());
			transaction.commit();
		}
	}

	private void refreshSwitch() {
		switchBox.setChecked(turningOn);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Shared by enableNoPwd and doResponse; it is reset to null after each dismissal.
	 */
	private LoadingDialog progressDialog;

	@Override
	public void doResponse(JSONObject result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// A null result is reported as a network problem, using the SDK context for the toast.
		if (result == null) {
			Toast.makeText(QpSdk.getContext(), R.string.network_exception,
					Toast.LENGTH_LONG).show();
			return;
		}

		// A missing status reads as 0 and takes the error branch.
		int status = result.optInt("status");
		if (status == ResultCodes.codeHttpOk) {
			// On success the flag is set to true, so turningOn becomes false and the switch
			// unchecks. For example, true before the request becomes false after it.
			DeviceInfo.setNeedPwdPay(true);
			Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_LONG).show();
			turningOn = !DeviceInfo.isNeedPwdPay();
			refreshSwitch();
		} else {
			// On failure the server's msg is shown and the switch keeps its state.
			String msg = result.optString("msg");
			Toast.makeText(QpSdk.getContext(), msg, Toast.LENGTH_LONG).show();
		}
	}
}
