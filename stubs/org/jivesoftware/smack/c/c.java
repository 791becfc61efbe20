// Stand-in for the XMPP library's default packet extension (obfuscated org.jivesoftware.smack.c.c):
// an element with name/value children, written as <name xmlns="ns"><n>v</n>...</name>.
package org.jivesoftware.smack.c;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class c implements g {
	private final String elementName;
	private final String namespace;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public c(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public String c() {
		return elementName;
	}

	public String d() {
		return namespace;
	}

	public String d_() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\">");
		for (String name : e()) {
			buf.append("<").append(name).append(">").append(org.jivesoftware.smack.f.g.e(a(name)))
					.append("</").append(name).append(">");
		}
		buf.append("</").append(elementName).append(">");
		return buf.toString();
	}

	/** Names of the child values, in the order they were set. */
	public synchronized Collection<String> e() {
		return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(values.keySet()));
	}

	public synchronized String a(String name) {
		return values.get(name);
	}

	public synchronized void a(String name, String value) {
		values.put(name, value);
	}

	public final String getParam(String name) {
		return a(name);
	}

	public final void setParam(String name, String value) {
		a(name, value);
	}
}
