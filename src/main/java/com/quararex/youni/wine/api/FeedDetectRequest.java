package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpRequest2;
import com.quararex.youni.utils.AccountUtils;

public class FeedDetectRequest extends HttpRequest2 {
    public FeedDetectRequest() {
        setUrl("http://wine.y.sdo.com/feed/detect?sdid=" + AccountUtils.getNumAccount());
        setMethod("GET");
    }

    @Override
    public final String getPath() {
        return null;
    }
}
