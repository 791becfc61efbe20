/*
 * Sends reward requests through the inherited HttpGateway and writes parsed replies into the
 * owning ResourceGateway. Every request is a POST built with RequestBuilder, carrying the sdid,
 * and paired with a handler that receives the listener, this call state and the gateway. Price and
 * records replies use custom handlers that check the OK status, fill gateway2.rewardInfo, then
 * call onSuccess; boost and record-query replies use the base ApiResponseHandler.
 */
package com.quararex.qp.api.reward;

import android.text.TextUtils;

import com.quararex.qp.api.ApiCallState;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.ApiResponseHandler;
import com.quararex.qp.api.http.HttpGateway;
import com.quararex.qp.api.http.JsonResult;
import com.quararex.qp.api.spread.SpreadSession.PriceType;
import com.quararex.qp.api.spread.params.ResultCode;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.youni.wine.modules.awards.model.RewardDetail;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResourceRequester extends ApiCallState {

	public ResourceRequester(ResourceGateway resourceGateway, HttpGateway gateway) {
		super(gateway);
		this.gateway2 = resourceGateway;
	}

	/**
	 * The ResourceGateway whose rewardInfo the callbacks write, separate from the inherited HTTP
	 * gateway.
	 */
	private final ResourceGateway gateway2;

	private final class PriceCallback extends ApiResponseHandler<ResourceGateway> {

		public PriceCallback(ApiListener listener, ApiCallState state, ResourceGateway client) {
			super(listener, state, client);
		}

		@Override
		public final void handleBizResponse(JsonResult result)
				throws Exception {
			String code = result.getJson().optString(ResultCode.OK.getKey());
			// A missing or non-OK status goes to handleBizFailure and rewardInfo is left as it
			// was.
			if (TextUtils.isEmpty(code) || !code.equals(ResultCode.OK.getValue())) {
				handleBizFailure(result);
				return;
			}
			try {
				// A missing price field makes the BigDecimal constructor throw, and the exception
				// propagates out of handleBizResponse.
				BigDecimal each = new BigDecimal(result.getJson().optString("perForwardPrice"));
				// Keeps at most two decimals by truncation: 12.345 becomes 12.34, while 12.3 stays
				// 12.3 because the scale is only ever reduced.
				each = each.setScale(Math.min(each.scale(), 2), BigDecimal.ROUND_DOWN);
				ResourceRequester.this.gateway2.rewardInfo = new RewardDetail();
				ResourceRequester.this.gateway2.rewardInfo.amount = each;
				BigDecimal total = new BigDecimal(result.getJson().optString(
						"totalPrice"));
				total = total.setScale(Math.min(total.scale(), 2), BigDecimal.ROUND_DOWN);
				ResourceRequester.this.gateway2.rewardInfo.limit = total;
				BigDecimal rest = new BigDecimal(result.getJson().optString(
						"restPrice"));
				rest = rest.setScale(Math.min(rest.scale(), 2), BigDecimal.ROUND_DOWN);
				ResourceRequester.this.gateway2.rewardInfo.threshold = rest;
				// type becomes null when no PriceType matches the code.
				PriceType temp = ResourceGateway.findTypeByCode(result.getJson().optInt("priceType"));
				ResourceRequester.this.gateway2.rewardInfo.type = temp;
				listener.onSuccess();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	public final void postPriceQuery(ApiListener listener, String sdid, String body) {
		// Price query: the reply fills amount, limit, threshold and type.
		gateway.send(new RequestBuilder()
				.setUrl(ApiEndpoints.selectResourceOfRewardUrl)
				.setMethod("POST")
				.setSdid(sdid)
				.setBody(body)
				.build(),
				new PriceCallback(listener, this, gateway2));
	}

	private final class RecordsCallback extends ApiResponseHandler<ResourceGateway> {

		public RecordsCallback(ApiListener listener, ApiCallState state, ResourceGateway client) {
			super(listener, state, client);
		}

		@Override
		public final void handleBizResponse(JsonResult result)
				throws Exception {
			String code = result.getJson().optString(ResultCode.OK.getKey());
			if ((TextUtils.isEmpty(code))
					|| (!code.equals(ResultCode.OK.getValue()))) {
				handleBizFailure(result);
				return;
			}
			try {
				ResourceRequester.this.gateway2.rewardInfo = new RewardDetail();
				ResourceRequester.this.gateway2.rewardInfo.items = new ArrayList<RewardResource>();
				// One RewardResource is added per resourceRecords entry that has a rewardRecords
				// array; other entries are skipped, and a missing resourceRecords leaves items
				// empty but still reports success.
				JSONArray jsonobj = result.getJson().optJSONArray("resourceRecords");
				if (jsonobj != null) {
					for (int i = 0; i < jsonobj.length(); i++) {
						JSONArray jsonobj1 = jsonobj.getJSONObject(i).optJSONArray("rewardRecords");
						if (jsonobj1 != null) {
							RewardResource dest = new RewardResource();
							for (int j = 0; j < jsonobj1.length(); j++) {
								JSONObject jsonobj2 = jsonobj1.getJSONObject(j);
								RewardRecord temp = new RewardRecord();
								temp.name = jsonobj2.optString("name");
								temp.timestamp = jsonobj2.optLong("timestamp");
								// A missing price reads as NaN.
								double priceDou = jsonobj2.optDouble("price");
								temp.price = priceDou;
								temp.picUrl = jsonobj2.optString("picUrl");
								temp.sdid = jsonobj2.optString("sdid");
								temp.toName = jsonobj2.optString("toName");
								temp.toSdid = jsonobj2.optString("toSdid");
								temp.toPicUrl = jsonobj2.optString("toPicUrl");
								dest.records.add(temp);
							}
							double rewardTotalPrice = jsonobj.getJSONObject(i).optDouble("rewardTotalPrice");
							// Stored as the double's text: 12.5 gives "12.5", 10 gives "10.0", and
							// a missing value gives "NaN".
							dest.totalPrice = rewardTotalPrice + "";
							dest.resourceId = jsonobj.getJSONObject(i).optString("resourceId");
							ResourceRequester.this.gateway2.rewardInfo.items.add(dest);
						}
					}
				}
				listener.onSuccess();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	public final void postRewardRecords(ApiListener listener, String sdid, String body) {
		// Top-reward query: the reply fills rewardInfo.items.
		gateway.send(new RequestBuilder()
				.setUrl(ApiEndpoints.listResourceTopRewardUserUrl)
				.setMethod("POST")
				.setSdid(sdid)
				.setBody(body)
				.build(),
				new RecordsCallback(listener, this, gateway2));
	}

	public final void postBoost(ApiListener listener, String sdid, String body) {
		// Boost and record query use the base handler, with no reply parsing in this class.
		gateway.send(new RequestBuilder()
				.setUrl(ApiEndpoints.boostResourceUrl)
				.setMethod("POST")
				.setSdid(sdid)
				.setBody(body)
				.build(),
				new ApiResponseHandler<ResourceGateway>(listener, this, gateway2));
	}

	public final void postRecordQuery(String sdid, ApiListener listener,
			String body) {
		gateway.send(new RequestBuilder()
				.setUrl(ApiEndpoints.recMoneyDldRewardUrl)
				.setMethod("POST")
				.setSdid(sdid)
				.setBody(body)
				.build(),
				new ApiResponseHandler<ResourceGateway>(listener, this, gateway2));
	}
}
