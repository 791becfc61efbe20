/*
 * Query reply type: an SDPResult carrying a QueryResult in result.
 */
package com.quararex.qp.api.sdk;

import com.quararex.qp.api.spread.sdp.modules.SDPResult;

public class PayQueryResp extends SDPResult {
	public QueryResult result;

}
