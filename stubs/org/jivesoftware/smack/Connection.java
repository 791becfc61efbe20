// Stand-in for the XMPP library's connection base (org.jivesoftware.smack.Connection): packet
// collectors and listeners, connection listeners, and the creation listeners of all connections.
package org.jivesoftware.smack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class Connection {
	private static final CopyOnWriteArrayList<h> creationListeners = new CopyOnWriteArrayList<h>();

	/** The server's user list query mode ("ss4" when it zips the whole list), if it told one. */
	public String b;

	protected final g config;
	protected final CopyOnWriteArrayList<k> collectors = new CopyOnWriteArrayList<k>();
	protected final Map<m, org.jivesoftware.smack.b.e> listeners = new ConcurrentHashMap<m, org.jivesoftware.smack.b.e>();
	protected final CopyOnWriteArrayList<i> connectionListeners = new CopyOnWriteArrayList<i>();
	private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Smack Listener Processor");
			t.setDaemon(true);
			return t;
		}
	});

	protected Connection(g config) {
		this.config = config;
	}

	public static void a(h listener) {
		creationListeners.addIfAbsent(listener);
	}

	public static void b(h listener) {
		creationListeners.remove(listener);
	}

	protected final void o() {
		for (h listener : creationListeners) {
			listener.a(this);
		}
	}

	public g p() {
		return config;
	}

	/** Whether connected to the server. */
	public abstract boolean j();

	/** Whether logged in. */
	public abstract boolean r();

	/** Connects. */
	public abstract void w() throws w;

	/** Logs in with a user name, password and resource. */
	public abstract void a(String user, String password, String resource) throws w;

	/** Disconnects. */
	public abstract void t();

	/** Sends a packet. */
	public abstract void a(org.jivesoftware.smack.c.f packet);

	/** The full JID this connection is logged in as. */
	public abstract String q();

	public k a(org.jivesoftware.smack.b.e filter) {
		k collector = new k(this, filter);
		collectors.add(collector);
		return collector;
	}

	void a(k collector) {
		collectors.remove(collector);
	}

	public void a(m listener, org.jivesoftware.smack.b.e filter) {
		if (listener == null) {
			throw new NullPointerException("Packet listener is null.");
		}
		listeners.put(listener, filter == null ? ALL : filter);
	}

	public void b(m listener) {
		listeners.remove(listener);
	}

	public void a(i listener) {
		connectionListeners.addIfAbsent(listener);
	}

	public void b(i listener) {
		connectionListeners.remove(listener);
	}

	private static final org.jivesoftware.smack.b.e ALL = new org.jivesoftware.smack.b.e() {
		public boolean a(org.jivesoftware.smack.c.f packet) {
			return true;
		}
	};

	/** Hands a received packet to the collectors at once, and to the listeners on their thread. */
	protected final void c(final org.jivesoftware.smack.c.f packet) {
		if (packet == null) {
			return;
		}
		for (k collector : collectors) {
			collector.b(packet);
		}
		listenerExecutor.execute(new Runnable() {
			public void run() {
				for (Map.Entry<m, org.jivesoftware.smack.b.e> e : listeners.entrySet()) {
					try {
						if (e.getValue().a(packet)) {
							e.getKey().a(packet);
						}
					} catch (RuntimeException ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	protected final void a(final Exception error) {
		for (i listener : connectionListeners) {
			listener.a(error);
		}
	}

	protected final void s() {
		for (i listener : connectionListeners) {
			listener.b();
		}
	}
}
