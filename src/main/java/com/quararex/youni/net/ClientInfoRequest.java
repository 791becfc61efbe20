package com.quararex.youni.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ClientInfoRequest extends ApiMessage {
	
	private static final String TAG = ClientInfoRequest.class.getSimpleName();
	private static final long serialVersionUID = -643662232748941498L;
	private String sdid;
	private String phone;
	private long timestamp;

	public final String appVersion = "1.0.0";
	public final int osType = 0;
	private int versionCode;

	/**
	 * If the package lookup fails, versionCode keeps its default of zero and construction still
	 * succeeds.
	 */
	public ClientInfoRequest(Context context) {
		PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode =  packageInfo.versionCode;
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
	}

	public String buildQuery(){
		StringBuffer buffer = new StringBuffer();
		// sdid and phone are appended bare, without a key or encoding, so their values must
		// already hold any needed name and form.
		buffer.append(sdid);
		buffer.append("&");
		buffer.append(phone);
		buffer.append("&");
		buffer.append("timestamp=").append(timestamp);
		buffer.append("&");
		buffer.append("v=").append(appVersion);
		buffer.append("&");
		buffer.append("youniVersion=").append(versionCode);
		buffer.append("&");
		// This writes "osType =0", with a space before the equals sign, not "osType=0".
		buffer.append("osType").append(" =").append(osType);
		return buffer.toString();
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setSdid(String sdid) {
		this.sdid = sdid;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getVersionCode() {
		return versionCode;
	}

}
