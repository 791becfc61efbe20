// Stand-in for the XMPP library's packet extension interface (obfuscated org.jivesoftware.smack.c.g):
// an element with a name and namespace that writes itself as XML.
package org.jivesoftware.smack.c;

public interface g {

	/** Element name. */
	String c();

	/** Namespace. */
	String d();

	/** XML form of the extension. */
	String d_();
}
