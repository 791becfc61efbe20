/*
 * Writes an element whose tag and namespace come from c() and d(), with a type attribute and one
 * child per name listed by e(); MessageProvider fills the same fields when reading.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;

public final class MessageExtension extends c {

	public String type = "";

	public MessageExtension() {
		super("m", "sd:iccs:m");
	}

	@Override
	public String d_() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(c()).append(" xmlns=\"").append(d()).append("\"")
				.append(" type=\"").append(escape(type)).append("\">");
		// Each name from e() becomes a child element whose text is the escaped value from a(name).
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
	 * Replaces the five XML special characters with entities and keeps every other char, so Tom's
	 * <b> becomes Tom&apos;s &lt;b&gt;; null stays null.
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
