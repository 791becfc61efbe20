package com.quararex.youni.activities;

/**
 * The contacts screens' shared description of the app's contacts table (YouniContracts.ContactsTable),
 * as the contact lists, the recipient pickers and the contact search read it.
 */
public final class ContactsActivity {

	private ContactsActivity() {
	}

	/**
	 * The columns of a contact row, in the order the lists read them by index: 0 row id, 1 the
	 * phone contact's id (its photo), 2 name, 3 number, 4 contact type, 5 signature, 6 youni status,
	 * 7 friend flag, 8 header letter, 9 search name (pieces and pinyin, split by \u0001), 10 the
	 * lookup key a picked recipient is kept under (its number).
	 */
	public static final class ContactColumns {
		public static final String[] PROJECTION = new String[] {
				"_id", "contact_id", "display_name", "phone_number", "contact_type",
				"signature", "expand_data1", "expand_data2", "header_letter", "search_name",
				"phone_number AS lookup_key" };

		public static final String[] projection = PROJECTION;

		public static final String[] columns = PROJECTION;

		private ContactColumns() {
		}
	}
}
