/*
 * Parses a JSON account-info reply into a result code and an AppDetail record. The constructor
 * creates the AppDetail up front, so getAccountInfo never returns null, even when the reply fails.
 * parseBody fills the record only when the code is 0; otherwise it keeps its default values.
 */
package com.quararex.youni.modules.chat;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.net.model.AppDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoResponse extends BaseResponse {

	private static final long serialVersionUID = -7439338552634319429L;
	private int resultCode;
    private AppDetail accountInfo;

    public AccountInfoResponse() {
        accountInfo = new AppDetail();
    }

	public final int getResultCode() {
		return resultCode;
	}

	public final AppDetail getAccountInfo() {
		return accountInfo;
	}

	@Override
	public final void begin() {
	}

	@Override
	public final void parseBody(String body) throws HttpException {
		try {
			// The body goes through stripControlChars before JSONObject parses it.
			body = stripControlChars(body);
			JSONObject result = new JSONObject(body);
			// resultCode is required: if it is missing or not an int, getInt throws JSONException,
			// which surfaces as HttpException.
			resultCode = result.getInt("resultCode");
			if(resultCode == 0)
			{
				// Account fields map onto AppDetail setters as written here, not by matching
				// names. optString and optLong give empty text or 0 for a missing key, so missing
				// fields never throw.
				accountInfo.setTitle(result.optString("numAccount"));
				accountInfo.setAuthor(result.optString("nickname"));
				accountInfo.setVersion(result.optString("signature"));
				accountInfo.setIcon(result.optString("headImgUrl"));
				accountInfo.setPackageName(result.optString("mobile"));
				accountInfo.setDescription(result.optString("email"));
				accountInfo.setSize(result.optLong("updateTime"));
				accountInfo.setUrl(result.optString("nick"));
				// installed is true only when act is exactly "1". When act is absent, installed
				// keeps its default.
				if(result.has("act"))
					accountInfo.setInstalled("1".equals(result.optString("act")));
				if(result.has("rank"))
					accountInfo.setStatus(result.getInt("rank"));
			}
			
		} catch (JSONException e) {
			throw new HttpException(e);
		}
	}

}
