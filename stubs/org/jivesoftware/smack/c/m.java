// Stand-in for the XMPP library's stanza error (obfuscated org.jivesoftware.smack.c.m):
// <error code="..." type="..."><condition/>...extensions</error>.
package org.jivesoftware.smack.c;

import java.util.ArrayList;
import java.util.List;

public class m {
	private final int code;
	private final String type;
	private final String condition;
	private final String message;
	private final List<g> extensions = new ArrayList<g>();

	public m(int code, String type, String condition, String message, List<g> extensions) {
		this.code = code;
		this.type = type;
		this.condition = condition;
		this.message = message;
		if (extensions != null) {
			this.extensions.addAll(extensions);
		}
	}

	public m(int code, String condition) {
		this(code, "cancel", condition, null, null);
	}

	/** Condition, e.g. "not-authorized". */
	public String a() {
		return condition;
	}

	/** Numeric code. */
	public int b() {
		return code;
	}

	/** Text of the error, if any. */
	public String c() {
		return message;
	}

	/** An extension of the error by element name and namespace. */
	public synchronized g a(String elementName, String namespace) {
		for (g ext : extensions) {
			// A null name or namespace throws here once an extension is present; Smack returns
			// null.
			if (elementName.equals(ext.c()) && namespace.equals(ext.d())) {
				return ext;
			}
		}
		return null;
	}

	public String d() {
		StringBuilder buf = new StringBuilder("<error code=\"").append(code).append("\"");
		if (type != null) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");
		if (condition != null) {
			buf.append("<").append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
		}
		if (message != null) {
			buf.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">")
					.append(org.jivesoftware.smack.f.g.e(message)).append("</text>");
		}
		for (g ext : extensions) {
			buf.append(ext.d_());
		}
		buf.append("</error>");
		return buf.toString();
	}

	@Override
	public String toString() {
		// Smack's own text is condition(code) then the message; this stub gives code, condition
		// and message.
		return code + (condition != null ? " " + condition : "") + (message != null ? ": " + message : "");
	}
}
