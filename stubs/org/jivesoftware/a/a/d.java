// Stand-in for the XMPP extensions' local ad-hoc command (obfuscated org.jivesoftware.a.a.d): a
// command this client runs for others, one object per session.
package org.jivesoftware.a.a;

public abstract class d extends a_2 {
	private final long creationDate = System.currentTimeMillis();
	private int currentStage = -1;

	/** Whether the current stage is the last one. */
	public abstract boolean a();

	/** Whether the requester with this JID may run the command. */
	public abstract boolean a(String jid);

	/** The stage reached: -1 before the first execute, then 0, 1... */
	public int j() {
		return currentStage;
	}

	void k() {
		currentStage++;
	}

	void l() {
		currentStage--;
	}

	public long getCreationDate() {
		return creationDate;
	}
}
