/*
 * Handles the reply to the circle upload sent by MiniPageManager.uploadCircleChanges. Result code
 * 0 clears the pending relationship change state through
 * MiniPageContactHelper.resetRelationshipStatus. A non-zero code or an error resets nothing, and
 * an error is only printed.
 */
package com.quararex.youni.modules.minipage;

import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.DataPostRequest;
import com.quararex.youni.net.ResultCodeResponse2;

final class CircleUploadCallback implements HttpCallback<DataPostRequest, ResultCodeResponse2> {
	@Override
	public void onResponse(HttpRequest<DataPostRequest> request, HttpResponse<ResultCodeResponse2> response) {
		int statusCode = response.getStatusCode();
		ResultCodeResponse2 rr = response.getMessage();
		if (rr != null && rr.getResultCode() == 0) {
			MiniPageContactHelper.resetRelationshipStatus();
		}
	}

	@Override
	public void onError(Exception e, String s) {
		e.printStackTrace();
	}
}
