/*
 * Response handler whose body parsing and begin hook both do nothing, so any reply is accepted and
 * discarded.
 */
package com.quararex.youni.net;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

public class NoOpResponse extends BaseResponse  {

	@Override
	public final void parseBody(String body) throws HttpException {
	}

	@Override
	public final void begin() {
	}

}
