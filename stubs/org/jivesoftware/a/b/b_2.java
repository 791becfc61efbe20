// Stand-in for the XMPP extensions' multi-user chat room (obfuscated org.jivesoftware.a.b.b_2):
// joining, leaving, configuring and destroying a room and managing its members (XEP-0045).
package org.jivesoftware.a.b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.k;
import org.jivesoftware.smack.w;

public class b_2 {
	private static final String MUC_NS = "http://jabber.org/protocol/muc";
	private final Connection connection;
	private final String room;
	private String nickname;

	public b_2(Connection connection, String room) {
		this.connection = connection;
		this.room = room.toLowerCase();
	}

	/** The rooms a user is in, from the user's disco#items under the muc#rooms node. */
	public static Iterator<String> a(Connection connection, String user) throws w {
		org.jivesoftware.a.d_2 discovery = org.jivesoftware.a.d_2.a(connection);
		if (discovery == null) {
			discovery = new org.jivesoftware.a.d_2(connection);
		}
		return discovery.a(user, "http://jabber.org/protocol/muc#rooms").b();
	}

	/** What the room's disco#info tells of it. */
	public static d b(Connection connection, String room) throws w {
		org.jivesoftware.a.d_2 discovery = org.jivesoftware.a.d_2.a(connection);
		if (discovery == null) {
			discovery = new org.jivesoftware.a.d_2(connection);
		}
		return new d(discovery.c(room));
	}

	/** Joins the room under a nickname, waiting for the room's presence of it. */
	public synchronized void a(String nick) throws w {
		if (nick == null || nick.length() == 0) {
			throw new IllegalArgumentException("Nickname must not be null or blank.");
		}
		org.jivesoftware.smack.c.h presence = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b_2.available);
		presence.g(room + "/" + nick);
		presence.a(new org.jivesoftware.smack.c.c("x", MUC_NS));
		final String occupant = room + "/" + nick;
		k collector = connection.a(new org.jivesoftware.smack.b.e() {
			public boolean a(org.jivesoftware.smack.c.f packet) {
				return packet instanceof org.jivesoftware.smack.c.h && occupant.equalsIgnoreCase(packet.i());
			}
		});
		connection.a(presence);
		org.jivesoftware.smack.c.f response = collector.a(org.jivesoftware.smack.u.b());
		collector.a();
		if (response == null) {
			throw new w("No response from the server.");
		}
		if (response.j() != null) {
			throw new w(response.j());
		}
		nickname = nick;
	}

	/** The nickname this client has in the room. */
	public void b(String nick) {
		nickname = nick;
	}

	/** Leaves the room. */
	public synchronized void b() {
		if (nickname == null || !connection.j()) {
			return;
		}
		org.jivesoftware.smack.c.h presence = new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b_2.unavailable);
		presence.g(room + "/" + nickname);
		connection.a(presence);
		nickname = null;
	}

	/** Destroys the room; failures are ignored. */
	public synchronized void a() {
		org.jivesoftware.a.c.f iq = new org.jivesoftware.a.c.f();
		iq.g(room);
		iq.a(org.jivesoftware.smack.c.d.a_2.b);
		iq.b();
		try {
			k.a(connection, iq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		nickname = null;
	}

	/** The room's configuration form. */
	public org.jivesoftware.a.a_2 c() throws w {
		org.jivesoftware.a.c.f iq = new org.jivesoftware.a.c.f();
		iq.g(room);
		iq.a(org.jivesoftware.smack.c.d.a_2.a);
		org.jivesoftware.a.a_2 form = org.jivesoftware.a.a_2.a(k.a(connection, iq));
		if (form == null) {
			throw new w("The room sent no configuration form.");
		}
		return form;
	}

	/** Sends a filled configuration form. */
	public void a(org.jivesoftware.a.a_2 form) throws w {
		org.jivesoftware.a.c.f iq = new org.jivesoftware.a.c.f();
		iq.g(room);
		iq.a(org.jivesoftware.smack.c.d.a_2.b);
		iq.a(form.d());
		k.a(connection, iq);
	}

	/** Sets the room's name, image, description and its public and check flags. */
	public void a(String subject, String image, String description, boolean publicRoom, boolean needCheck) throws w {
		org.jivesoftware.a.a_2 form = c().c();
		form.a("muc#roomconfig_roomname", subject);
		form.a("muc#roomconfig_roomimage", image);
		form.a("muc#roomconfig_roomdesc", description);
		form.a("muc#roomconfig_publicroom", publicRoom);
		form.a("muc#roomconfig_needcheck", needCheck);
		a(form);
	}

	private Iterator<org.jivesoftware.a.c.e.a_2> admin(Collection<String> jids, String affiliation) throws w {
		org.jivesoftware.a.c.e iq = new org.jivesoftware.a.c.e();
		iq.g(room);
		iq.a(org.jivesoftware.smack.c.d.a_2.b);
		for (String jid : jids) {
			org.jivesoftware.a.c.e.a_2 item = new org.jivesoftware.a.c.e.a_2(affiliation, null);
			item.a(jid, null, null);
			iq.a(item);
		}
		org.jivesoftware.smack.c.d reply = k.a(connection, iq);
		if (reply instanceof org.jivesoftware.a.c.e) {
			return ((org.jivesoftware.a.c.e) reply).b();
		}
		List<org.jivesoftware.a.c.e.a_2> none = new ArrayList<org.jivesoftware.a.c.e.a_2>();
		return none.iterator();
	}

	/** Makes these JIDs members; the reply tells of each. */
	public Iterator<org.jivesoftware.a.c.e.a_2> a(Collection<String> jids) throws w {
		return admin(jids, "member");
	}

	/** Makes one JID a member. */
	public org.jivesoftware.a.c.e.a_2 c(String jid) throws w {
		List<String> jids = new ArrayList<String>();
		jids.add(jid);
		Iterator<org.jivesoftware.a.c.e.a_2> items = a(jids);
		if (!items.hasNext()) {
			throw new w("The room did not answer for " + jid);
		}
		return items.next();
	}

	/** Takes a JID's membership away. */
	public void d(String jid) throws w {
		List<String> jids = new ArrayList<String>();
		jids.add(jid);
		admin(jids, "none");
	}

	/** Removes an occupant, by nickname, from the room. */
	public void a(String nick, String reason) throws w {
		org.jivesoftware.a.c.e iq = new org.jivesoftware.a.c.e();
		iq.g(room);
		iq.a(org.jivesoftware.smack.c.d.a_2.b);
		org.jivesoftware.a.c.e.a_2 item = new org.jivesoftware.a.c.e.a_2(null, "none");
		item.a(null, nick, reason);
		iq.a(item);
		k.a(connection, iq);
	}
}
