// Stand-in for the XMPP extensions' data form field (obfuscated org.jivesoftware.a.b_2).
package org.jivesoftware.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class b_2 {
	private final String variable;
	private String type;
	private String label;
	private final List<String> values = new ArrayList<String>();

	public b_2(String variable) {
		this.variable = variable;
	}

	/** Field type, e.g. "text-single", "hidden". */
	public String a() {
		return type;
	}

	public void a(String type) {
		this.type = type;
	}

	/** Values. */
	public synchronized Iterator<String> b() {
		return Collections.unmodifiableList(new ArrayList<String>(values)).iterator();
	}

	/** Variable name. */
	public String c() {
		return variable;
	}

	public void c(String label) {
		this.label = label;
	}

	public synchronized void b(String value) {
		values.add(value);
	}

	public synchronized void d() {
		values.clear();
	}

	/**
	 * Writes no options, required flag or description, which Smack's FormField also puts in its
	 * XML.
	 */
	public synchronized String e() {
		StringBuilder buf = new StringBuilder("<field");
		if (label != null) {
			buf.append(" label=\"").append(org.jivesoftware.smack.f.g.e(label)).append("\"");
		}
		if (variable != null) {
			buf.append(" var=\"").append(org.jivesoftware.smack.f.g.e(variable)).append("\"");
		}
		if (type != null) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");
		for (String value : values) {
			buf.append("<value>").append(org.jivesoftware.smack.f.g.e(value)).append("</value>");
		}
		return buf.append("</field>").toString();
	}
}
