/*
 * Holds the Date that DelayProvider parses from a stamp attribute; the constructor hands the
 * superclass a fixed pair of strings.
 */
package com.quararex.youni.network.packet;

import java.util.Date;

import org.jivesoftware.smack.c.c;

public final class DelayExtension extends c {
	/**
	 * Null until setTimestamp is called.
	 */
	private Date timestamp;

	public DelayExtension() {
		super("delay", "urn:xmpp:delay");
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
