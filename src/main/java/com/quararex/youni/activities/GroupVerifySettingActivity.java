/*
 * Lets the user view and change one server-side switch, whether user agreement is enabled. On open
 * it shows a non-cancellable loading dialog, sends a UserAgreeEnableQuery and sets the check box
 * from the reply. Tapping apply sends the check box state in a UserAgreeEnableRequest and closes
 * the screen only when the server answers with code 200. Both callbacks treat a cancel, a null
 * reply, a reply of the wrong type or a non-200 code as failure and show a toast, and every path
 * dismisses the loading dialog.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.quararex.youni.R;
import com.quararex.youni.groupchat.UserAgreeEnableQuery;
import com.quararex.youni.groupchat.UserAgreeEnableQueryResponse;
import com.quararex.youni.groupchat.UserAgreeEnableRequest;
import com.quararex.youni.groupchat.UserAgreeEnableResponse;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.wine.dialog.LoadingDialog;

public class GroupVerifySettingActivity extends Activity implements View.OnClickListener{
	
	private static final String TAG = GroupVerifySettingActivity.class.getSimpleName();
	Context context;
	/**
	 * Set from the server reply together with the check box.
	 */
	boolean verified;
	CheckBox checkBox;
	/**
	 * Replaced by a new LoadingDialog on each apply, so the callbacks dismiss whichever dialog was
	 * shown most recently.
	 */
	Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_group_verify_setting);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.apply).setOnClickListener(this);
		findViewById(R.id.layout_check).setOnClickListener(this);
		
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		
		progressDialog = new LoadingDialog(this);
		// The user cannot dismiss it, so every callback path below has to dismiss it itself.
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		UserAgreeEnableQuery query = new UserAgreeEnableQuery();
		RequestDispatcher.send(query , new ResultCallback() {
			@Override
			public void onCancelled() {
				progressDialog.dismiss();
				ArchiveHelper.showToast(context, context
						.getString(R.string.network_exception));
			}
			@Override
			public void onResult(BaseRequest request, BaseResponse response) {
				if (response == null) {
					ArchiveHelper.showToast(context, context
							.getString(R.string.network_exception));
					progressDialog.dismiss();
					return;
				}
				try {
					if (response instanceof UserAgreeEnableQueryResponse) {
						UserAgreeEnableQueryResponse res = (UserAgreeEnableQueryResponse) response;
						int resultCode = res.getResultCode();
						// Any code other than 200 is appended to the error text, so a code of 500
						// shows that message followed by "500". The check box keeps its layout
						// default, and the finally block still dismisses the dialog after this
						// return.
						if (resultCode != 200) {
							ArchiveHelper.showToast(context,
									context.getString(R.string.sms_bs_error_msg)
											+ resultCode);
							return;
						} else {
							boolean userAgreeEnable = res.isUserAgreeEnable();
							checkBox.setChecked(userAgreeEnable);
							verified = userAgreeEnable;
						}
					} else {
						ArchiveHelper.showToast(context, context
								.getString(R.string.network_exception));
						return;
					}
				} catch (Throwable e) {
					ArchiveHelper.showToast(context, context
							.getString(R.string.network_exception));
					throw e;
				} finally {
					progressDialog.dismiss();
				}
			}
			
		}, this, true, false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.apply:
			// The box state is read at tap time, so the value sent is whatever is shown when apply
			// is pressed.
			boolean checked = checkBox.isChecked();
			progressDialog = new LoadingDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
			UserAgreeEnableRequest request = new UserAgreeEnableRequest();
			request.setUserAgreeEnable(checked);
			RequestDispatcher.send(request, new ResultCallback() {
				@Override
				public void onCancelled() {
					progressDialog.dismiss();
					ArchiveHelper.showToast(context, context
							.getString(R.string.network_exception));
				}

				@Override
				public void onResult(BaseRequest request,
						BaseResponse response) {
					if (response == null) {
						ArchiveHelper.showToast(context, context
								.getString(R.string.network_exception));
						progressDialog.dismiss();
						return;
					}

					// stays -1 until the setting has been saved
					int resultCode = -1;
					try {
						if (response instanceof UserAgreeEnableResponse) {
							int code = ((UserAgreeEnableResponse) response)
									.getResultCode();
							if (code != 200) {
								ArchiveHelper.showToast(context, context
										.getString(R.string.sms_bs_error_msg)
										+ code);
							} else {
								// Success is marked before the toast and finish, so an exception
								// thrown by either does not also show the network-error toast in
								// the catch block.
								resultCode = 0;
								ArchiveHelper.showToast(
										context,
										getString(R.string.minipage_save_contact_success_toast_text));
								finish();
							}
						} else {
							ArchiveHelper.showToast(context, context
									.getString(R.string.network_exception));
						}
					} catch (Throwable e) {
						if (resultCode == -1) {
							ArchiveHelper.showToast(context, context
									.getString(R.string.network_exception));
						}
						throw e;
					} finally {
						progressDialog.dismiss();
					}

				}
			},context, true, false);
			break;
		case R.id.layout_check:
			// The whole row acts as a larger touch target for the check box.
			checkBox.toggle();
			break;
		}
	}

	
}
