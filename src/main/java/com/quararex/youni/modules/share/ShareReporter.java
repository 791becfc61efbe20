/*
 * Sends two kinds of share reports through RequestDispatcher. reportShare sends a GET status
 * request to a URL given by the caller, with the user's phone number run through encodeParam.
 * reportShareWithLocation starts LocationHelper and, from its onLocation callback, posts a
 * ForwardRewardRequest carrying those coordinates. Each method sends nothing when its url or
 * resourceId argument is empty.
 */
package com.quararex.youni.modules.share;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.lbs.LocationHelper;

public final class ShareReporter {
	public static void reportShare(Context context, String url, String type, int status) {
		if(TextUtils.isEmpty(url)) {
			return;
		}
		
		String phone = ApiRequests.encodeParam(AccountUtils.getSelfPhoneNumber());
		ShareStatusRequest request = ShareStatusRequest.create(url, phone, type, status);
		RequestDispatcher.send(request, new ResultCallback() {
			
			@Override
			public void onResult(BaseRequest request, BaseResponse result) {
				if (result != null && result instanceof ShareResponse) {
					ShareResponse response = (ShareResponse) result;
					response.getResultCode();
				}
			}
			
			@Override
			public void onCancelled() {
			}
		}, context, false, false);
	}
	
	public static void reportShareWithLocation(final Context context, final String sdid, final String resourceId, final int type) {
		if(TextUtils.isEmpty(resourceId)) {
			return;
		}
		
		final ResultCallback callback = new ResultCallback() {
			
			@Override
			public void onResult(BaseRequest request, BaseResponse result) {
				if (result != null && result instanceof ShareResultResponse) {
					ShareResultResponse response = (ShareResultResponse) result;
					response.getResultCode();
				}
			}
			
			@Override
			public void onCancelled() {
			}
		};

		// The request is built and sent only inside onLocation, so nothing is posted unless
		// LocationHelper calls back.
		LocationHelper locationHelper = new LocationHelper(context.getApplicationContext(), new LocationHelper.LocationListener2() {
			@Override
			public void onLocation(Location location) {
				// A null location still sends the request with 0.0 and 0.0, which
				// ForwardRewardRequest includes as a position.
				double lng = 0.0;
				double lat = 0.0;
				if(location != null) {
					lng = location.getLongitude();
					lat = location.getLatitude();
				}
				
				ForwardRewardRequest request = ForwardRewardRequest.create(sdid, resourceId, type, lng, lat);
				RequestDispatcher.send(request, callback, context, false, false);
			}
		});
		locationHelper.startLocating();
	}
}
