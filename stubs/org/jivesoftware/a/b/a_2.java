// Stand-in for the XMPP extensions' detached packet queue (obfuscated org.jivesoftware.a.b.a_2):
// holds packets for later, oldest first.
package org.jivesoftware.a.b;

import java.util.concurrent.ArrayBlockingQueue;

public class a_2 {
	private final ArrayBlockingQueue<org.jivesoftware.smack.c.f> queue =
			new ArrayBlockingQueue<org.jivesoftware.smack.c.f>(5000);

	/** The oldest packet, or null. */
	public org.jivesoftware.smack.c.f a() {
		return queue.poll();
	}

	/** Keeps a packet; the oldest is dropped when full. */
	public void a(org.jivesoftware.smack.c.f packet) {
		if (packet == null) {
			return;
		}
		while (!queue.offer(packet)) {
			queue.poll();
		}
	}
}
