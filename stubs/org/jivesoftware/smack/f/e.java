// Stand-in for the XMPP library's stanza parser (obfuscated org.jivesoftware.smack.f.e):
// turns <message>, <iq> and <presence> into packets, with the registered providers
// (org.jivesoftware.smack.d.c) for extensions and IQ children.
package org.jivesoftware.smack.f;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.c.c;
import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.c.m;
import org.xmlpull.v1.XmlPullParser;

public final class e {
	private e() {
	}

	private static void readCommon(XmlPullParser parser, org.jivesoftware.smack.c.f packet) {
		String id = parser.getAttributeValue("", "id");
		packet.f(id == null ? "ID_NOT_AVAILABLE" : id);
		packet.g(parser.getAttributeValue("", "to"));
		packet.h(parser.getAttributeValue("", "from"));
	}

	/** Parses a message; the parser stands on its start tag and ends on its end tag. */
	public static org.jivesoftware.smack.c.e a(XmlPullParser parser) throws Exception {
		org.jivesoftware.smack.c.e message = new org.jivesoftware.smack.c.e();
		readCommon(parser, message);
		message.a(org.jivesoftware.smack.c.e.b_2.a(parser.getAttributeValue("", "type")));
		String lang = parser.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
		if (lang == null) {
			lang = parser.getAttributeValue("", "xml:lang");
		}
		message.e(lang);
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();
				// Only the first subject and body are kept, whatever their xml:lang, unlike Smack,
				// which keeps one per language.
				if ("subject".equals(name) && message.c() == null) {
					message.a(parser.nextText());
				} else if ("body".equals(name) && message.e() == null) {
					message.c(parser.nextText());
				} else if ("thread".equals(name)) {
					message.d(parser.nextText());
				} else if ("card".equals(name)) {
					message.b(parser.nextText());
				} else if ("error".equals(name)) {
					message.a(c(parser));
				} else if ("properties".equals(name)) {
					d(parser, message);
				} else {
					message.a(a(name, ns, parser));
				}
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return message;
	}

	/** Parses a presence. */
	public static org.jivesoftware.smack.c.h b(XmlPullParser parser) throws Exception {
		org.jivesoftware.smack.c.h presence = new org.jivesoftware.smack.c.h(
				org.jivesoftware.smack.c.h.b_2.a(parser.getAttributeValue("", "type")));
		readCommon(parser, presence);
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();
				if ("status".equals(name)) {
					presence.a(parser.nextText());
				} else if ("priority".equals(name)) {
					try {
						presence.a(Integer.parseInt(parser.nextText().trim()));
					} catch (NumberFormatException ex) {
					}
				} else if ("show".equals(name)) {
					presence.b(parser.nextText());
				} else if ("error".equals(name)) {
					presence.a(c(parser));
				} else if ("properties".equals(name)) {
					d(parser, presence);
				} else {
					presence.a(a(name, ns, parser));
				}
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return presence;
	}

	/**
	 * Parses an iq. Its child goes to the IQ provider registered for its name and namespace; an
	 * unknown get or set is answered on the connection with feature-not-implemented.
	 */
	public static d a(XmlPullParser parser, org.jivesoftware.smack.Connection connection) throws Exception {
		d iq = null;
		m error = null;
		String id = parser.getAttributeValue("", "id");
		String to = parser.getAttributeValue("", "to");
		String from = parser.getAttributeValue("", "from");
		d.a_2 type = d.a_2.a(parser.getAttributeValue("", "type"));
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();
				if ("error".equals(name)) {
					error = c(parser);
				} else if (iq == null) {
					// Only registered providers are used; Smack's own parser also reads auth,
					// roster, register and resource bind children itself.
					Object provider = org.jivesoftware.smack.d.c.a().c(name, ns);
					if (provider instanceof org.jivesoftware.smack.d.a_2) {
						iq = ((org.jivesoftware.smack.d.a_2) provider).a(parser);
					} else if (provider instanceof Class) {
						// The class is only instantiated and its child skipped, unlike Smack,
						// which fills the new object's bean properties from the child elements.
						iq = (d) ((Class<?>) provider).newInstance();
						skip(parser);
					} else {
						skip(parser);
					}
				} else {
					skip(parser);
				}
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		if (iq == null) {
			if ((type == d.a_2.a || type == d.a_2.b) && connection != null) {
				d reply = new d() {
					@Override
					public String c() {
						return null;
					}
				};
				reply.a(d.a_2.d);
				reply.f(id);
				reply.g(from);
				reply.h(to);
				reply.a(new m(501, "cancel", "feature-not-implemented", null, null));
				connection.a(reply);
				return null;
			}
			iq = new d() {
				@Override
				public String c() {
					return null;
				}
			};
		}
		iq.f(id);
		iq.g(to);
		iq.h(from);
		iq.a(type);
		iq.a(error);
		return iq;
	}

	/** Parses an error element. */
	public static m c(XmlPullParser parser) throws Exception {
		int code = 0;
		String codeText = parser.getAttributeValue("", "code");
		if (codeText != null) {
			try {
				code = Integer.parseInt(codeText);
			} catch (NumberFormatException ex) {
			}
		}
		String type = parser.getAttributeValue("", "type");
		String condition = null;
		String text = null;
		List<org.jivesoftware.smack.c.g> extensions = new ArrayList<org.jivesoftware.smack.c.g>();
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();
				if ("text".equals(name)) {
					text = parser.nextText();
				} else if ("urn:ietf:params:xml:ns:xmpp-stanzas".equals(ns)) {
					condition = name;
					skip(parser);
				} else {
					extensions.add(a(name, ns, parser));
				}
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// A missing type stays null here; Smack's parser falls back to cancel.
		return new m(code, type, condition, text, extensions);
	}

	/**
	 * Parses one extension with its registered provider, else as name/value children.
	 */
	public static org.jivesoftware.smack.c.g a(String elementName, String namespace, XmlPullParser parser)
			throws Exception {
		Object provider = org.jivesoftware.smack.d.c.a().d(elementName, namespace);
		// A class registered as extension provider is ignored and the element falls back to
		// name/value parsing; Smack instantiates it and fills it by introspection.
		if (provider instanceof org.jivesoftware.smack.d.b_2) {
			return ((org.jivesoftware.smack.d.b_2) provider).a(parser);
		}
		c extension = new c(elementName, namespace);
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (parser.isEmptyElementTag()) {
					extension.a(name, "");
					parser.next();
				} else if (parser.next() == XmlPullParser.TEXT) {
					extension.a(name, parser.getText());
				}
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return extension;
	}

	private static void d(XmlPullParser parser, org.jivesoftware.smack.c.f packet) throws Exception {
		int depth = parser.getDepth();
		String name = null;
		String value = null;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				if ("name".equals(parser.getName())) {
					name = parser.nextText();
				} else if ("value".equals(parser.getName())) {
					value = parser.nextText();
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("property".equals(parser.getName()) && name != null) {
					// The value is kept as text, unlike Smack, which converts it by its type
					// attribute to a number, boolean or deserialized object.
					packet.a(name, value);
					name = null;
					value = null;
				} else if (parser.getDepth() == depth) {
					break;
				}
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
	}

	/** Moves the parser to the end tag of the element it stands on. */
	public static void skip(XmlPullParser parser) throws Exception {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			return;
		}
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}
}
