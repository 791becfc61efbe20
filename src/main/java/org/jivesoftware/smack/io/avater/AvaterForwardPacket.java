/*
 * Carries a chat stanza as XML inside an extension body. Writing puts id, from and to ahead of the
 * XML and leaves them out of the XML itself. Reading takes those three back, parses the XML into a
 * message, iq or presence object and passes the three values to it again.
 */
package org.jivesoftware.smack.io.avater;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.AvaterConnection;
import org.jivesoftware.smack.c.f;
import org.jivesoftware.smack.f.e;
import org.jivesoftware.smack.io.b_2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AvaterForwardPacket extends AvaterPacketHeader {
	private static final long serialVersionUID = -6100178059841927063L;
	
	/**
	 * Set only by the reading constructor; parsePacket passes it on for iq stanzas.
	 */
	public AvaterConnection connection;
	public f packet;
	
	public String id;
	public String from;
	public String to;

	@Override
	protected final void b(b_2 buffer) throws UnsupportedEncodingException {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		id = out.d(1);
		from = out.d(1);
		to = out.d(1);
		packet = parsePacket(readString(out));
		packet.f(id);
		packet.h(from);
		packet.g(to);
	}

	@Override
	protected final void c(b_2 buffer) throws UnsupportedEncodingException {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		String xml = null;
		out.a(id, 1);
		out.a(from, 1);
		out.a(to, 1);
		if (packet != null) {
			// Other code synchronized on the same packet never sees the placeholder id and null
			// addresses used during serialization.
			synchronized (packet) {
				packet.f("ID_NOT_AVAILABLE");
				packet.h(null);
				packet.g(null);
				xml = packet.a();
				packet.f(id);
				packet.h(from);
				packet.g(to);
			}
			// writeString also marks the header as having an extension and may compress the XML.
			writeString(out,xml);
		}
	}

	public AvaterForwardPacket(AvaterConnection conn){
		connection = conn;
	}
	
	public AvaterForwardPacket(f p){
		packet = p;
		id = p.g();
		from = p.i();
		to = p.h();
		// Only this constructor sets a type; the other one leaves protocolType to the header read.
		protocolType = (byte)0x1f;
	}
	
	private f parsePacket(String xmlpacket) {
		f packet = null;
		// Null or empty input yields null without creating a parser.
		if (xmlpacket == null || xmlpacket.length() == 0)
			return packet;
		try {
			// Get a parser factory
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			// Get a parser
			XmlPullParser parser = factory.newPullParser();
			// Turn on name space parsing
			parser.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					true);
			// Set input
			parser.setInput(new StringReader(xmlpacket));

			int eventType = parser.getEventType();
			// Skips events until the first start tag named message, iq or presence. Other elements
			// are passed over, so a stanza nested inside one is still found.
			do {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("message")) {
						packet = e.a(parser);
						return packet;
					} else if (parser.getName().equals("iq")) {
						packet = e.a(parser,this.connection);
						return packet;
					} else if (parser.getName().equals("presence")) {
						packet = e.b(parser);
						return packet;
					}
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (Exception ex) {
			// A parse error is printed and null is returned, because packet is assigned only right
			// before returning.
			ex.printStackTrace();
		}
		return packet;
	}
	
	@Override
	public final String toString(){
		return super.toString()+"  Body:{id = "+id+", from = "+from+", to = "+to+", packet = "+(packet==null?null:(packet+"}"));
	}

}
