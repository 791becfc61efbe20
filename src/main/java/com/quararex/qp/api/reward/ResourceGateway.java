/*
 * Builds JSON request bodies for reward calls on a resource and hands each to a new
 * ResourceRequester bound to this client and its apiGateway. Replies that carry data are written
 * by the requester's callbacks into rewardInfo, which the caller reads after onSuccess.
 */
package com.quararex.qp.api.reward;

import com.quararex.qp.api.ApiClient;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.SpreadSession.PriceType;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CipherUtils;
import com.quararex.youni.wine.modules.awards.model.RewardDetail;

import java.net.URLEncoder;

public final class ResourceGateway extends ApiClient {

	ResourceRequester requester;

	public final void queryRecords(final String resourceId,
			final String mainActivity, ApiListener listener) {
		requester = new ResourceRequester(this, apiGateway);
		String appId = "";
		// If encryption or URL encoding throws, appId stays empty and the request is still sent.
		try {
			// The plain text joins mainActivity and resourceId with an underscore, e.g. "main" and
			// "42" give "main_42".
			appId = CipherUtils.encrypt(mainActivity + "_" + resourceId,
					SecurityManager.getStoredDes());
			appId = URLEncoder.encode(appId, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = "{\"resourceId\":\"" + resourceId + "\",\"sdid\":\""
				+ AccountUtils.getNumAccount() + "\",\"appId\":\"" + appId
				+ "\"}";
		// The current account number serves as both the body sdid and the request sdid.
		requester.postRecordQuery(AccountUtils.getNumAccount(), listener, body);
	}

	public final void boostResource(String sdid, String resourceId,
			double perForwardPrice, ApiListener listener, String priceType) {
		requester = new ResourceRequester(this, apiGateway);
		// priceType is inserted unquoted, so it must already be JSON text such as a number;
		// boostType is fixed at 1.
		String body = "{\"resourceId\":\"" + resourceId + "\","
				+ "\"perForwardPrice\":" + perForwardPrice + "," + "\"boostType\":1," + "\"priceType\":"
				+ priceType + "}";
		requester.postBoost(listener, sdid, body);
	}

	public final void requestTopCount(String sdid, String resourceId,
			int topCount, ApiListener listener) {
		requester = new ResourceRequester(this, apiGateway);
		String body = "{\"sdid\":\"" + sdid + "\"," + "\"resourceIds\":"
				+ "[\"" + resourceId + "\"]," + "\"topCount\":" + topCount
				+ "}";
		requester.postRewardRecords(listener, sdid, body);
	}

	public final void queryRewards(String sdid, String resourceId,
			ApiListener listener) {
		requester = new ResourceRequester(this, apiGateway);
		String body = "{\"resourceId\":\"" + resourceId + "\"}";
		requester.postPriceQuery(listener, sdid, body);
	}

	/**
	 * Each successful price or records reply replaces this with a new RewardDetail.
	 */
	public RewardDetail rewardInfo;

	/**
	 * Compares each PriceType code string with the decimal text of code, so 2 matches a type whose
	 * code is "2"; null when none match.
	 */
	public static PriceType findTypeByCode(int code) {
	    PriceType[] values;
	    int length = (values = PriceType.values()).length;
	    for (int i = 0; i < length; i++) {
	      PriceType type = values[i];
	      if (type.getCode().equals(code + "")) {
	        return type;
	      }
	    }
	    return null;
	}

}
