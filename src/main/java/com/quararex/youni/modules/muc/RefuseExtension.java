package com.quararex.youni.modules.muc;

/**
 * Passes the fixed strings "refuse" and "s" to its parent constructor.
 */
public final class RefuseExtension extends org.jivesoftware.smack.c.c {

	public RefuseExtension() {
		super("refuse", "s");
	}

}
