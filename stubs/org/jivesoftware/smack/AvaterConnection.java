// Stand-in for the XMPP library's binary-framed connection (org.jivesoftware.smack.AvaterConnection):
// stanzas travel inside the Avater packets of org.jivesoftware.smack.io.avater (a 16-byte header,
// then the body); login is an AvaterLoginPacket answered by an AvaterResultPacket.
package org.jivesoftware.smack;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.io.avater.AvaterConstants;
import org.jivesoftware.smack.io.avater.AvaterEmptyPacket;
import org.jivesoftware.smack.io.avater.AvaterForwardPacket;
import org.jivesoftware.smack.io.avater.AvaterIOPacketBuffer;
import org.jivesoftware.smack.io.avater.AvaterLoginPacket;
import org.jivesoftware.smack.io.avater.AvaterPacketHeader;
import org.jivesoftware.smack.io.avater.AvaterResultPacket;

public class AvaterConnection extends SmackConnection {
	/** Protocol type of a login. */
	public static final byte TYPE_LOGIN = 0x01;
	/** Protocol type of a server result. */
	public static final byte TYPE_RESULT = 0x02;
	/** Protocol type of a keep-alive. */
	public static final byte TYPE_EMPTY = 0x07;
	/** Protocol type of a forwarded stanza. */
	public static final byte TYPE_FORWARD = 0x1f;

	private static final int HEADER_SIZE = 16;

	private final LinkedBlockingQueue<AvaterResultPacket> results = new LinkedBlockingQueue<AvaterResultPacket>();
	private DataInputStream input;

	public AvaterConnection(g config) {
		super(config);
	}

	@Override
	protected void openStream() throws Exception {
		results.clear();
		input = new DataInputStream(in);
	}

	/** Reads one whole packet: its header, then as many bytes as the header's length says. */
	public static byte[] readFrame(DataInputStream input) throws IOException {
		byte[] header = new byte[HEADER_SIZE];
		input.readFully(header);
		int length = ByteBuffer.wrap(header, 4, 4).order(AvaterConstants.byteOrder).getInt();
		if (length < HEADER_SIZE || length > 16 * 1024 * 1024) {
			throw new IOException("bad packet length " + length);
		}
		byte[] frame = new byte[length];
		System.arraycopy(header, 0, frame, 0, HEADER_SIZE);
		input.readFully(frame, HEADER_SIZE, length - HEADER_SIZE);
		return frame;
	}

	public void a(String username, String password, String resource) throws w {
		if (!connected) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			throw new IllegalStateException("Already logged in to server.");
		}
		AvaterLoginPacket login = new AvaterLoginPacket(username, password, config.c(), resource);
		try {
			synchronized (writeLock) {
				out.write(login.f());
				out.flush();
			}
		} catch (IOException e) {
			throw new w("Login failed", e);
		}
		AvaterResultPacket result;
		try {
			result = results.poll(u.b(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			result = null;
		}
		if (result == null) {
			throw new w("No response from the server.");
		}
		if (result.result != 0) {
			throw new v(result.result, "Login refused: " + result.resultCode);
		}
		AvaterPacketHeader.defaultSessionId = result.sessionId;
		b = result.sessionString;
		user = username + "@" + config.c() + "/" + resource;
		authenticated = true;
		a(new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b_2.available));
	}

	@Override
	protected void closeStream() throws IOException {
		if (authenticated) {
			writePacket(new org.jivesoftware.smack.c.h(org.jivesoftware.smack.c.h.b_2.unavailable));
			out.flush();
		}
	}

	@Override
	protected void writePacket(org.jivesoftware.smack.c.f packet) throws IOException {
		out.write(new AvaterForwardPacket(packet).f());
	}

	/** Sends a keep-alive. */
	public void v() throws IOException {
		synchronized (writeLock) {
			out.write(new AvaterEmptyPacket().f());
			out.flush();
		}
	}

	@Override
	protected org.jivesoftware.smack.c.f readPacket() throws Exception {
		while (true) {
			byte[] frame;
			try {
				frame = readFrame(input);
			} catch (java.io.EOFException e) {
				return null;
			}
			byte type = AvaterIOPacketBuffer.secondByte(frame);
			if (type == TYPE_FORWARD) {
				AvaterForwardPacket forward = new AvaterForwardPacket(this);
				try {
					forward.a(frame);
				} catch (RuntimeException e) {
					// a forward whose stanza can't be read is dropped
					continue;
				}
				return forward.packet;
			} else if (type == TYPE_RESULT) {
				AvaterResultPacket result = new AvaterResultPacket();
				result.a(frame);
				results.put(result);
			}
		}
	}
}
