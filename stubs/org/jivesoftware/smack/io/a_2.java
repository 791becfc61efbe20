// Stand-in for the XMPP library's binary packet base (obfuscated org.jivesoftware.smack.io.a_2):
// a packet is a header and a body, written to and read from a buffer of the class c() names.
package org.jivesoftware.smack.io;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public abstract class a_2 implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Reads the header. */
	protected abstract void a(b_2 buffer);

	/** Reads the body. */
	protected abstract void b(b_2 buffer) throws UnsupportedEncodingException;

	/** Writes the body. */
	protected abstract void c(b_2 buffer) throws UnsupportedEncodingException;

	/** Writes the header. */
	protected abstract void d(b_2 buffer);

	/** Completes the header once the body is written. */
	protected abstract void e(b_2 buffer);

	/** Room to start the buffer with. */
	protected abstract int b();

	/** Buffer class. */
	protected abstract Class<? extends b_2> c();

	/** The packet's bytes. */
	public final byte[] f() throws UnsupportedEncodingException {
		b_2 buffer;
		try {
			buffer = c().getConstructor(int.class).newInstance(b());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		d(buffer);
		c(buffer);
		e(buffer);
		return buffer.h();
	}

	/** Fills the packet from its bytes. */
	public final void a(byte[] data) throws UnsupportedEncodingException {
		b_2 buffer;
		try {
			buffer = c().getConstructor(byte[].class).newInstance((Object) data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		a(buffer);
		b(buffer);
	}
}
