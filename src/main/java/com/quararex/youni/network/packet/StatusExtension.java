/*
 * Carries the code attribute read by StatusProvider; null until parsed.
 */
package com.quararex.youni.network.packet;

import org.jivesoftware.smack.c.c;

public final class StatusExtension extends c {

	public String code;

	public StatusExtension() {
		super("s", "sd:push:s");
	}

}
