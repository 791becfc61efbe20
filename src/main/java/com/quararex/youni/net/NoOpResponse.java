package com.quararex.youni.net;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.HttpResponse3;

/**
 * Response handler that ignores the body entirely.
 */
public class NoOpResponse extends HttpResponse3  {

	@Override
	public final void parseBody(String body) throws HttpException {
	}

	@Override
	public final void begin() {
	}

}
