/*
 * Builds a fixed forwarded element around the text returned by the nested object's a(), for
 * sending.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;
import org.jivesoftware.smack.c.e;

public final class ForwardedExtension extends c {

	private e payload;

	public ForwardedExtension() {
		super("forwarded", "urn:xmpp:forward:0");
	}

	public final void setPayload(e payload) {
		this.payload = payload;
	}

	@Override
	public String d_() {
		StringBuilder buf = new StringBuilder();
		buf.append("<forwarded xmlns=\"urn:xmpp:forward:0\">");
		// With no payload the element is written empty: <forwarded
		// xmlns="urn:xmpp:forward:0"></forwarded>.
		if (this.payload != null) {
			buf.append(this.payload.a());
		}
		buf.append("</forwarded>");
		return buf.toString();
	}

}
