/*
 * Describes a GET share-status report whose URL comes from the caller and whose query is built
 * from phone, type and status.
 */
package com.quararex.youni.modules.share;

import com.quararex.youni.http.BaseRequest;

public class ShareStatusRequest extends BaseRequest {
	private static final long serialVersionUID = -6307036874651323123L;

	private String phone;
	private String type;
	private int status;
	
	public static ShareStatusRequest create(String url, String phone, String type, int status) {
		ShareStatusRequest req = new ShareStatusRequest();
		req.setUrl(url);
		req.setMethod("GET");
		req.phone = phone;
		req.type = type;
		req.status = status;

		return req;
	}

	@Override
    public final String getPath() {
		String phoneStr = "phone=" + phone;
		String typeStr = "type=" + type;
		String statusStr = "status=" + status;

		// E.g. phone ab12, type weibo and status 1 give phone=ab12&type=weibo&status=1. type is
		// appended without encoding.
		String path = phoneStr + "&" + typeStr + "&" + statusStr;
        return path;
    }
}
