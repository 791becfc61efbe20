/*
 * Carries a RewardMessage set by PayProvider and writes it through that object's toXml(), falling
 * back to the superclass output when the field is unset.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;

import com.quararex.qp.modules.reward.RewardMessage;

public final class PayExtension extends c {
	public RewardMessage payment;

	public PayExtension() {
		super("pay", "sd:push:pay");
	}

	@Override
	public String d_() {
		if(payment != null) {
			return payment.toXml();
		}
		
		return super.d_();
	}
}
