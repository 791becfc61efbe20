package com.quararex.youni.net;

import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.utils.AccountUtils;

public final class FeedSyncRequest extends ApiMessage {

	private String toNode;
	private long timestamp;
	private int direction;
	/**
	 * Defaults fetch 50 items incrementally; direction 0 keeps incremental at 1 and direction 1
	 * sets it to 0.
	 */
	private int incremental = 1;
	private int size = 50;
	
	public FeedSyncRequest() {
	  
	}

	@Override
	public String buildQuery() {
		String myPhone = AccountUtils.getSelfPhoneNumber();
		String myNode = PhoneNumberNormalizer.normalize(myPhone,myPhone);
		// toNode is normalized relative to the own number.
		String toNode = PhoneNumberNormalizer.normalize(this.toNode,myPhone);
		StringBuffer buffer = new StringBuffer();
		buffer.append("node=").append(myNode).append("&");
		buffer.append("toNode=").append(toNode).append("&");
		buffer.append("timestamp=").append(timestamp).append("&");
		buffer.append("direction=").append(direction).append("&");
		buffer.append("incremental=").append(incremental).append("&");
		buffer.append("size=").append(size);
		return buffer.toString();
	}


	public String getToNode() {
		return toNode;
	}

	public void setToNode(String toNode) {
		this.toNode = toNode;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
		// Any other direction leaves incremental unchanged.
		switch(direction){
		case 0: 
			incremental = 1;
			break;
		case 1:
			incremental = 0;
			break;
		}
	}
}
