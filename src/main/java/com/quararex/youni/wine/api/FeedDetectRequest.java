/*
 * Builds a GET request with the numeric account id in the query string. Its getPath returns null,
 * so no JSON text is built.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class FeedDetectRequest extends BaseRequest {
    public FeedDetectRequest() {
        setUrl("http://wine.y.sdo.com/feed/detect?sdid=" + AccountUtils.getNumAccount());
        setMethod("GET");
    }

    @Override
    public final String getPath() {
        return null;
    }
}
