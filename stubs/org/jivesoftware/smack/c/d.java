// Stand-in for the XMPP library's IQ stanza (obfuscated org.jivesoftware.smack.c.d):
// <iq type="get|set|result|error"> around the child element that subclasses write.
package org.jivesoftware.smack.c;

public abstract class d extends f {
	/** IQ type: a get, b set, c result, d error. */
	public enum a_2 {
		a("get"), b("set"), c("result"), d("error");

		private final String value;

		a_2(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static a_2 a(String type) {
			for (a_2 t : values()) {
				if (t.value.equalsIgnoreCase(type)) {
					return t;
				}
			}
			return null;
		}
	}

	private a_2 type = a_2.a;

	public a_2 e() {
		return type;
	}

	public void a(a_2 type) {
		this.type = type == null ? a_2.a : type;
	}

	/** The child element, or null. */
	public abstract String c();

	@Override
	public String a() {
		StringBuilder buf = new StringBuilder("<iq");
		a(buf);
		buf.append(" type=\"").append(type).append("\">");
		String child = c();
		if (child != null) {
			buf.append(child);
		}
		buf.append(m());
		if (j() != null) {
			buf.append(j().d());
		}
		buf.append("</iq>");
		return buf.toString();
	}

	/** A result or error reply addressed back to the sender of request. */
	public static d a(final d request, final String childXml, m error) {
		d reply = new d() {
			@Override
			public String c() {
				return childXml;
			}
		};
		reply.a(error == null ? a_2.c : a_2.d);
		reply.f(request.g());
		reply.g(request.i());
		reply.h(request.h());
		reply.a(error);
		return reply;
	}
}
