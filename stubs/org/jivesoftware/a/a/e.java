// Stand-in for the XMPP extensions' command factory (obfuscated org.jivesoftware.a.a.e).
package org.jivesoftware.a.a;

public interface e {
	/** A new command object for one session. */
	d a() throws InstantiationException, IllegalAccessException;
}
