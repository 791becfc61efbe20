/*
 * Defines the fixed header that every packet carries, along with shared helpers for the string
 * body. a reads and d writes the fields in the order version, type, reserve, flags, length,
 * session id. e writes the length again and, when a body string is present, the extension flags.
 * readString and writeString move a UTF-8 body, decompressing or compressing it according to the
 * flags or compressThreshold.
 */
package org.jivesoftware.smack.io.avater;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.io.a_2;
import org.jivesoftware.smack.io.b_2;

public abstract class AvaterPacketHeader extends a_2 {
	private static final long serialVersionUID = 1L;
	
	/** 协议版本 */
	public byte version = defaultVersion;
	/** 协议类型 */
	public byte protocolType;

	/** 保留字段 */
	public byte reserve = 1;
	/** 扩展flags（0位：（0，没有扩展.1有扩展），4位：（0，不压缩 ， 1压缩得blockdata）） */
	public byte extensionFlags;
	/** 包长度 */
	public int length;
	/** session id */
	public long sessionId = defaultSessionId;
	
	/**
	 * These static defaults are copied into each new packet's version and sessionId when it is
	 * built.
	 */
	public static byte defaultVersion;
	public static long defaultSessionId;
	
	/**
	 * Shared by all packets. A value of zero or below turns compression off, and
	 * AvaterResultPacket replaces it when a result is read.
	 */
	public static int compressThreshold = -1;
	
	/** extension对应 压缩vs解压 **/
	private boolean hasExtension,compressed;
	
	@Override
	protected final void a(b_2 buffer) {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		version = out.d();
		protocolType = out.d();
		reserve = out.d();
		extensionFlags = out.d();
		length = out.f();
		sessionId = out.g();
		if((extensionFlags&0x01) == 0x01){//extension
			hasExtension = true;
			// Compression counts only when bits 0 and 4 are both set: 0x11 sets both flags, while
			// 0x10 sets neither.
			if((extensionFlags&0x11) == 0x11){//压缩
				compressed = true;
			}
		}
	}

	@Override
	protected final void d(b_2 buffer) {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		out.a(version);
		out.a(protocolType);
		out.a(reserve);
		out.a(extensionFlags);
		out.b(length);
		out.a(sessionId);
	}

	@Override
	protected final void e(b_2 buffer) {
		AvaterIOPacketBuffer out = (AvaterIOPacketBuffer)buffer;
		length = out.c();
		// The offsets 4 and 3 match the length field and the flags byte in the order that d writes
		// them.
		out.a(4);
		out.b(length);
		
		// hasExtension is set by writeString or by an earlier read, so the flags written here
		// reflect the body only once it has been written.
		if(hasExtension){
			out.a(3);
			extensionFlags |= 0x01;
			if(compressed){
				extensionFlags |= 0x11;
			}
			out.a(extensionFlags);
		}
		out.a(length);
	}


	@Override
	protected int b() {
		return 32;
	}

	@Override
	public String toString() {
		return "Header:{version = "+version+", protocolType = "+protocolType+", reserve = "+reserve+", hasExtension = "+extensionFlags+", length = "+length+", sessionId = "+sessionId+"}";
	}


	@Override
	protected final Class<AvaterIOPacketBuffer> c() {
		return AvaterIOPacketBuffer.class;
	}
	
	protected final String readString(AvaterIOPacketBuffer out) throws UnsupportedEncodingException{
		if(hasExtension){
			byte[] buffer = out.c(out.e());
			if(buffer != null){
				byte[] realBuffer = buffer;
				if(compressed){
					realBuffer = org.jivesoftware.smack.f.b_2.b(buffer);
				}
				return new String(realBuffer, "utf-8");
			}
		}
		return null;
	}
	
	protected final void writeString(AvaterIOPacketBuffer out, String str) throws UnsupportedEncodingException{
		if(str != null){
			hasExtension = true;
			byte[] buffer = str.getBytes("utf-8");
			// The threshold compares characters, not encoded bytes. With a threshold of 100, a
			// 150-character string is compressed.
			if(compressThreshold > 0 && str.length() > compressThreshold){
				buffer = org.jivesoftware.smack.f.b_2.a(buffer);
				compressed = true;
			}
			out.a(buffer,0,buffer.length);
		}
	}
}
