/*
 * Multipart request type whose getPath always returns null, so it builds no JSON or query text.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.MultipartRequest;

public class EmptyRequest extends MultipartRequest {

    @Override
    public final String getPath() {
        return null;
    }
}
