/*
 * Writes an element named and namespaced by c() and d() with a type attribute, defaulting to
 * resource, and one escaped child per name from e(); ResourceProvider reads the same shape back.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;

public final class ResourceExtension extends c {

	/**
	 * Replaced by ResourceProvider with the incoming type attribute, which is null when that
	 * attribute is absent.
	 */
	public String type = "resource";

	public ResourceExtension() {
		super("w", "sd:push:w");
	}

	@Override
	public String d_() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(c()).append(" xmlns=\"").append(d()).append("\"")
				.append(" type=\"").append(escape(type)).append("\">");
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
	 * Escapes <, >, &, double and single quotes, so a<b becomes a&lt;b.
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
