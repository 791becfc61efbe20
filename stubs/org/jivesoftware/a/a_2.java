// Stand-in for the XMPP extensions' data form (obfuscated org.jivesoftware.a.a_2): the fields of a
// jabber:x:data form (XEP-0004), and the answer ("submit") form made from it.
package org.jivesoftware.a;

import java.util.Iterator;

import org.jivesoftware.a.c.b;

public class a_2 {
	private final b dataForm;

	public a_2(b dataForm) {
		this.dataForm = dataForm;
	}

	public a_2(String type) {
		this(new b(type));
	}

	/** The form held by a packet, or null. */
	public static a_2 a(org.jivesoftware.smack.c.f packet) {
		org.jivesoftware.smack.c.g ext = packet.b("x", "jabber:x:data");
		return ext instanceof b ? new a_2((b) ext) : null;
	}

	public Iterator<b_2> a() {
		return dataForm.a();
	}

	public b_2 b(String variable) {
		if (variable == null || variable.length() == 0) {
			throw new IllegalArgumentException("Variable must not be null or blank.");
		}
		Iterator<b_2> it = a();
		while (it.hasNext()) {
			b_2 field = it.next();
			if (variable.equals(field.c())) {
				return field;
			}
		}
		return null;
	}

	/** An empty submit form; the caller adds the fields to answer. */
	public a_2 c() {
		if (!"form".equals(dataForm.b())) {
			throw new IllegalStateException("Only forms of type \"form\" could be answered");
		}
		return new a_2("submit");
	}

	/** Adds a field to answer, with no values yet. */
	public void a(String variable) {
		if (b(variable) == null) {
			dataForm.a(new b_2(variable));
		}
	}

	public void a(String variable, String value) {
		b_2 field = b(variable);
		if (field == null) {
			field = new b_2(variable);
			dataForm.a(field);
		}
		field.d();
		field.b(value);
	}

	public void a(String variable, boolean value) {
		a(variable, value ? "1" : "0");
	}

	/** The form to send. */
	public b d() {
		return dataForm;
	}
}
