// Stand-in for the XMPP extensions' data form element (jabber:x:data, XEP-0004).
package org.jivesoftware.a.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.a.b_2;

public class b implements org.jivesoftware.smack.c.g {
	private final String type;
	private final List<b_2> fields = new ArrayList<b_2>();

	public b(String type) {
		this.type = type;
	}

	public String c() {
		return "x";
	}

	public String d() {
		return "jabber:x:data";
	}

	public String b() {
		return type;
	}

	public synchronized Iterator<b_2> a() {
		return Collections.unmodifiableList(new ArrayList<b_2>(fields)).iterator();
	}

	public synchronized void a(b_2 field) {
		fields.add(field);
	}

	/**
	 * Writes no title, instructions, reported or item elements, unlike Smack's DataForm.
	 */
	public synchronized String d_() {
		StringBuilder buf = new StringBuilder("<x xmlns=\"jabber:x:data\" type=\"").append(type).append("\">");
		for (b_2 field : fields) {
			buf.append(field.e());
		}
		return buf.append("</x>").toString();
	}
}
