/*
 * Parses a user list query into a UserListIQ typed by the element's namespace, collecting item
 * children either directly or from a second document carried as the query's text when its zip
 * attribute is true. Items from both paths go through parseItem and addItem.
 */
package com.quararex.youni.network.provider;

import java.io.StringReader;

import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.d.a_2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.quararex.youni.network.packet.UserListIQ;

/**
 * UserList IQ Provider
 * 
 */
public final class UserListIQProvider implements a_2 {

	@Override
	public d a(XmlPullParser parser) throws Exception {
		String zipStr = null;
		// The namespace becomes the type, so isSubscriptionType and c() see the value that
		// arrived.
		UserListIQ alfIQ = new UserListIQ(parser.getNamespace());
		for (boolean done = false; !done;) {
			int eventType = parser.getEventType();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("query")) {
					String zip = parser.getAttributeValue("", "zip");
					if("true".equals(zip)){
						zipStr = parser.nextText();
						// nextText leaves the parser on the query end tag; continue skips next()
						// so the following pass sees that end tag and stops.
						continue;
					}
				} else if (parser.getName().equals("item")) {
					alfIQ.addItem(parseItem(parser));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("query".equals(parser.getName())) {
					done = true;
					continue;
				}				
			}
			parser.next();
		}
		
		if (zipStr != null) {
			// The bytes returned by a_2.a are decoded as UTF-8 and parsed as a separate
			// namespace-aware document, where every item start tag at any depth is added.
			byte[] zipped = org.jivesoftware.smack.f.a_2.a(zipStr);
			String srcStr = new String(zipped, "utf-8");
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance()
					.newPullParser();
			xmlParser
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#process-namespaces",
							true);
			xmlParser.setInput(new StringReader(srcStr));
			int tagType = xmlParser.next();
			do {
				if (tagType == XmlPullParser.START_TAG) {
					if ("item".equals(xmlParser.getName()))
						alfIQ.addItem(parseItem(xmlParser));
				}
			} while ((tagType = xmlParser.next()) != XmlPullParser.END_DOCUMENT);
		}
		
		return alfIQ;
	}

	/**
	 * Copies jid, last and vcode as given, null when absent, and turns a missing or empty code
	 * into 1; a code of 0 stays 0.
	 */
	private static UserListIQ.Item parseItem(XmlPullParser parser)
			throws Exception {
		UserListIQ.Item item = new UserListIQ.Item();
		item.setJid(parser.getAttributeValue("", "jid"));
		String code = parser.getAttributeValue("", "code");
		if (code == null || "".equals(code)) {
			code = "1"; // default code is 1
		}
		item.setCode(code);
		item.setLast(parser.getAttributeValue("", "last"));
		item.setVcode(parser.getAttributeValue("", "vcode"));
		return item;
	}
}
