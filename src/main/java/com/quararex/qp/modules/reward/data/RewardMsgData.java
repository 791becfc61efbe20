/*
 * Holds one reward message, set once by the constructor: the sending record, the gift's name and
 * id, and the message text.
 */
package com.quararex.qp.modules.reward.data;

import com.quararex.qp.api.reward.RewardRecord;

public final class RewardMsgData {
	public RewardRecord sender;
	public String giftName;
	public String giftId;
	public String message;

	public RewardMsgData(RewardRecord msgData, String name, String feedId, String comment) {
		sender = msgData;
		giftName = name;
		giftId = feedId;
		message = comment;
	}
}
