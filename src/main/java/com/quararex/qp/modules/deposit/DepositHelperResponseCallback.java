/*
 * Handles the reply to DepositHelper.requestOrder. On status 200 it stores the returned depositId
 * in the shared DepositParams, appends the session token to the returned URL and opens it with
 * ACTION_VIEW. On any other status, or on a null reply, it shows a message and finishes the
 * activity once the user confirms. The depositId stored here is the one a later
 * DepositHelper.queryResult call sends.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.net.Uri;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.youni.R;

import org.json.JSONObject;

final class DepositHelperResponseCallback implements QpRequest.JsonResponseCallback {
	private final DepositBaseAct act;
	private final DepositParams depositParams;

	DepositHelperResponseCallback(DepositHelper depositHelper, DepositBaseAct activity,
			DepositParams depositParams) {
		this.act = activity;
		this.depositParams = depositParams;
	}

	@Override
	public final void doResponse(final JSONObject responseJObj) {
		try {
			if (null == responseJObj) {
				String msg = act.getResources().getString(R.string.common_json_error);
				act.showMessageWithCallback(msg, new BaseDialogActivity.ConfirmCallback() {
					@Override
					public void onConfirm() {
						act.finish();
					}
				});
				return;
			}

			final JSONObject jObj = responseJObj;
			final int code = jObj.getInt(ResponseKey.STATUS.getKey());
			if (200 != code) {
				String msg = jObj.getString(ResponseKey.MSG.getKey());
				act.showMessageWithCallback(msg, new BaseDialogActivity.ConfirmCallback() {
					@Override
					public void onConfirm() {
						// Status 1030002 also sets result 101 with CLEAR_TOP before finishing, the
						// same code DepositResponseHandler.handleResponse treats specially.
						if (1030002 == code) {
							final Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							act.setResult(101, intent);
						}
						act.finish();
					}
				});
			} else {
				final String url = jObj.getJSONObject("result").optString("url");
				final String depositId = jObj.getJSONObject("result")
						.optString("depositId");
				// Stored on the shared params so that a later queryResult call sends this id.
				depositParams.setDepositId(depositId);

				// String.valueOf keeps a null url from throwing. The token is joined with an
				// ampersand, so the returned url is expected to already carry a query string.
				final StringBuilder sb = new StringBuilder(String.valueOf(url));
				sb.append("&tokenId=").append(
						QpSdk.getInstance().getCache().getToken());
				final Intent intent = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(sb
								.toString()));
				act.startActivity(intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
