// Stand-in for the XMPP library's stanza base class (obfuscated org.jivesoftware.smack.c.f):
// id, to, from, error, extensions and string properties, and their XML.
package org.jivesoftware.smack.c;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class f {
	private static final String PREFIX = Long.toString(System.nanoTime() & 0xfffff, 36) + "-";
	private static final AtomicLong ID = new AtomicLong();

	private String packetId = null;
	private String to = null;
	private String from = null;
	private m error = null;
	private final List<g> extensions = new ArrayList<g>();
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	/** The stanza as XML. */
	public abstract String a();

	/** Packet id; one is made on first read when none was set. */
	public String g() {
		if ("ID_NOT_AVAILABLE".equals(packetId)) {
			return null;
		}
		if (packetId == null) {
			packetId = PREFIX + ID.incrementAndGet();
		}
		return packetId;
	}

	public void f(String id) {
		packetId = id;
	}

	public String h() {
		return to;
	}

	public void g(String to) {
		this.to = to;
	}

	public String i() {
		return from;
	}

	public void h(String from) {
		this.from = from;
	}

	public m j() {
		return error;
	}

	public void a(m error) {
		this.error = error;
	}

	public synchronized Collection<g> k() {
		return Collections.unmodifiableList(new ArrayList<g>(extensions));
	}

	public synchronized Collection<String> l() {
		return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(properties.keySet()));
	}

	/** Extensions and properties as XML. */
	public synchronized String m() {
		StringBuilder buf = new StringBuilder();
		for (g ext : extensions) {
			buf.append(ext.d_());
		}
		if (!properties.isEmpty()) {
			buf.append("<properties xmlns=\"http://www.jivesoftware.com/xmlns/xmpp/properties\">");
			for (Map.Entry<String, Object> e : properties.entrySet()) {
				// Values are all written as type string, unlike Smack, which types numbers and
				// booleans and serializes other objects as java-object.
				buf.append("<property><name>").append(org.jivesoftware.smack.f.g.e(e.getKey()))
						.append("</name><value type=\"string\">")
						.append(org.jivesoftware.smack.f.g.e(String.valueOf(e.getValue())))
						.append("</value></property>");
			}
			buf.append("</properties>");
		}
		return buf.toString();
	}

	/** Default namespace written on the stanza, none by default. */
	public String n() {
		return null;
	}

	public synchronized void a(g extension) {
		extensions.add(extension);
	}

	public synchronized void b(g extension) {
		extensions.remove(extension);
	}

	/** First extension with this element name and namespace. */
	public synchronized g b(String elementName, String namespace) {
		for (g ext : extensions) {
			// Smack returns null for a null namespace; here it throws once an extension is
			// present.
			if ((elementName == null || elementName.equals(ext.c())) && namespace.equals(ext.d())) {
				return ext;
			}
		}
		return null;
	}

	public synchronized Object i(String name) {
		return properties.get(name);
	}

	public synchronized void a(String name, Object value) {
		// Any value is stored, unlike Smack, which throws IllegalArgumentException for one that is
		// not Serializable.
		properties.put(name, value);
	}

	/** Writes the id, to and from attributes. */
	protected final void a(StringBuilder buf) {
		if (n() != null) {
			buf.append(" xmlns=\"").append(n()).append("\"");
		}
		if (g() != null) {
			buf.append(" id=\"").append(org.jivesoftware.smack.f.g.e(g())).append("\"");
		}
		if (to != null) {
			buf.append(" to=\"").append(org.jivesoftware.smack.f.g.e(to)).append("\"");
		}
		if (from != null) {
			buf.append(" from=\"").append(org.jivesoftware.smack.f.g.e(from)).append("\"");
		}
	}

	@Override
	public String toString() {
		return a();
	}
}
