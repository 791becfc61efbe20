/*
 * Delegates all reading to RewardMessage.parseXml on the same parser and stores the result in a
 * new PayExtension, whose output then also comes from that object.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.g;
import org.jivesoftware.smack.d.b_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.qp.modules.reward.RewardMessage;
import com.quararex.youni.network.packet.PayExtension;

public final class PayProvider implements b_2 {

	@Override
	public g a(XmlPullParser parser) throws Exception {
		PayExtension ext = new PayExtension();
		RewardMessage payment = new RewardMessage();
		payment.parseXml(parser);
		ext.payment = payment;
		return ext;
	}
}
