package com.quararex.login;

import java.io.UnsupportedEncodingException;

/**
 * Turns a log message into its UTF-8 bytes held one per char, ready for Base64Util.
 */
public final class Encoder {
	public static String encode(String msg) throws UnsupportedEncodingException {
		return new String(msg.getBytes("UTF-8"), "ISO-8859-1");
	}
}
