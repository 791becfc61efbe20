/*
 * Builds a report on shared content as a query string. When the account has an id, a phone number
 * and a token can be made, the constructor adds sdid and token to the base URL. getPath then
 * appends phone, resourceId, commentId, type and encoded content to that URL. The setters must run
 * before getPath, which reads the fields as they stand.
 */
package com.quararex.youni.wine.api;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CipherUtils;

public class ShareReportRequest extends BaseRequest {
    private String resourceId;
    private String commentId;
    private String content;
    /**
     * 0 by default. It becomes 1 once setCommentId receives a non-empty id and is never set back
     * to 0.
     */
    private int type;

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setCommentId(String commentId) {
        // Null or empty ids are ignored, keeping the previous commentId and type.
        if (!TextUtils.isEmpty(commentId)) {
            this.commentId = commentId;
            type = 1;
        }
    }

    public final void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public ShareReportRequest(Context context) {
        super();
        setUrl(appendAuthParams("http://share.apps.y.sdo.com/report"));
        type = 0;
    }

    /**
     * 为 url 加上认证的参数。
     */
    private static String appendAuthParams(String url) {
        // Auth parameters are all or nothing. A missing id or phone, or a token that cannot be
        // made, returns the URL unchanged.
        String sdid = AccountUtils.getNumAccount();
        String phoneNumber = AccountUtils.getSelfPhoneNumber();
        if ((sdid == null) || ("".equalsIgnoreCase(sdid))
                || (phoneNumber == null) || (phoneNumber.length() == 0))
            return url;

        String key = SecurityManager.getStoredDes();
        String token = null;
        try {
            // An encryption error is printed and leaves token null, which then returns the bare
            // URL.
            token = CipherUtils.encrypt(sdid, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((token == null) || ("".equalsIgnoreCase(token)))
            return url;

        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // The base URL has no query yet, so the result is the base URL followed by
        // ?sdid=ID&token=TOKEN.
        if ((url.indexOf("?") < 0)) {
            sb.append("?");
        }
        sb.append("sdid=").append(sdid);
        sb.append("&token=").append(token);
        return sb.toString();
    }

    @Override
    public final String getPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // If auth was added, '?' is already present and '&' joins the next parameter. Otherwise
        // this opens the query, giving the base URL followed by ?phone=....
        if ((url.indexOf("?") < 0)) {
            sb.append("?");
        } else {
            sb.append("&");
        }
        sb.append("phone=").append(
                ApiRequests.encodeParam(AccountUtils.getSelfPhoneNumber()));
        // resourceId and commentId are appended as they are, so an unset field shows as the text
        // "null".
        sb.append("&resourceId=").append(resourceId);
        sb.append("&commentId=").append(commentId);
        sb.append("&type=").append(type);
        sb.append("&").append(encodeParam("content", content));

        return sb.toString();
    }
}
