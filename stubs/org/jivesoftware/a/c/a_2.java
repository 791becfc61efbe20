// Stand-in for the XMPP extensions' ad-hoc command element (obfuscated org.jivesoftware.a.c.a_2):
// <command xmlns="http://jabber.org/protocol/commands" node sessionid action status> (XEP-0050).
// A request from the web client carries a message, its addresses, a count or the messages to act
// on; a reply carries the recent chats and the addresses that could not be sent to.
package org.jivesoftware.a.c;

import java.util.ArrayList;
import java.util.List;


public class a_2 extends org.jivesoftware.smack.c.d {
	public static final String NAMESPACE = "http://jabber.org/protocol/commands";

	private String node;
	private String sessionId;
	private String action;
	private org.jivesoftware.a.a.a_2.c status;
	private final List<org.jivesoftware.smack.c.e> messages = new ArrayList<org.jivesoftware.smack.c.e>();
	private final ArrayList<String> addresses = new ArrayList<String>();
	private int max;
	private final List<String[]> chats = new ArrayList<String[]>();
	private final List<String> rejects = new ArrayList<String>();

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public org.jivesoftware.a.a.a_2.c getStatus() {
		return status;
	}

	public void a(org.jivesoftware.a.a.a_2.c status) {
		this.status = status;
	}

	/** The message to send. */
	public org.jivesoftware.smack.c.e s() {
		return messages.isEmpty() ? null : messages.get(0);
	}

	/** Its addresses. */
	public ArrayList<String> t() {
		return addresses;
	}

	/** How many items are asked for. */
	public int u() {
		return max;
	}

	/** The messages to act on. */
	public List<org.jivesoftware.smack.c.e> v() {
		return messages;
	}

	public synchronized void addMessage(org.jivesoftware.smack.c.e message) {
		messages.add(message);
	}

	public synchronized void addAddress(String address) {
		addresses.add(address);
	}

	public void setMax(int max) {
		this.max = max;
	}

	/** A recent chat, with the time of its last message. */
	public synchronized void a(String address, long time) {
		chats.add(new String[] { address, String.valueOf(time) });
	}

	public synchronized List<String[]> getChats() {
		return new ArrayList<String[]>(chats);
	}

	/** An address that could not be sent to. */
	public synchronized void k(String address) {
		rejects.add(address);
	}

	public synchronized List<String> getRejects() {
		return new ArrayList<String>(rejects);
	}

	@Override
	public synchronized String c() {
		StringBuilder buf = new StringBuilder("<command xmlns=\"" + NAMESPACE + "\"");
		if (node != null) {
			buf.append(" node=\"").append(org.jivesoftware.smack.f.g.e(node)).append("\"");
		}
		if (sessionId != null && sessionId.length() != 0) {
			buf.append(" sessionid=\"").append(org.jivesoftware.smack.f.g.e(sessionId)).append("\"");
		}
		if (status != null) {
			buf.append(" status=\"").append(status).append("\"");
		}
		if (action != null) {
			buf.append(" action=\"").append(action).append("\"");
		}
		buf.append(">");
		if (e() == org.jivesoftware.smack.c.d.a_2.a || e() == org.jivesoftware.smack.c.d.a_2.b) {
			for (org.jivesoftware.smack.c.e message : messages) {
				buf.append(message.a());
			}
			for (String address : addresses) {
				buf.append("<address>").append(org.jivesoftware.smack.f.g.e(address)).append("</address>");
			}
			if (max > 0) {
				buf.append("<max>").append(max).append("</max>");
			}
		}
		for (String[] chat : chats) {
			buf.append("<chat jid=\"").append(org.jivesoftware.smack.f.g.e(chat[0])).append("\" time=\"")
					.append(chat[1]).append("\"/>");
		}
		for (String address : rejects) {
			buf.append("<reject>").append(org.jivesoftware.smack.f.g.e(address)).append("</reject>");
		}
		return buf.append("</command>").toString();
	}
}
