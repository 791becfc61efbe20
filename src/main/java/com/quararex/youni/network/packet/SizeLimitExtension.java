/*
 * Holds an int limit parsed by SizeLimitProvider; it stays 0 when the text is missing or is not a
 * number.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;

/**
 * size limit
 * */
public final class SizeLimitExtension extends c {
	private int limit;

	public final int getLimit() {
		return limit;
	}

	public final void setLimit(int limit) {
		this.limit = limit;
	}

	public SizeLimitExtension() {
		super("size-limit", "urn:size-limit");
	}
}
