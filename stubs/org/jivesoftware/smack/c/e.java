// Stand-in for the XMPP library's message stanza (obfuscated org.jivesoftware.smack.c.e):
// type, subject, body, thread, language, a room card, and the extensions of its base class.
package org.jivesoftware.smack.c;

public class e extends f {
	/** Message type. */
	public enum b_2 {
		normal, chat, groupchat, headline, error;

		public static b_2 a(String type) {
			try {
				return type == null ? normal : valueOf(type);
			} catch (IllegalArgumentException ex) {
				return normal;
			}
		}
	}

	private b_2 type = b_2.normal;
	private String subject;
	private String body;
	private String thread;
	private String language;
	private String card;

	public e() {
	}

	public e(String to, b_2 type) {
		g(to);
		a(type);
	}

	public b_2 b() {
		return type;
	}

	public void a(b_2 type) {
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null.");
		}
		this.type = type;
	}

	public String c() {
		return subject;
	}

	public void a(String subject) {
		this.subject = subject;
	}

	/** The room card (avatar url) of a room configuration message. */
	public String d() {
		return card;
	}

	public void b(String card) {
		this.card = card;
	}

	public String e() {
		return body;
	}

	public void c(String body) {
		this.body = body;
	}

	public String f() {
		return language;
	}

	public void e(String language) {
		this.language = language;
	}

	public String o() {
		return thread;
	}

	public void d(String thread) {
		this.thread = thread;
	}

	@Override
	public String a() {
		StringBuilder buf = new StringBuilder("<message");
		a(buf);
		if (language != null) {
			buf.append(" xml:lang=\"").append(language).append("\"");
		}
		if (type != b_2.normal) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");
		if (subject != null) {
			buf.append("<subject>").append(org.jivesoftware.smack.f.g.e(subject)).append("</subject>");
		}
		if (body != null) {
			buf.append("<body>").append(org.jivesoftware.smack.f.g.e(body)).append("</body>");
		}
		if (thread != null) {
			buf.append("<thread>").append(thread).append("</thread>");
		}
		if (card != null) {
			buf.append("<card>").append(org.jivesoftware.smack.f.g.e(card)).append("</card>");
		}
		if (type == b_2.error && j() != null) {
			buf.append(j().d());
		}
		buf.append(m());
		buf.append("</message>");
		return buf.toString();
	}

	/** The stanza as XML, as it goes on the wire or into an upload form. */
	public String encode() {
		return a();
	}
}
