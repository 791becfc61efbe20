/*
 * A multipart request whose getPath always returns null.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.MultipartRequest;

public class EmptyBodyRequest extends MultipartRequest {

	@Override
	public String getPath() {
		return null;
	}
}
