// Stand-in for the XMPP library's socket connection base (org.jivesoftware.smack.SmackConnection):
// a TCP socket to the configured host and port, a reader thread that hands each received packet
// on, and serialized writes. Subclasses give the wire format and the login.
package org.jivesoftware.smack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class SmackConnection extends Connection {
	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;
	protected final Object writeLock = new Object();
	protected volatile boolean connected = false;
	protected volatile boolean authenticated = false;
	protected String user;
	private Thread readerThread;

	protected SmackConnection(g config) {
		super(config);
	}

	/** Forgets the session that the server gave, so the next login starts a new one. */
	public static void n() {
		org.jivesoftware.smack.io.avater.AvaterPacketHeader.defaultSessionId = 0L;
		org.jivesoftware.smack.io.avater.AvaterPacketHeader.compressThreshold = -1;
	}

	public boolean j() {
		return connected;
	}

	public boolean r() {
		return authenticated;
	}

	public String q() {
		return user;
	}

	public void w() throws w {
		if (connected) {
			return;
		}
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(config.a(), config.b()), 10000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			openStream();
		} catch (Exception e) {
			closeSocket();
			throw e instanceof w ? (w) e : new w("Connection failed to " + config.a() + ":" + config.b(), e);
		}
		connected = true;
		readerThread = new Thread("Smack Packet Reader") {
			public void run() {
				readPackets();
			}
		};
		readerThread.setDaemon(true);
		readerThread.start();
		try {
			afterStart();
		} catch (w e) {
			t();
			throw e;
		}
		o();
	}

	public void t() {
		if (!connected) {
			return;
		}
		connected = false;
		authenticated = false;
		try {
			synchronized (writeLock) {
				closeStream();
			}
		} catch (Exception e) {
		}
		closeSocket();
		s();
	}

	public void a(org.jivesoftware.smack.c.f packet) {
		if (!connected) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (packet == null) {
			throw new NullPointerException("Packet is null.");
		}
		try {
			synchronized (writeLock) {
				writePacket(packet);
				out.flush();
			}
		} catch (IOException e) {
			onError(e);
		}
	}

	private void readPackets() {
		try {
			while (connected) {
				org.jivesoftware.smack.c.f packet = readPacket();
				if (packet == null) {
					break;
				}
				c(packet);
			}
			if (connected) {
				onError(new w("Connection closed by the server."));
			}
		} catch (Exception e) {
			if (connected) {
				onError(e);
			}
		}
	}

	private void onError(Exception e) {
		if (!connected) {
			return;
		}
		connected = false;
		authenticated = false;
		closeSocket();
		a(e);
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	/** Opens the stream on the new socket, before the reader starts. */
	protected abstract void openStream() throws Exception;

	/** Work after the reader started and before the creation listeners run. */
	protected void afterStart() throws w {
	}

	/** Ends the stream before the socket closes. */
	protected abstract void closeStream() throws IOException;

	/** Writes one packet. */
	protected abstract void writePacket(org.jivesoftware.smack.c.f packet) throws IOException;

	/** Reads the next packet for the listeners; null at the end of the stream. */
	protected abstract org.jivesoftware.smack.c.f readPacket() throws Exception;
}
