/*
 * Handles the reply to the group upload from MiniPageManager.uploadGroupChanges. Result code 0
 * clears the pending group change state through MiniPageContactHelper.resetGroupStatus. Errors and
 * other codes reset nothing.
 */
package com.quararex.youni.modules.minipage;

import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.GroupJsonRequest;
import com.quararex.youni.net.StatusResponse;

final class GroupUploadCallback implements HttpCallback<GroupJsonRequest, StatusResponse> {
	@Override
	public void onResponse(HttpRequest<GroupJsonRequest> request, HttpResponse<StatusResponse> response) {
		int statusCode = response.getStatusCode();
		StatusResponse rr = response.getMessage();
		if (rr != null && rr.getResultCode() == 0) {
			MiniPageContactHelper.resetGroupStatus();
		}
	}

	@Override
	public void onError(Exception e, String s) {
		e.printStackTrace();
	}
}
