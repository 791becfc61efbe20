// Stand-in for the XMPP extensions' ad-hoc command manager (obfuscated org.jivesoftware.a.a.b_2):
// one per connection; runs the registered local commands when another entity asks (XEP-0050),
// keeping each session until it completes, and asks for remote commands.
package org.jivesoftware.a.a;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.w;

public class b_2 {
	private static final Map<Connection, b_2> instances = new ConcurrentHashMap<Connection, b_2>();

	static {
		Connection.a(new org.jivesoftware.smack.h() {
			public void a(Connection connection) {
				b_2.a(connection);
			}
		});
	}

	private final Connection connection;
	private final Map<String, e> factories = new ConcurrentHashMap<String, e>();
	private final Map<String, d> sessions = new ConcurrentHashMap<String, d>();

	private b_2(Connection connection) {
		this.connection = connection;
		connection.a(new org.jivesoftware.smack.m() {
			public void a(org.jivesoftware.smack.c.f packet) {
				process((org.jivesoftware.a.c.a_2) packet);
			}
		}, new org.jivesoftware.smack.b.e() {
			public boolean a(org.jivesoftware.smack.c.f packet) {
				return packet instanceof org.jivesoftware.a.c.a_2
						&& ((org.jivesoftware.a.c.a_2) packet).e() == org.jivesoftware.smack.c.d.a_2.b;
			}
		});
	}

	/** The manager of a connection. */
	public static synchronized b_2 a(Connection connection) {
		if (connection == null) {
			return null;
		}
		b_2 manager = instances.get(connection);
		if (manager == null) {
			manager = new b_2(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	/** Registers a command under a node. */
	public void a(String node, String name, e factory) {
		factories.put(node, factory);
	}

	/** The local command of a running session, or null. */
	public d a(String sessionId) {
		return sessionId == null ? null : sessions.get(sessionId);
	}

	/** A command that the entity with this JID offers under node. */
	public f a(String jid, String node) {
		return new f(connection, node, jid);
	}

	private void reply(org.jivesoftware.a.c.a_2 request, String condition, int code) {
		org.jivesoftware.a.c.a_2 error = new org.jivesoftware.a.c.a_2();
		error.a(org.jivesoftware.smack.c.d.a_2.d);
		error.f(request.g());
		error.g(request.i());
		error.setNode(request.getNode());
		error.a(new org.jivesoftware.smack.c.m(code, "cancel", condition, null, null));
		connection.a(error);
	}

	private void process(org.jivesoftware.a.c.a_2 request) {
		String from = request.i();
		String sessionId = request.getSessionId();
		String action = request.getAction() == null ? "execute" : request.getAction();
		d command;
		if (sessionId == null || sessionId.length() == 0) {
			e factory = factories.get(request.getNode());
			if (factory == null) {
				reply(request, "item-not-found", 404);
				return;
			}
			try {
				command = factory.a();
			} catch (Exception ex) {
				reply(request, "internal-server-error", 500);
				return;
			}
			if (!command.a(from)) {
				reply(request, "forbidden", 403);
				return;
			}
			request.setSessionId(UUID.randomUUID().toString());
		} else {
			command = sessions.get(sessionId);
			if (command == null) {
				reply(request, "bad-request", 400);
				return;
			}
		}
		// the request becomes the reply: the command reads what was asked and adds its answer
		request.g(from);
		request.h(null);
		request.a(org.jivesoftware.smack.c.d.a_2.c);
		request.setAction(null);
		command.a(request);
		try {
			if ("cancel".equals(action)) {
				command.d();
				request.a(a_2.c.canceled);
			} else {
				if ("prev".equals(action)) {
					command.l();
					command.c();
				} else {
					command.k();
					if ("execute".equals(action)) {
						command.b();
					} else if ("next".equals(action)) {
						command.a(org.jivesoftware.a.a_2.a(request));
					} else {
						command.b(org.jivesoftware.a.a_2.a(request));
					}
				}
				request.a(command.a() ? a_2.c.completed : a_2.c.executing);
			}
		} catch (w ex) {
			reply(request, "bad-request", 400);
			sessions.remove(request.getSessionId());
			return;
		}
		if (request.getStatus() == a_2.c.executing) {
			sessions.put(request.getSessionId(), command);
		} else {
			sessions.remove(request.getSessionId());
		}
		connection.a(request);
	}
}
