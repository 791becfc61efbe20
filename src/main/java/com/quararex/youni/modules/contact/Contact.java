package com.quararex.youni.modules.contact;

/**
 * Names what listens for changes of a contact entry.
 */
final class Contact {

	interface UpdateListener {
		void onUpdate(ContactEntry updated);
	}

	private Contact() {
	}
}
