// Stand-in for the XMPP extensions' remote ad-hoc command (obfuscated org.jivesoftware.a.a.f): a
// command that another entity runs, asked for over the connection.
package org.jivesoftware.a.a;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.w;

public class f extends a_2 {
	private final Connection connection;
	private final String jid;
	private final String node;
	private String sessionId;

	protected f(Connection connection, String node, String jid) {
		this.connection = connection;
		this.node = node;
		this.jid = jid;
	}

	private void run(String action) throws w {
		org.jivesoftware.a.c.a_2 request = new org.jivesoftware.a.c.a_2();
		request.a(org.jivesoftware.smack.c.d.a_2.b);
		request.g(jid);
		request.setNode(node);
		request.setSessionId(sessionId);
		request.setAction(action);
		org.jivesoftware.smack.c.d reply = org.jivesoftware.smack.k.a(connection, request);
		if (reply instanceof org.jivesoftware.a.c.a_2) {
			org.jivesoftware.a.c.a_2 data = (org.jivesoftware.a.c.a_2) reply;
			sessionId = data.getSessionId();
			a(data);
		}
	}

	public void b() throws w {
		run("execute");
	}

	/**
	 * This stub ignores the form, unlike Smack's RemoteCommand, which sends the form's data with
	 * the next and complete actions.
	 */
	public void a(org.jivesoftware.a.a_2 form) throws w {
		run("next");
	}

	public void b(org.jivesoftware.a.a_2 form) throws w {
		run("complete");
	}

	public void c() throws w {
		run("prev");
	}

	public void d() throws w {
		run("cancel");
	}
}
