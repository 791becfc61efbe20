/*
 * Writes a notification element with type and app attributes plus one escaped child per name from
 * e(); PushProvider fills type, app, display, alert and the children when reading.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;

public final class PushNotification extends c {

	/**
	 * type and app start as empty strings so a new instance writes empty attributes; PushProvider
	 * overwrites them with null when an attribute is absent.
	 */
	public String type = "";
	public String app = "";
	public String display;
	public String alert;

	public PushNotification() {
		super("n", "sd:push:n");
	}

	@Override
	public String d_() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(c()).append(" xmlns=\"").append(d()).append("\"")
				.append(" type=\"").append(escape(type)).append("\"").append(" app=\"")
				.append(escape(app)).append("\">");
		for (String name : e()) {
			String value = a(name);
			buf.append("<").append(name).append(">");
			buf.append(escape(value));
			buf.append("</").append(name).append(">");
		}
		buf.append("</").append(c()).append(">");
		return buf.toString();
	}

	/**
	 * Same five-entity replacement as the other packets: a&b becomes a&amp;b, and null returns
	 * null.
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

}
