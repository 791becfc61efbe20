/*
 * Builds one self-closing reply element in the reply.iccs.sdo namespace and picks among three
 * attribute sets: without a replyTo it sends only mid and status, with a replyTo it adds to and
 * mtype, and with a code as well it appends code. ReceiptIQProvider fills the same public fields
 * from an incoming reply. Every attribute value passes through escape first.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.d;

/**
 * IQ packet that indicate message's receipt status
 */
public final class ReceiptIQ extends d
{
	/**
	 * The string fields start empty; code starts null, which c() treats the same as empty.
	 */
	public String messageId ="";
	public String status = "";
	public String replyTo ="";
	public String messageType = "";
	public String code;

    public ReceiptIQ()
	{

    }
	
    public String c()
	{
        StringBuilder buf = new StringBuilder();
		// Null or empty replyTo picks the short form: messageId m1 and status ok give <reply
		// xmlns="reply.iccs.sdo" mid="m1" status="ok"/>, ignoring messageType and code.
		if(replyTo == null || replyTo.equals(""))
		{
			buf.append("<reply xmlns=\"reply.iccs.sdo\" mid=\"");
			buf.append(escape(messageId));
			buf.append("\" status=\"");
			buf.append(escape(status)).append("\"");
			buf.append("/>");
			
		}
		else
		{
			// With a replyTo set, code decides whether a code attribute is added; null and empty
			// both leave it out.
			if(code == null || code.equals(""))
			{
				buf.append("<reply xmlns=\"reply.iccs.sdo\" mid=\"");
				buf.append(escape(messageId));
				buf.append("\" to=\"");
				buf.append(escape(replyTo)).append("\" ");
				buf.append(" status=\"");
				buf.append(escape(status)).append("\" ");				
				buf.append(" mtype=\"");
				buf.append(escape(messageType)).append("\"");
				buf.append("/>");
				
			}
			else
			{
				buf.append("<reply xmlns=\"reply.iccs.sdo\" mid=\"");
				buf.append(escape(messageId));
				buf.append("\" to=\"");
				buf.append(escape(replyTo)).append("\" ");
				buf.append(" status=\"");
				buf.append(escape(status)).append("\" ");					
				buf.append(" mtype=\"");
				buf.append(escape(messageType)).append("\"");
				buf.append(" code=\"");
				buf.append(escape(code)).append("\"");
				buf.append("/>");
				
			}			
		}
		return buf.toString();
	}


	/**
	 * Entity-encodes the five XML special characters, so "x" becomes &quot;x&quot;; null comes
	 * back as null.
	 */
	private static String escape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Debug dump of the four main fields followed by the results of the inherited accessor calls,
	 * including a(), and then super.toString().
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ReceiptIQ [mMid=");
		builder.append(messageId);
		builder.append(", mReplyto=");
		builder.append(replyTo);
		builder.append(", mType=");
		builder.append(messageType);
		builder.append(", status=");
		builder.append(status);
		builder.append(", getType()=");
		builder.append(e());
		builder.append(", toXML()=");
		builder.append(a());
		builder.append(", getPacketID()=");
		builder.append(g());
		builder.append(", getTo()=");
		builder.append(h());
		builder.append(", getFrom()=");
		builder.append(i());
		builder.append(", getError()=");
		builder.append(j());
		builder.append(", getExtensions()=");
		builder.append(k());
		builder.append(", getPropertyNames()=");
		builder.append(l());
		builder.append(", getExtensionsXML()=");
		builder.append(m());
		builder.append(", getXmlns()=");
		builder.append(n());
		builder.append(", hashCode()=");
		builder.append(hashCode());
		builder.append(", getClass()=");
		builder.append(getClass());
		builder.append(", toString()=");
		builder.append(super.toString());
		builder.append("]");
		return builder.toString();
	}

}
