// Stand-in for the XMPP extensions' service discovery manager (obfuscated org.jivesoftware.a.d_2):
// one per connection; answers disco#info requests with this client's features and asks other
// entities for theirs (XEP-0030).
package org.jivesoftware.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Connection;

public class d_2 {
	private static final Map<Connection, d_2> instances = new ConcurrentHashMap<Connection, d_2>();

	static {
		Connection.a(new org.jivesoftware.smack.h() {
			public void a(Connection connection) {
				new d_2(connection);
			}
		});
	}

	private final Connection connection;
	private final CopyOnWriteArraySet<String> features = new CopyOnWriteArraySet<String>();

	public d_2(final Connection connection) {
		this.connection = connection;
		instances.put(connection, this);
		features.add("http://jabber.org/protocol/disco#info");
		connection.a(new org.jivesoftware.smack.m() {
			public void a(org.jivesoftware.smack.c.f packet) {
				org.jivesoftware.a.c.d request = (org.jivesoftware.a.c.d) packet;
				if (request.e() != org.jivesoftware.smack.c.d.a_2.a) {
					return;
				}
				org.jivesoftware.a.c.d response = new org.jivesoftware.a.c.d();
				response.a(org.jivesoftware.smack.c.d.a_2.c);
				response.g(request.i());
				response.f(request.g());
				response.a(request.a_());
				response.a("client", "phone", null);
				for (String feature : features) {
					response.b(feature);
				}
				connection.a(response);
			}
		}, new org.jivesoftware.smack.b.g(org.jivesoftware.a.c.d.class));
	}

	/** The manager of a connection, null if none was made for it. */
	public static d_2 a(Connection connection) {
		return instances.get(connection);
	}

	/** Adds a feature this client offers. */
	public void a(String feature) {
		features.add(feature);
	}

	public boolean b(String feature) {
		return features.contains(feature);
	}

	/** Asks an entity for its identities and features. */
	public org.jivesoftware.a.c.d c(String jid) throws org.jivesoftware.smack.w {
		org.jivesoftware.a.c.d request = new org.jivesoftware.a.c.d();
		request.a(org.jivesoftware.smack.c.d.a_2.a);
		request.g(jid);
		return (org.jivesoftware.a.c.d) org.jivesoftware.smack.k.a(connection, request);
	}

	/** Asks an entity for its items under a node. */
	public org.jivesoftware.a.c.c a(String jid, String node) throws org.jivesoftware.smack.w {
		org.jivesoftware.a.c.c request = new org.jivesoftware.a.c.c();
		request.a(org.jivesoftware.smack.c.d.a_2.a);
		request.g(jid);
		request.a(node);
		return (org.jivesoftware.a.c.c) org.jivesoftware.smack.k.a(connection, request);
	}
}
