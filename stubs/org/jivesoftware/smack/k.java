// Stand-in for the XMPP library's packet collector (obfuscated org.jivesoftware.smack.k): a
// queue of the received packets that pass its filter.
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class k {
	private final org.jivesoftware.smack.b.e filter;
	private final LinkedBlockingQueue<org.jivesoftware.smack.c.f> results =
			new LinkedBlockingQueue<org.jivesoftware.smack.c.f>(5000);
	private final Connection connection;
	private volatile boolean cancelled = false;

	protected k(Connection connection, org.jivesoftware.smack.b.e filter) {
		this.connection = connection;
		this.filter = filter;
	}

	/** Stops collecting. */
	public void a() {
		if (!cancelled) {
			cancelled = true;
			connection.a(this);
		}
	}

	/** Next packet, waiting at most timeout ms; null when none came. */
	public org.jivesoftware.smack.c.f a(long timeout) {
		try {
			return results.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/** Next packet if one is there. */
	public org.jivesoftware.smack.c.f b() {
		return results.poll();
	}

	/**
	 * Sends a request and waits for its reply; a missing reply or an error reply throws.
	 */
	public static org.jivesoftware.smack.c.d a(Connection connection, org.jivesoftware.smack.c.d request) throws w {
		k collector = connection.a(new org.jivesoftware.smack.b.f(request.g()));
		connection.a(request);
		org.jivesoftware.smack.c.f response = collector.a(u.b());
		collector.a();
		if (response == null) {
			throw new w("No response from the server.");
		}
		if (response.j() != null) {
			throw new w(response.j());
		}
		return (org.jivesoftware.smack.c.d) response;
	}

	void b(org.jivesoftware.smack.c.f packet) {
		if (packet == null || cancelled) {
			return;
		}
		if (filter == null || filter.a(packet)) {
			while (!results.offer(packet)) {
				results.poll();
			}
		}
	}
}
