// Stand-in for the XMPP library's binary packet buffer (obfuscated org.jivesoftware.smack.io.b_2):
// a growing byte buffer with typed reads and writes in the byte order that a() gives.
package org.jivesoftware.smack.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public abstract class b_2 {
	private byte[] data;
	private int position;
	private int limit;

	public b_2(byte[] buffer) {
		data = buffer;
		limit = buffer.length;
	}

	public b_2(int length) {
		data = new byte[Math.max(length, 16)];
		limit = 0;
	}

	/** Byte order of multi-byte fields. */
	public abstract ByteOrder a();

	private ByteBuffer view(int pos, int size) {
		return ByteBuffer.wrap(data, pos, size).order(a());
	}

	private void need(int size) {
		if (position + size > data.length) {
			data = Arrays.copyOf(data, Math.max(data.length * 2, position + size));
		}
	}

	private void wrote(int size) {
		position += size;
		if (position > limit) {
			limit = position;
		}
	}

	private void check(int size) {
		if (position + size > limit) {
			throw new IndexOutOfBoundsException("read past end of packet");
		}
	}

	/** Current position. */
	public int c() {
		return position;
	}

	/** Moves to a position. */
	public void a(int pos) {
		position = pos;
	}

	/** The bytes written (or held) up to the current position. */
	public byte[] h() {
		return Arrays.copyOf(data, position);
	}

	public byte d() {
		check(1);
		return data[position++];
	}

	public int f() {
		check(4);
		int v = view(position, 4).getInt();
		position += 4;
		return v;
	}

	public long g() {
		check(8);
		long v = view(position, 8).getLong();
		position += 8;
		return v;
	}

	/** Length of a block that follows. */
	public int e() {
		return f();
	}

	/** Length-prefixed string, the prefix being 1 or 2 bytes. */
	public String d(int prefixSize) throws UnsupportedEncodingException {
		int len;
		if (prefixSize == 1) {
			len = d() & 0xff;
		} else {
			check(2);
			len = view(position, 2).getShort() & 0xffff;
			position += 2;
		}
		return e(len);
	}

	/** String of the next length bytes. */
	public String e(int length) throws UnsupportedEncodingException {
		byte[] bytes = c(length);
		return bytes == null ? null : new String(bytes, "utf-8");
	}

	/** The next length bytes, null for none. */
	public byte[] c(int length) {
		if (length <= 0) {
			return null;
		}
		check(length);
		byte[] bytes = Arrays.copyOfRange(data, position, position + length);
		position += length;
		return bytes;
	}

	/** Fills target from the buffer. */
	public void b(byte[] target) {
		check(target.length);
		System.arraycopy(data, position, target, 0, target.length);
		position += target.length;
	}

	public void a(byte value) {
		need(1);
		data[position] = value;
		wrote(1);
	}

	public void b(int value) {
		need(4);
		view(position, 4).putInt(value);
		wrote(4);
	}

	public void a(long value) {
		need(8);
		view(position, 8).putLong(value);
		wrote(8);
	}

	public void a(byte[] bytes) {
		need(bytes.length);
		System.arraycopy(bytes, 0, data, position, bytes.length);
		wrote(bytes.length);
	}

	/** Writes a block with its length before it. */
	public void a(byte[] bytes, int offset, int length) {
		b(length);
		need(length);
		System.arraycopy(bytes, offset, data, position, length);
		wrote(length);
	}

	/** Writes a string with a length prefix of 1 or 2 bytes. */
	public void a(String text, int prefixSize) throws UnsupportedEncodingException {
		byte[] bytes = text == null ? new byte[0] : text.getBytes("utf-8");
		int max = prefixSize == 1 ? 0xff : 0xffff;
		if (bytes.length > max) {
			throw new IllegalArgumentException("string too long for its length prefix");
		}
		if (prefixSize == 1) {
			a((byte) bytes.length);
		} else {
			need(2);
			view(position, 2).putShort((short) bytes.length);
			wrote(2);
		}
		a(bytes);
	}

	/** Writes a string with the length that e() reads. */
	public void a(String text) throws UnsupportedEncodingException {
		byte[] bytes = text == null ? new byte[0] : text.getBytes("utf-8");
		a(bytes, 0, bytes.length);
	}
}
