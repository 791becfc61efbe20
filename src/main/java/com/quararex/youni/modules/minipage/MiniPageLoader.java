package com.quararex.youni.modules.minipage;

import android.text.TextUtils;

import com.quararex.youni.modules.contact2.ContactFinder;

import java.util.HashMap;

/**
 * Reads a contact card ("youni名片" text, see MiniPageContactHelper.buildCardText) into its parts,
 * with the id of the local contact that has the card's phone number.
 */
public final class MiniPageLoader {

	public static final class Info {
		public String name;
		public String company;
		public String phone;
		/** The local contact's id, 0 when no contact has the number. */
		public long id;
	}

	private MiniPageLoader() {
	}

	/** Null for a null card. */
	public static Info load(String cardText) {
		if (cardText == null) {
			return null;
		}
		HashMap<String, String> map = MiniPageContactHelper.parseCardText(cardText);
		Info info = new Info();
		info.name = map.get("姓名");
		info.company = map.get("单位");
		info.phone = map.get("电话");
		if (!TextUtils.isEmpty(info.phone)) {
			ContactFinder.ContactInfo2 contact = ContactFinder.findContact(info.phone);
			if (contact != null) {
				info.id = contact.id;
			}
		}
		return info;
	}
}
