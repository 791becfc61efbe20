// Stand-in for the XMPP extensions' ad-hoc command base (obfuscated org.jivesoftware.a.a.a_2):
// a command and its stages (XEP-0050).
package org.jivesoftware.a.a;

import org.jivesoftware.smack.w;

public abstract class a_2 {
	/** Status of a command. */
	public enum c {
		executing, completed, canceled
	}

	private org.jivesoftware.a.c.a_2 data = new org.jivesoftware.a.c.a_2();

	/** The command's data: what was asked, and what goes back. */
	public org.jivesoftware.a.c.a_2 g() {
		return data;
	}

	public void a(org.jivesoftware.a.c.a_2 data) {
		this.data = data;
	}

	/** Session id. */
	public String h() {
		return data.getSessionId();
	}

	public String getNode() {
		return data.getNode();
	}

	/** Executes the command. */
	public abstract void b() throws w;

	/** Goes to the next stage with a form. */
	public abstract void a(org.jivesoftware.a.a_2 form) throws w;

	/** Completes the command with a form. */
	public abstract void b(org.jivesoftware.a.a_2 form) throws w;

	/** Goes back a stage. */
	public abstract void c() throws w;

	/** Cancels. */
	public abstract void d() throws w;
}
