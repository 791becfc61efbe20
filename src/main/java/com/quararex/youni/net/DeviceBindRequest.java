package com.quararex.youni.net;

import android.text.TextUtils;

import java.net.URLEncoder;

public final class DeviceBindRequest extends ApiMessage {
	
	private String sdid;
	
	private String phone;
	
	public DeviceBindRequest(String sdid, String phone){
		this.sdid = sdid;
		this.phone = phone;
	}

	@Override
	public String buildQuery() {
		StringBuffer buffer = new StringBuffer();
		// Without sdid the query starts with "&phone=".
		if(!TextUtils.isEmpty(sdid)){
			buffer.append("sdid=").append(URLEncoder.encode(sdid));
		}
		if(!TextUtils.isEmpty(phone)){
			buffer.append("&phone=").append(URLEncoder.encode(phone));
		}
		return buffer.toString();
	}

}
