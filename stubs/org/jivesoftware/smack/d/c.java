// Stand-in for the XMPP library's provider registry (obfuscated org.jivesoftware.smack.d.c):
// IQ and extension providers by element name and namespace.
package org.jivesoftware.smack.d;

import java.util.concurrent.ConcurrentHashMap;

public final class c {
	private static final c INSTANCE = new c();

	private final ConcurrentHashMap<String, Object> iqProviders = new ConcurrentHashMap<String, Object>();
	private final ConcurrentHashMap<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();

	public static c a() {
		return INSTANCE;
	}

	private static String key(String elementName, String namespace) {
		return "<" + elementName + "/><" + namespace + "/>";
	}

	/** Registers an IQ provider (an a_2, or a class of IQ to instantiate). */
	public void a(String elementName, String namespace, Object provider) {
		iqProviders.put(key(elementName, namespace), provider);
	}

	/** Registers an extension provider (a b_2, or a class of extension to instantiate). */
	public void b(String elementName, String namespace, Object provider) {
		extensionProviders.put(key(elementName, namespace), provider);
	}

	public Object c(String elementName, String namespace) {
		return iqProviders.get(key(elementName, namespace));
	}

	public Object d(String elementName, String namespace) {
		return extensionProviders.get(key(elementName, namespace));
	}
}
