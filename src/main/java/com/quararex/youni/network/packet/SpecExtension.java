/*
 * Writes an element with an optional empty offline child and an optional recipients child;
 * SpecProvider reads both back into the same fields.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;

public final class SpecExtension extends c {

	public String recipients;
	public boolean offline;

	public SpecExtension() {
		super("spec", "urn:xmpp:spec");
	}

	@Override
	public String d_() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(c()).append(" xmlns=\"").append(d()).append("\">");
		// offline true adds <offline/> before any recipients child, so the two children always
		// appear in this order.
		if(this.offline) {
			buf.append("<offline/>");
		}
		// Null and empty recipients both omit the child; a value such as a&b is written as
		// a&amp;b.
		if(this.recipients != null && !"".equals(this.recipients)) {
			buf.append("<recipients>").append(escape(this.recipients)).append("</recipients>");
		}
		buf.append("</").append(c()).append(">");
		return buf.toString();
	}

	/**
	 * Escapes the five XML special characters; null is returned unchanged.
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
