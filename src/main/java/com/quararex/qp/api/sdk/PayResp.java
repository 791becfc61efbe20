/*
 * Pay reply type; Gson maps the JSON "result" member to payResult.
 */
package com.quararex.qp.api.sdk;

import com.google.gson.annotations.SerializedName;
import com.quararex.qp.api.spread.sdp.modules.SDPResult;

public class PayResp extends SDPResult {

	@SerializedName("result")
	public PayResult payResult;

}
