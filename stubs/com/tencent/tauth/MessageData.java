// Stand-in for the Tencent open SDK's UI error (com.tencent.tauth, obfuscated name).
package com.tencent.tauth;

public class MessageData {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public MessageData(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
