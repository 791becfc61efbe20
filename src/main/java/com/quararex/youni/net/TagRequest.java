package com.quararex.youni.net;

public final class TagRequest extends ApiMessage {

    @Override
    public String buildQuery() {
        // Concatenating with "" turns a null result into the text "null".
        return "" + ApiRequests.getSignedParams();
    }

}
