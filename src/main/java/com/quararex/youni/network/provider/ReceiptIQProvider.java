/*
 * Reads a reply element's five attributes into a ReceiptIQ and then consumes events until that
 * reply's end tag.
 */
package com.quararex.youni.network.provider;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.d.a_2;
import org.xmlpull.v1.XmlPullParser;

import com.quararex.youni.network.packet.ReceiptIQ;

/**
 * IQ提供器，用于解析ICCS服务器返回的回执始实体
 */
public final class ReceiptIQProvider  implements a_2 {
    public ReceiptIQProvider(){
    	
    }
	public d a(XmlPullParser parser) throws Exception {
    	ReceiptIQ receiptIQ = new ReceiptIQ();
		
        if(parser.getName().equals("reply"))
		{
        	// Each missing attribute is stored as null; ReceiptIQ.c() treats a null replyTo or
        	// code like an empty one.
        	receiptIQ.messageId = parser.getAttributeValue("","mid");
        	receiptIQ.replyTo = parser.getAttributeValue("","to");
        	receiptIQ.status = parser.getAttributeValue("","status");
        	receiptIQ.messageType = parser.getAttributeValue("","mtype");
        	receiptIQ.code = parser.getAttributeValue("","code");
		}
        
        boolean done = false;
		// Skips any nested content; for a self-closing <reply/> the first next() already returns
		// its end tag.
		while (!done) {
			int eventType = parser.next();
			if(eventType == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals("reply"))
					done = true;
			}
		}
		return receiptIQ;
	}
}
