// Stand-in for the XMPP library's XML stream connection (org.jivesoftware.smack.XMPPConnection):
// an XMPP client stream (RFC 6120) over TCP with SASL PLAIN login, resource binding and an
// initial presence.
package org.jivesoftware.smack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.jivesoftware.smack.f.e;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMPPConnection extends SmackConnection {
	private static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";

	static {
		org.jivesoftware.smack.d.c.a().a("bind", BIND_NS, new org.jivesoftware.smack.d.a_2() {
			public org.jivesoftware.smack.c.d a(XmlPullParser parser) throws Exception {
				Bind bind = new Bind();
				int depth = parser.getDepth();
				while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
					if (parser.getEventType() == XmlPullParser.START_TAG && "jid".equals(parser.getName())) {
						bind.jid = parser.nextText();
					}
				}
				return bind;
			}
		});
	}

	/** Resource binding request and result. */
	static final class Bind extends org.jivesoftware.smack.c.d {
		String resource;
		String jid;

		@Override
		public String c() {
			StringBuilder buf = new StringBuilder("<bind xmlns=\"" + BIND_NS + "\">");
			if (resource != null) {
				buf.append("<resource>").append(org.jivesoftware.smack.f.g.e(resource)).append("</resource>");
			}
			return buf.append("</bind>").toString();
		}
	}

	private XmlPullParser parser;
	private final LinkedBlockingQueue<Object> streamEvents = new LinkedBlockingQueue<Object>();
	private String streamId;

	public XMPPConnection(g config) {
		super(config);
	}

	public String u() {
		return streamId;
	}

	private void openHeader() throws IOException {
		String header = "<?xml version='1.0'?><stream:stream to=\"" + config.c()
				+ "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
		synchronized (writeLock) {
			out.write(header.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	private XmlPullParser newParser() throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// a reader, so that nothing is read before the first next()
		p.setInput(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		return p;
	}

	@Override
	protected void openStream() throws Exception {
		streamEvents.clear();
		parser = newParser();
		openHeader();
	}

	@Override
	protected void afterStart() throws w {
		waitFor("features");
	}

	private Object waitFor(String event) throws w {
		Object result;
		try {
			result = streamEvents.poll(u.b(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			result = null;
		}
		if (result == null) {
			throw new w("No response from the server.");
		}
		if (result instanceof w) {
			throw (w) result;
		}
		if (!event.equals(result)) {
			throw new w("Unexpected " + result + " from the server.");
		}
		return result;
	}

	public void a(String username, String password, String resource) throws w {
		if (!connected) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			throw new IllegalStateException("Already logged in to server.");
		}
		byte[] plain = ("\0" + username + "\0" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8);
		String auth = "<auth xmlns=\"" + SASL_NS + "\" mechanism=\"PLAIN\">"
				+ new String(Base64.encodeBase64(plain), StandardCharsets.US_ASCII) + "</auth>";
		try {
			synchronized (writeLock) {
				out.write(auth.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			waitFor("success");
			openHeader();
		} catch (IOException e) {
			throw new w("Login failed", e);
		}
		waitFor("features");

		Bind bind = new Bind();
		bind.a(org.jivesoftware.smack.c.d.a_2.b);
		bind.resource = resource;
		k collector = a(new org.jivesoftware.smack.b.f(bind.g()));
		a(bind);
		org.jivesoftware.smack.c.f response = collector.a(u.b());
		collector.a();
		if (response == null) {
			throw new w("No response from the server.");
		}
		if (response.j() != null) {
			throw new w(response.j());
		}
		user = response instanceof Bind && ((Bind) response).jid != null ? ((Bind) response).jid
				: username + "@" + config.c() + "/" + resource;
		authenticated = true;
		a(new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b_2.available));
	}

	@Override
	protected void closeStream() throws IOException {
		if (authenticated) {
			out.write(new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b_2.unavailable).a()
					.getBytes(StandardCharsets.UTF_8));
		}
		out.write("</stream:stream>".getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@Override
	protected void writePacket(org.jivesoftware.smack.c.f packet) throws IOException {
		out.write(packet.a().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected org.jivesoftware.smack.c.f readPacket() throws Exception {
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT) {
				return null;
			}
			if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
				return null;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (parser.getDepth() == 1) {
				if ("stream".equals(name)) {
					streamId = parser.getAttributeValue("", "id");
				}
				continue;
			}
			if ("message".equals(name)) {
				return e.a(parser);
			} else if ("iq".equals(name)) {
				org.jivesoftware.smack.c.d iq = e.a(parser, this);
				if (iq != null) {
					return iq;
				}
			} else if ("presence".equals(name)) {
				return e.b(parser);
			} else if ("features".equals(name)) {
				// The features element is skipped unread in this stub, so no TLS is negotiated,
				// and login always uses SASL PLAIN. Smack's connection reads the features to start
				// TLS and to choose among the SASL mechanisms the server offers.
				e.skip(parser);
				streamEvents.put("features");
			} else if ("success".equals(name)) {
				e.skip(parser);
				// the server restarts the stream after a successful login
				parser = newParser();
				streamEvents.put("success");
			} else if ("failure".equals(name)) {
				streamEvents.put(readFailure());
			} else if ("error".equals(name)) {
				org.jivesoftware.smack.c.m error = e.c(parser);
				throw new w(error);
			} else {
				e.skip(parser);
			}
		}
	}

	/** A login failure; its text is the server's numeric code. */
	private v readFailure() throws Exception {
		String condition = null;
		String text = null;
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if ("text".equals(parser.getName())) {
					text = parser.nextText();
				} else {
					condition = parser.getName();
				}
			}
		}
		int code = 1;
		if (text != null) {
			try {
				code = Integer.parseInt(text.trim());
			} catch (NumberFormatException ex) {
			}
		}
		return new v(code, "SASL authentication failed: " + condition + (text != null ? " " + text : ""));
	}
}
