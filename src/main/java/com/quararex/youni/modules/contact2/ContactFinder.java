/*
 * Maps an address string to a ContactInfo2 record and checks whether a number is in the special
 * contacts table. The static findContact returns built-in records for three reserved robot
 * addresses. For any other address it asks the ContactNameResolver singleton and copies its result
 * into a ContactInfo2. When there is no singleton, queryContactByNumber reads either the system
 * contacts or the app's own contacts table, chosen by the "contacts_synced" preference.
 * getDisplayName builds on findContact, while hasContact is the only instance method and needs the
 * ContentResolver taken in the constructor.
 */
package com.quararex.youni.modules.contact2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.providers.SpecialContactsQuery;
import com.quararex.youni.providers.YouniContracts;

public final class ContactFinder {

	/**
	 * The order of these columns fixes the indices queryContactByNumber reads: 0 id, 1 display
	 * name, 2 nickname, 3 signature, 4 number, 5 type (read as the robot flag), 6 expand data and
	 * 7 sdid.
	 */
	private static final String[] contactColumns = { "contact_id", "display_name",
			"nick_name", "signature", "phone_number",
			"contact_type", "expand_data3", "sdid" };
	
	private ContentResolver resolver;
	private Context context;

	/**
	 * A plain mutable result record; every field keeps its Java default unless a lookup path sets
	 * it.
	 */
	public static final class ContactInfo2 {
		public long id;
		public String displayName;
		public String nickName;
		public String phoneNumber;
		public String signature;
		public int type;
		public String expandData;
		public boolean isRobot;
		public String fallbackName;
		public String sdid;

		@Override
		public final String toString() {
			// The output leaves out type, fallbackName and sdid.
			return String.valueOf(id) + " " + displayName + " " + nickName + " " + signature + " " + phoneNumber + " "
					+ expandData + " " + String.valueOf(isRobot);
		}
	}

	/**
	 * The stored resolver is used only by hasContact; the static methods get theirs from
	 * AppContext instead.
	 */
	public ContactFinder(Context context) {
		this.resolver = context.getContentResolver();
		this.context = context;
	}

	public static ContactInfo2 findContact(String number) {
		return findContact(number, false);
	}

	/**
	 * noCache is inverted and passed as the resolver's third argument. A null, empty or
	 * all-whitespace number returns null.
	 */
	public static ContactInfo2 findContact(String number, boolean noCache) {
		ContactInfo2 info = null;
		if (number != null && !TextUtils.isEmpty(number.trim())) {
			// Each reserved address gets a fixed negative id, a resource name copied into
			// nickName, and the address itself as expandData.
			if (number.equals("krobot_001")) { // Youni robot
				info = new ContactInfo2();
				info.id = -1;
				info.phoneNumber = number;
				info.signature = AppContext.getInstance().getString(R.string.Youni_robot_signature);
				info.displayName = AppContext.getInstance().getString(R.string.youni_robot);
				info.isRobot = true;
				info.expandData = number;
				info.nickName = info.displayName;
			} else if ("frobot".equals(number)) {
				info = new ContactInfo2();
				info.id = -2;
				info.phoneNumber = number;
				info.displayName = AppContext.getInstance().getString(R.string.frobot_name);
				info.isRobot = true;
				info.expandData = number;
				info.nickName = info.displayName;
				// These two robots get a single-space signature; only "krobot_001" gets a
				// signature from resources.
				info.signature = " ";
			} else if ("grobot".equals(number)) {
				info = new ContactInfo2();
				info.id = -4;
				info.phoneNumber = number;
				info.displayName = AppContext.getInstance().getString(R.string.grobot_name);
				info.isRobot = true;
				info.expandData = number;
				info.nickName = info.displayName;
				info.signature = " ";
			} else {
				ContactNameResolver.ContactInfo contactInfo;
				if (number != null) {
					ContactNameResolver resolver = ContactNameResolver.getInstance();
					// Without a resolver, look the number up directly
					if (resolver == null) {
						// This path returns the query result directly and skips the display-name
						// fallbacks applied below.
						return queryContactByNumber(number);
					}
					contactInfo = resolver.resolve(AppContext.getInstance(), number, !noCache);
				} else {
					contactInfo = null;
				}

				if (contactInfo == null) {
					info = null;
				} else {
					info = new ContactInfo2();
					info.id = contactInfo.id;
					// The display name falls back in order: the resolver's display name, then the
					// nickname for robots, then the phone number. For example, an empty name on a
					// non-robot with number "123" gives displayName "123".
					if (!TextUtils.isEmpty(contactInfo.displayName)) {
						info.displayName = contactInfo.displayName;
					} else if (contactInfo.isRobot) {
						info.displayName = contactInfo.nickName;
					} else {
						info.displayName = contactInfo.phoneNumber;
					}
					info.nickName = contactInfo.nickName;
					info.signature = contactInfo.signature;
					info.type = contactInfo.type;
					info.phoneNumber = contactInfo.phoneNumber;
					info.expandData = contactInfo.expandData;
					info.isRobot = contactInfo.isRobot;
					// Unlike displayName, fallbackName is never a substituted nickname or number;
					// it is "" when the resolver had no name.
					info.fallbackName = (contactInfo.displayName == null ? "" : contactInfo.displayName);
					info.sdid = contactInfo.sdid;
				}
			}
		}
		return info;
	}

	/**
	 * Returns true when at least one row has scontact_type 1 and a number that PHONE_NUMBERS_EQUAL
	 * matches. Exceptions are logged and give false, and the finally block closes the cursor even
	 * on the early return.
	 */
	public final boolean hasContact(String phoneNumber) {
		 boolean flag = false;
	        Cursor cursor = null;
	        try {
	            cursor = resolver.query(SpecialContactsQuery.SpecialContactsTable.uri, 
	            					null, "scontact_type=1 AND PHONE_NUMBERS_EQUAL(scontact_phone,?)",
	            					new String[]{phoneNumber}, null);
	            if (null != cursor){
	                if(cursor.getCount() > 0)
	                {
	                   flag = true;
	                   return flag;
	                }              
	            }
	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	        finally {
	        	if (cursor != null) cursor.close();
	        }
	        return flag;
	}// hasContact
	
	 /**
	  * Boolean.parseBoolean is true only for "true" in any case, so any other stored value selects
	  * the system-contacts branch. Both branches use only the first matching row and return null
	  * when nothing matches or when the query throws.
	  */
	 private static ContactInfo2 queryContactByNumber(String number) {
				String preference = AppContext.getPreference("contacts_synced", "false");
				Boolean b = Boolean.parseBoolean(preference);
				if (!b) {
					ContactInfo2 info2 = new ContactInfo2();
					Cursor cursor = null;
					try {
						cursor = AppContext.getInstance().getContentResolver()
								.query(ContactsContract.Data.CONTENT_URI, dataColumns,
										"mimetype='vnd.android.cursor.item/phone_v2' AND PHONE_NUMBERS_EQUAL(data1,?)",
										new String[] { number }, null);
						if (null != cursor && cursor.moveToFirst()) {
							// In this branch only id, displayName and phoneNumber are filled;
							// nickname, signature and isRobot keep their defaults.
							info2.id = cursor.getInt(0);
							info2.displayName = cursor.getString(1);
							info2.phoneNumber = cursor.getString(2);
							return info2;
						}
						return null;

					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}finally{
						if (cursor != null){
							cursor.close();
						}
					}
				}
				
				ContactInfo2 info = new ContactInfo2();
				Cursor csr = null;
				try {
					csr = AppContext.getInstance().getContentResolver()
							.query(YouniContracts.ContactsTable.contactsUri, 
									contactColumns, "PHONE_NUMBERS_EQUAL(phone_number,?)", new String[] { number }, null);

					if (null != csr && csr.moveToFirst()) {
						info.id = csr.getLong(0);
						info.displayName = csr.getString(1);
						info.nickName = csr.getString(2);
						info.signature = csr.getString(3);
						info.phoneNumber = csr.getString(4);
						info.expandData = csr.getString(6);
						info.sdid = csr.getString(7);
						// A contact_type of 0 marks a normal contact and any other value marks a
						// robot; the type field itself is not set on this path.
						if (csr.getInt(5) == 0) {
							info.isRobot = false;
						} else {
							info.isRobot = true;
						}
						return info;
					}
					return null;

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}finally {
					if (csr != null){
						csr.close();
					}
				}
		}
	/**
	 * This column order matches indices 0 to 2 read in the system-contacts branch.
	 */
	private static final String[] dataColumns = { "contact_id", "display_name", "data1" };
	/**
	 * A lookup runs only when no contact is passed in. The result is the display name, else the
	 * nickname, else the address itself; if the lookup fails, the address is returned unchanged.
	 */
	public static String getDisplayName(String address, ContactInfo2 contact){
		String name = address;
		if (contact == null)
			contact = findContact(address);
		if (contact != null){
			if (!TextUtils.isEmpty(contact.displayName)){
				name = contact.displayName;
			}
			else if (!TextUtils.isEmpty(contact.nickName)){
				name = contact.nickName;
			}
		}
		return name;
	}

}
