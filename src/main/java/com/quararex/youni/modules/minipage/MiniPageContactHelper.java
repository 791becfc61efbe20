/*
 * Stores per-contact mini-page data through content providers: a list of strings kept joined by
 * "#-#" in the special contacts table, global groups, relationship groups owned by one contact,
 * and per-contact extra records. Each of the last three tables has a status column, and the
 * special contacts row uses scontact_extra5 the same way. Writes with syncImmediately set 1 on
 * insert or 2 on update, the mark...Deleted methods set 3, and the get...ChangeSets methods report
 * 1 and 2 under "set_data" and 3 under "delete_data". The reset... methods then return 1 and 2 to
 * 0 and delete rows at 3, so calling a reset before reading the change sets drops the queued
 * deletions. Group members are stored as a JSON object mapping each TagEntry key to its label, and
 * membership is found with a LIKE match on that text. transferContact and updateContactName chain
 * these methods to move or rename a contact everywhere, and the final utilities build, parse, send
 * and display a plain-text card.
 */
package com.quararex.youni.modules.minipage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.chat.PlayImageView;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.providers.ContactExtraContract.ContactExtra;
import com.quararex.youni.providers.ContactGroupContract.ContactGroup;
import com.quararex.youni.providers.ContactRelationshipGroupContract.ContactRelationshipGroup;
import com.quararex.youni.providers.SpecialContactsQuery.SpecialContactsTable;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MiniPageContactHelper {
	
	/**
	 * Projection read by position in every group reader: 0 is _id, 1 the name, 2 the JSON member
	 * text, 3 the key. Reordering these entries would shift every decode.
	 */
	private static final String[] groupColumns = { 
		"_id",
		"group_name",
		"group_info",
		"group_key"
	};
	
	/**
	 * The first four positions match groupColumns so the same decode steps apply. Position 4,
	 * contact_phone, identifies the owning contact and is read only by getRelationshipGroupMap.
	 */
	private static final String[] relationshipGroupColumns = { 
		"_id",
		"relationship_group_name",
		"relationship_group_info",
		"relationship_group_key",
		"contact_phone"
	};
	
	/**
	 * Readers map position 1 to ProfileRecord.title and 3 to name. Position 2 holds JSON whose
	 * optional "server" and "local" fields become summary and icon.
	 */
	private static final String[] contactExtraColumns = { 
		"_id",
		"contact_extra_name",
		"contact_extra_data",
		"contact_extra_key"
	};
	
	// 分组相关操作

	public static ArrayList<String> getScontactExtraList(TagEntry contact) {
		// Returns null when the contact or its key is null. Otherwise it returns a list, possibly
		// empty, of the non-empty pieces of scontact_extra6 from the type-2 row whose
		// scontact_phone equals the key. For example, a stored "a#-##-#b" splits into "a", "" and
		// "b" and yields ["a", "b"]. Only the first matching row is read.
		ArrayList<String> scontactExtraList = null;
		if (contact != null && contact.getKey() != null) {
			scontactExtraList = new ArrayList<String>();
			String where = "scontact_type=2 AND scontact_phone=?";
			String[] whereArgs = new String[] { contact.getKey() };
			Cursor c = null;
			try {
				ContentResolver contentResolver = AppContext.getInstance()
						.getContentResolver();
				c = contentResolver.query(
						SpecialContactsTable.uri,
						new String[] { "scontact_extra6" },
						where, whereArgs, null);
				// moveToFirst is false on an empty cursor, so a contact with no row gets an empty
				// list rather than null.
				if (c != null && c.moveToFirst()) {
					String extraStrs = c.getString(0);
					if (extraStrs != null) {
						String[] extras = extraStrs.split("#-#");
						for (int i = 0; i < extras.length; i++) {
							if (!TextUtils.isEmpty(extras[i])) {
								scontactExtraList.add(extras[i]);
							}
						}
					}
				}
			} catch (Exception e) {
				// Provider failures are only printed, so the caller receives whatever was
				// collected before the failure.
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return scontactExtraList;
	}
	
	/**
	 * Joins the list with "#-#" into scontact_extra6, updating the contact's type-2 row if one
	 * exists and inserting one otherwise. With syncImmediately, the update path sets
	 * scontact_extra5 to 2 and the insert path sets it to 1. Without it, the update path leaves
	 * scontact_extra5 as it was and the insert path writes 0. Items must not contain "#-#", or
	 * they come back split when read.
	 */
	public static void saveScontactExtra(TagEntry contact, ArrayList<String> scontactExtraList, boolean syncImmediately) {
		if (contact != null && contact.getKey() != null
				&& scontactExtraList != null) {
			String where = "scontact_type=2 AND scontact_phone=?";
			String[] whereArgs = new String[] { contact.getKey() };
			int count = scontactExtraList.size();
			// For example, ["x", "y", "z"] builds "x#-#y#-#z", and an empty list builds "", which
			// getScontactExtraList reads back as an empty list.
			String extraStr = "";
			for (int i = 0; i < count; i++) {
				if (i == 0) {
					extraStr += scontactExtraList.get(i);
				} else {
					extraStr += "#-#" + scontactExtraList.get(i);
				}
			}
			ContentResolver cr;
			Cursor c = null;
			try {
				cr = AppContext.getInstance().getContentResolver();
				c = cr.query(SpecialContactsTable.uri, new String[] { "scontact_extra6" },
						where, whereArgs, null);
				// The cursor only tests whether a row exists; its column value is not read.
				if (c != null && c.getCount() > 0) { // update status
					ContentValues scontact = new ContentValues();
					// The name is written only when the label is non-empty, so an update never
					// blanks a stored name.
					if (!TextUtils.isEmpty(contact.getLabel())) {
						scontact.put("scontact_name", contact.getLabel());
					}
					scontact.put("scontact_phone", contact.getKey());
					scontact.put("scontact_type", 2);
					scontact.put("scontact_extra6", extraStr);
					if (syncImmediately) {
						scontact.put("scontact_extra5", 2);
					}
					cr.update(SpecialContactsTable.uri, scontact, where, whereArgs);
				} else { // insert
					ContentValues scontact = new ContentValues();
					if (!TextUtils.isEmpty(contact.getLabel())) {
						scontact.put("scontact_name", contact.getLabel());
					}
					scontact.put("scontact_phone", contact.getKey());
					scontact.put("scontact_type", 2);
					scontact.put("scontact_extra6", extraStr);
					if (syncImmediately) {
						scontact.put("scontact_extra5", 1);
					} else {
						scontact.put("scontact_extra5", 0);
					}
					// scontact_extra1 is the column read by getScontactTimestamp and stamped by
					// updateScontactTimestamp, so a new row starts at 0.
					scontact.put("scontact_extra1", 0);
					cr.insert(SpecialContactsTable.uri, scontact);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Unions the stored list into the caller's list, which is modified in place. Stored items
	 * missing from the argument are appended after the argument's own items, and the result is
	 * saved without syncImmediately. For example, argument ["a", "b"] with stored ["b", "c"]
	 * becomes ["a", "b", "c"].
	 */
	public static void mergeScontactExtra(TagEntry contact, ArrayList<String> scontactExtraList) {
		if (contact != null && contact.getKey() != null
				&& scontactExtraList != null) {
			// Cannot be null here, because the contact and its key were just checked.
			ArrayList<String> localScontactExtraList = getScontactExtraList(contact);
			int localCount = localScontactExtraList.size();
			for (int i = 0; i < localCount; i++) {
				String localScontactExtra = localScontactExtraList.get(i);
				if (!scontactExtraList.contains(localScontactExtra)) {
					scontactExtraList.add(localScontactExtra);
				}
			}
			saveScontactExtra(contact, scontactExtraList, false);
		}
	}
	
	/**
	 * Clears the pending flag on every type-2 row with scontact_extra5 of 1 or 2. Unlike the group
	 * and extra resets, no rows are deleted here.
	 */
	public static void resetScontactExtraStatus() {
		ContentResolver cr = AppContext.getInstance().getContentResolver();
		ContentValues scontact = new ContentValues();
		scontact.put("scontact_extra5", 0);
		cr.update(SpecialContactsTable.uri, scontact,
				"scontact_type=2 AND (scontact_extra5=1 OR scontact_extra5=2)", null);
	}
	
	/**
	 * Maps scontact_phone to its split list, but only for type-2 rows still pending
	 * (scontact_extra5 above 0). Unlike getScontactExtraList, empty pieces are kept, so a stored
	 * "" maps to a list holding one empty string. If two rows share a phone, the later row
	 * replaces the earlier one in the map.
	 */
	public static HashMap<String, ArrayList<String>> loadAllScontactExtras() {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		Cursor c = null;
		try {
			c = AppContext
					.getInstance()
					.getContentResolver()
					.query(SpecialContactsTable.uri,
							new String[] { "scontact_phone",
									"scontact_extra6" },
							"scontact_type=2 AND scontact_extra5>0", null, null);
			if (c != null) {
				while (c.moveToNext()) {
					// Rows whose scontact_extra6 is SQL NULL are skipped and do not appear in the
					// map.
					if (!c.isNull(1)) {
						String contact = c.getString(0);
						String extraStrs = c.getString(1);
						if (extraStrs != null) {
							ArrayList<String> extras = new ArrayList<String>();
							String[] extraArray = extraStrs.split("#-#");
							for (int i = 0; i < extraArray.length; i++) {
								extras.add(extraArray[i]);
							}
							map.put(contact, extras);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return map;
	}
	
	/**
	 * Inserts a global group only when no row matches its key (the title) or, without a title, its
	 * id. An existing row is left unchanged, so edits must go through updateGroup. Members become
	 * a JSON object of key to label, so duplicate keys keep only the last label. JSONObject.put
	 * with a null value removes the name, so an entry whose label is null is left out.
	 * tagGroup.entries must be non-null.
	 */
	public static void saveGroup(TagGroup tagGroup, boolean syncImmediately) {
		if (tagGroup != null && tagGroup.label != null) {
			JSONObject jsonObject = new JSONObject();
			int count = tagGroup.entries.size();
			for (int i = 0; i < count; i++) {
				TagEntry entry = tagGroup.entries.get(i);
				try {
					jsonObject.put(entry.getKey(), entry.getLabel());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String where = null;
			ContentResolver cr;
			Cursor c = null;
			try {
				cr = AppContext.getInstance().getContentResolver();
				String[] whereArgs = null;
				// Matches by group_key when a title is set, otherwise by _id; the int id is
				// concatenated into the clause instead of being bound.
				if (!TextUtils.isEmpty(tagGroup.title)) {
					where = "group_key=?";
					whereArgs = new String[] { tagGroup.title };
				} else {
					where = "_id=" + tagGroup.id;
				}
				c = cr.query(ContactGroup.CONTENT_URI, null, 
						where, whereArgs, null);
				// A null cursor counts as "not found" and leads to an insert.
				if (c == null || c.getCount() <= 0) { // not exist
					ContentValues scontact = new ContentValues();
					scontact.put("group_name", tagGroup.label);
					scontact.put("group_info", jsonObject.toString());
					if (!TextUtils.isEmpty(tagGroup.title)) {
						scontact.put("group_key", tagGroup.title);
					} else {
						// A group without a title gets a generated key here, so later lookups of
						// this row by title need that generated value.
						scontact.put("group_key", MiniPageManager.buildCacheKey(4));
					}
					if (syncImmediately) {
						scontact.put("group_status", 1);
					} else {
						scontact.put("group_status", 0);
					}
					cr.insert(ContactGroup.CONTENT_URI, scontact);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Overwrites the matching group row and inserts nothing when no row matches. group_info is
	 * always replaced, while the name and key are written only when non-empty. Without
	 * syncImmediately the status becomes 0, which also clears a 1 or 2 set earlier. A title of ""
	 * passes the guard but falls back to the id lookup.
	 */
	public static void updateGroup(TagGroup tagGroup, boolean syncImmediately) {
		if (tagGroup != null && (tagGroup.title != null || tagGroup.id >= 0)) {
			JSONObject jsonObject = new JSONObject();
			int count = tagGroup.entries.size();
			for (int i = 0; i < count; i++) {
				TagEntry entry = tagGroup.entries.get(i);
				try {
					jsonObject.put(entry.getKey(), entry.getLabel());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String where = null;
			ContentResolver cr;
			Cursor c = null;
			try {
				cr = AppContext.getInstance().getContentResolver();
				String[] whereArgs = null;
				if (!TextUtils.isEmpty(tagGroup.title)) {
					where = "group_key=?";
					whereArgs = new String[] { tagGroup.title };
				} else {
					where = "_id=" + tagGroup.id;
				}
				c = cr.query(ContactGroup.CONTENT_URI, null, 
						where, whereArgs, null);
				if (c != null && c.getCount() > 0) { // already exist, overwritten
					ContentValues scontact = new ContentValues();
					if (!TextUtils.isEmpty(tagGroup.label)) {
						scontact.put("group_name", tagGroup.label);
					}
					scontact.put("group_info", jsonObject.toString());
					if (!TextUtils.isEmpty(tagGroup.title)) {
						scontact.put("group_key", tagGroup.title);
					}
					if (syncImmediately) {
						scontact.put("group_status", 2);
					} else {
						scontact.put("group_status", 0);
					}
					cr.update(ContactGroup.CONTENT_URI, scontact, where, whereArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Sets status 3 instead of deleting the row. getGroupsOfContact and getAllGroups then skip it,
	 * getGroupChangeSets reports it under delete_data, and resetGroupStatus finally deletes it.
	 */
	public static void markGroupDeleted(TagGroup tagGroup) {
		Cursor c = null;
		if (tagGroup != null && (tagGroup.title != null || tagGroup.id >= 0)) {
			String where = null;
			ContentResolver cr;
			try {
				cr = AppContext.getInstance().getContentResolver();
				String[] whereArgs = null;
				if (!TextUtils.isEmpty(tagGroup.title)) {
					where = "group_key=?";
					whereArgs = new String[] { tagGroup.title };
				} else {
					where = "_id=" + tagGroup.id;
				}
				c = cr.query(ContactGroup.CONTENT_URI, null, where, whereArgs, null);
				if (c != null && c.getCount() > 0) { // mark as pending delete
					ContentValues values = new ContentValues();
					values.put("group_status", 3);
					cr.update(ContactGroup.CONTENT_URI, values,
							where, whereArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Finds groups whose JSON member text contains the contact's key anywhere, excluding status 3;
	 * returns null for a null contact or key. The match is a substring test, so it also catches
	 * the key inside a longer key or inside a label. transferContact and updateContactName
	 * therefore confirm membership with entries.remove before acting.
	 */
	public static ArrayList<TagGroup> getGroupsOfContact(TagEntry contact) {
		ArrayList<TagGroup> groups = null;
		if (contact != null && contact.getKey() != null) {
			groups = new ArrayList<TagGroup>();
			Cursor c = null;
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("group_info");
				sb.append(" LIKE ?");
				sb.append(" AND ");
				sb.append("group_status");
				sb.append("<>");
				sb.append(3);
				c = AppContext
						.getInstance()
						.getContentResolver()
						.query(ContactGroup.CONTENT_URI,
								groupColumns,
								sb.toString(),
								new String[] { "%" + contact.getKey() + "%" }, null);
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						// Every group reader decodes a row the same way. A row with empty
						// group_info leaves entries as the TagGroup default rather than an empty
						// list.
						TagGroup tagGroup = new TagGroup();
						tagGroup.id = c.getInt(0);
						tagGroup.label = c.getString(1);
						if (!c.isNull(3)) {
							tagGroup.title = c.getString(3);
						}
						ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
						String extra = c.getString(2);
						if (!TextUtils.isEmpty(extra)) {
							// Malformed JSON throws here and the outer catch ends the loop, so the
							// groups decoded so far are returned and the rest are dropped.
							JSONObject jo = new JSONObject(extra);
							Iterator<?> it = jo.keys();
							while (it.hasNext()) {
								String key = (String) it.next();
								String value = jo.getString(key);
								TagEntry entry = new TagEntry(key, value);
								entries.add(entry);
							}
							tagGroup.entries = entries;
						}
						groups.add(tagGroup);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return groups;
	}
	
	/**
	 * Decodes every group not marked 3, the same way as getGroupsOfContact; the result is empty,
	 * never null.
	 */
	public static ArrayList<TagGroup> getAllGroups() {
		ArrayList<TagGroup> groups = new ArrayList<TagGroup>();
		Cursor c = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("group_status");
			sb.append("<>");
			sb.append(3);
			c = AppContext.getInstance().getContentResolver().query(ContactGroup.CONTENT_URI, groupColumns,
					sb.toString(), null, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					TagGroup tagGroup = new TagGroup();
					tagGroup.id = c.getInt(0);
					tagGroup.label = c.getString(1);
					if (!c.isNull(3)) {
						tagGroup.title = c.getString(3);
					}
					ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
					String extra = c.getString(2);
					if (!TextUtils.isEmpty(extra)) {
						JSONObject jo = new JSONObject(extra);
						Iterator<?> it = jo.keys();
						while (it.hasNext()) {
							String key = (String) it.next();
							String value = jo.getString(key);
							TagEntry entry = new TagEntry(key, value);
							entries.add(entry);
						}
						tagGroup.entries = entries;
					}
					groups.add(tagGroup);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return groups;
	}
	
	/**
	 * Status 1 and 2 select the same rows, those at 1 or 2, and 3 selects rows at 3. Any other
	 * value leaves the clause null and returns every row.
	 */
	private static ArrayList<TagGroup> getGroupsByStatus(int status) {
		ArrayList<TagGroup> groups = new ArrayList<TagGroup>();
		Cursor c = null;
		try {
			ContentResolver cr = AppContext.getInstance().getContentResolver();
			String where = null;
			switch (status) {
			case 1:
			case 2:
				where = "group_status=1 OR group_status=2";
				break;
			case 3:
				where = "group_status=3";
				break;
			default:
				break;
			}
			c = cr.query(ContactGroup.CONTENT_URI, groupColumns, where, null, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					TagGroup tagGroup = new TagGroup();
					tagGroup.id = c.getInt(0);
					tagGroup.label = c.getString(1);
					if (!c.isNull(3)) {
						tagGroup.title = c.getString(3);
					}
					ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
					String extra = c.getString(2);
					if (!TextUtils.isEmpty(extra)) {
						JSONObject jo = new JSONObject(extra);
						Iterator<?> it = jo.keys();
						while (it.hasNext()) {
							String key = (String) it.next();
							String value = jo.getString(key);
							TagEntry entry = new TagEntry(key, value);
							entries.add(entry);
						}
						tagGroup.entries = entries;
					}
					groups.add(tagGroup);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return groups;
	}
	
	/**
	 * Pending rows at 1 and 2 return to 0, and rows at 3 are deleted. Calling this before
	 * getGroupChangeSets leaves that call nothing to report.
	 */
	public static void resetGroupStatus() {
		ContentResolver cr = AppContext.getInstance().getContentResolver();
		ContentValues scontact = new ContentValues();
		scontact.put("group_status", 0);
		cr.update(ContactGroup.CONTENT_URI, scontact,
				"group_status=1 OR group_status=2", null);
		cr.delete(ContactGroup.CONTENT_URI, "group_status=3", null);
	}
	
	/**
	 * set_data holds rows at 1 or 2 and delete_data rows at 3; either list may be empty but
	 * neither is null.
	 */
	public static HashMap<String, ArrayList<TagGroup>> getGroupChangeSets() {
		HashMap<String, ArrayList<TagGroup>> groups = new HashMap<String, ArrayList<TagGroup>>();
		groups.put("set_data", getGroupsByStatus(1));
		groups.put("delete_data", getGroupsByStatus(3));
		return groups;
	}
	
	// 关系分组相关操作
	
	public static void saveRelationshipGroup(TagEntry contact, TagGroup tagGroup, boolean syncImmediately) {
		// Always inserts a new relationship row for the contact; no existing row is checked here,
		// and syncRelationshipGroups decides between this and updateRelationshipGroup. The
		// contact's key goes into contact_phone, and a group without a title gets a key from
		// MiniPageManager.buildCacheKey(2). The status is 1 with syncImmediately, else 0.
		if (contact != null && contact.getKey() != null && 
				tagGroup != null && tagGroup.label != null) {
			JSONObject jsonObject = new JSONObject();
			int count = tagGroup.entries.size();
			for (int i = 0; i < count; i++) {
				TagEntry entry = tagGroup.entries.get(i);
				try {
					jsonObject.put(entry.getKey(), entry.getLabel());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				ContentResolver cr = AppContext.getInstance().getContentResolver();
				ContentValues scontact = new ContentValues();
				scontact.put("contact_phone", contact.getKey());
				scontact.put("relationship_group_name", tagGroup.label);
				scontact.put("relationship_group_info", jsonObject.toString());
				if (!TextUtils.isEmpty(tagGroup.title)) {
					scontact.put("relationship_group_key", tagGroup.title);
				} else {
					scontact.put("relationship_group_key", MiniPageManager.buildCacheKey(2));
				}
				if (syncImmediately) {
					scontact.put("relationship_group_status", 1);
				} else {
					scontact.put("relationship_group_status", 0);
				}
				cr.insert(ContactRelationshipGroup.CONTENT_URI, scontact);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Like updateGroup but scoped to the owner: the row must match contact_phone and the key, or
	 * the id when there is no title. The status becomes 2 with syncImmediately, else 0. Nothing
	 * changes when no row matches.
	 */
	public static void updateRelationshipGroup(TagEntry contact, TagGroup tagGroup, boolean syncImmediately) {
		if (contact != null && contact.getKey() != null && 
				tagGroup != null && (tagGroup.title != null || tagGroup.id >= 0)) {
			JSONObject jsonObject = new JSONObject();
			int count = tagGroup.entries.size();
			for (int i = 0; i < count; i++) {
				TagEntry entry = tagGroup.entries.get(i);
				try {
					jsonObject.put(entry.getKey(), entry.getLabel());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String where = null;
			ContentResolver cr;
			Cursor c = null;
			try {
				cr = AppContext.getInstance().getContentResolver();
				String[] whereArgs;
				where = "contact_phone=?";
				if (!TextUtils.isEmpty(tagGroup.title)) {
					where += " AND relationship_group_key=?";
					whereArgs = new String[] { contact.getKey(), tagGroup.title };
				} else {
					where += " AND _id=" + tagGroup.id;
					whereArgs = new String[] { contact.getKey() };
				}
				c = cr.query(ContactRelationshipGroup.CONTENT_URI, null, 
						where, whereArgs, null);
				if (c != null && c.getCount() > 0) { // already exist, overwritten
					ContentValues scontact = new ContentValues();
					if (!TextUtils.isEmpty(tagGroup.label)) {
						scontact.put("relationship_group_name", tagGroup.label);
					}
					scontact.put("relationship_group_info", jsonObject.toString());
					if (!TextUtils.isEmpty(tagGroup.title)) {
						scontact.put("relationship_group_key", tagGroup.title);
					}
					if (syncImmediately) {
						scontact.put("relationship_group_status", 2);
					} else {
						scontact.put("relationship_group_status", 0);
					}
					cr.update(ContactRelationshipGroup.CONTENT_URI, scontact, where, whereArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Sets status 3 on the contact's relationship row matched by key or id. Those rows are then
	 * handled like groups marked by markGroupDeleted.
	 */
	public static void markRelationshipDeleted(TagEntry contact, TagGroup tagGroup) {
		Cursor c = null;
		if (contact != null && contact.getKey() != null && 
				tagGroup != null && (tagGroup.title != null || tagGroup.id >= 0)) {
			String where = null;
			ContentResolver cr;
			try {
				cr = AppContext.getInstance().getContentResolver();
				String[] whereArgs;
				where = "contact_phone=?";
				if (!TextUtils.isEmpty(tagGroup.title)) {
					where += " AND relationship_group_key=?";
					whereArgs = new String[] { contact.getKey(), tagGroup.title };
				} else {
					where += " AND _id=" + tagGroup.id;
					whereArgs = new String[] { contact.getKey() };
				}
				c = cr.query(ContactRelationshipGroup.CONTENT_URI, null, where, whereArgs, null);
				if (c != null && c.getCount() > 0) { // mark as pending delete
					ContentValues values = new ContentValues();
					values.put("relationship_group_status", 3);
					cr.update(ContactRelationshipGroup.CONTENT_URI, values,
							where, whereArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Relationship groups owned by the contact, excluding status 3, decoded like
	 * getGroupsOfContact; returns null for a null contact or key.
	 */
	public static ArrayList<TagGroup> getRelationshipGroups(TagEntry contact) {
		ArrayList<TagGroup> groups = null;
		if (contact != null && contact.getKey() != null) {
			groups = new ArrayList<TagGroup>();
			Cursor c = null;
			try {
				ContentResolver cr = AppContext.getInstance().getContentResolver();
				String where = "contact_phone=?" +
						" AND relationship_group_status<>3";
				c = cr.query(ContactRelationshipGroup.CONTENT_URI, relationshipGroupColumns,
						where, new String[] { contact.getKey() }, null);
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						TagGroup tagGroup = new TagGroup();
						tagGroup.id = c.getInt(0);
						tagGroup.label = c.getString(1);
						if (!c.isNull(3)) {
							tagGroup.title = c.getString(3);
						}
						ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
						String extra = c.getString(2);
						if (!TextUtils.isEmpty(extra)) {
							JSONObject jo = new JSONObject(extra);
							Iterator<?> it = jo.keys();
							while (it.hasNext()) {
								String key = (String) it.next();
								String value = jo.getString(key);
								TagEntry entry = new TagEntry(key, value);
								entries.add(entry);
							}
							tagGroup.entries = entries;
						}
						groups.add(tagGroup);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return groups;
	}
	
	/**
	 * The same status selection as getGroupsByStatus, limited to one contact_phone. For a status
	 * other than 1, 2 or 3, both where and whereArgs stay null, so every relationship row of every
	 * contact is returned.
	 */
	private static ArrayList<TagGroup> getRelationshipGroupsByStatus(String contact, int status) {
		ArrayList<TagGroup> groups = new ArrayList<TagGroup>();
		Cursor c = null;
		try {
			ContentResolver cr = AppContext.getInstance().getContentResolver();
			String where = null;
			String[] whereArgs = null;
			switch (status) {
			case 1:
			case 2:
				where = "contact_phone=?" +
						" AND (relationship_group_status=1 OR relationship_group_status=2)";
				whereArgs = new String[] { contact };
				break;
			case 3:
				where = "contact_phone=?" +
						" AND relationship_group_status=3";
				whereArgs = new String[] { contact };
				break;
			default:
				break;
			}
			c = cr.query(ContactRelationshipGroup.CONTENT_URI, relationshipGroupColumns, where, whereArgs, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					TagGroup tagGroup = new TagGroup();
					tagGroup.id = c.getInt(0);
					tagGroup.label = c.getString(1);
					if (!c.isNull(3)) {
						tagGroup.title = c.getString(3);
					}
					ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
					String extra = c.getString(2);
					if (!TextUtils.isEmpty(extra)) {
						JSONObject jo = new JSONObject(extra);
						Iterator<?> it = jo.keys();
						while (it.hasNext()) {
							String key = (String) it.next();
							String value = jo.getString(key);
							TagEntry entry = new TagEntry(key, value);
							entries.add(entry);
						}
						tagGroup.entries = entries;
					}
					groups.add(tagGroup);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return groups;
	}
	
	/**
	 * The reverse of getRelationshipGroups. It finds relationship rows of any owner whose member
	 * JSON contains the key (substring LIKE, status not 3) and gathers them per owner. Each owner
	 * is a TagEntry built from column 4 with a null label, so rows share a list only when such
	 * TagEntry objects compare equal.
	 */
	private static HashMap<TagEntry, ArrayList<TagGroup>> getRelationshipGroupMap(TagEntry contact) {
		HashMap<TagEntry, ArrayList<TagGroup>> groupMap = null;
		if (contact != null && contact.getKey() != null) {
			groupMap = new HashMap<TagEntry, ArrayList<TagGroup>>();
			Cursor c = null;
			try {
				ContentResolver cr = AppContext.getInstance().getContentResolver();
				StringBuilder where = new StringBuilder();
				where.append("relationship_group_info");
				where.append(" LIKE ?");
				where.append(" AND ");
				where.append("relationship_group_status");
				where.append("<>");
				where.append(3);
				c = cr.query(ContactRelationshipGroup.CONTENT_URI, relationshipGroupColumns,
						where.toString(), new String[] { "%" + contact.getKey() + "%" }, null);
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						TagGroup tagGroup = new TagGroup();
						tagGroup.id = c.getInt(0);
						tagGroup.label = c.getString(1);
						if (!c.isNull(3)) {
							tagGroup.title = c.getString(3);
						}
						ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
						String extra = c.getString(2);
						if (!TextUtils.isEmpty(extra)) {
							JSONObject jo = new JSONObject(extra);
							Iterator<?> it = jo.keys();
							while (it.hasNext()) {
								String key = (String) it.next();
								String value = jo.getString(key);
								TagEntry entry = new TagEntry(key, value);
								entries.add(entry);
							}
							tagGroup.entries = entries;
						}
						// Column 4 is contact_phone, the owner of this row rather than the member
						// being searched for.
						TagEntry entry = new TagEntry(c.getString(4), null);
						if (groupMap.containsKey(entry)) {
							ArrayList<TagGroup> groups = groupMap.get(entry);
							groups.add(tagGroup);
						} else {
							ArrayList<TagGroup> groups = new ArrayList<TagGroup>();
							groups.add(tagGroup);
							groupMap.put(entry, groups);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return groupMap;
	}
	
	/**
	 * Merges incoming relationship groups into the contact's stored ones, matched by TagGroup
	 * equality against getRelationshipGroups. A matched group gets the stored members added to its
	 * own list and is updated; any other group is inserted. Both paths pass syncImmediately false,
	 * so affected rows end at status 0. Stored groups missing from newGroups are left as they are.
	 */
	public static void syncRelationshipGroups(TagEntry contact, ArrayList<TagGroup> newGroups) {
		if (newGroups != null) {
			ArrayList<TagGroup> oldGroups = getRelationshipGroups(contact);
			ArrayList<TagGroup> updateGroups = new ArrayList<TagGroup>();
			ArrayList<TagGroup> insertGroups = new ArrayList<TagGroup>();
			int count = newGroups.size();
			for (int i = 0; i < count; i++) {
				TagGroup tagGroup = newGroups.get(i);
				if (oldGroups.contains(tagGroup)) {
					updateGroups.add(tagGroup);
					// For example, stored members {A, B} and incoming {B, C} become {B, C, A}, and
					// the incoming TagGroup's list is modified in place.
					ArrayList<TagEntry> oldEntries = oldGroups.get(oldGroups.indexOf(tagGroup)).entries;
					ArrayList<TagEntry> newEntries = tagGroup.entries;
					int oldEntryCount = oldEntries.size();
					for (int j = 0; j < oldEntryCount; j++) {
						TagEntry entry = oldEntries.get(j);
						if (!newEntries.contains(entry)) {
							newEntries.add(entry);
						}
					}
				} else {
					insertGroups.add(tagGroup);
				}
			}
			int updateCount = updateGroups.size();
			for (int i = 0; i < updateCount; i++) {
				updateRelationshipGroup(contact, updateGroups.get(i), false); 
			}
			int insertCount = insertGroups.size();
			for (int i = 0; i < insertCount; i++) {
				saveRelationshipGroup(contact, insertGroups.get(i), false);
			}
		}
	}
	
	/**
	 * The same reset as resetGroupStatus, applied to relationship rows.
	 */
	public static void resetRelationshipStatus() {
		ContentResolver cr = AppContext.getInstance().getContentResolver();
		ContentValues scontact = new ContentValues();
		scontact.put("relationship_group_status", 0);
		cr.update(ContactRelationshipGroup.CONTENT_URI, scontact,
				"relationship_group_status=1 OR relationship_group_status=2", null);
		cr.delete(ContactRelationshipGroup.CONTENT_URI, "relationship_group_status=3", null);
	}
	
	/**
	 * The outer key is each contact_phone that has a row above status 0, mapped to its set_data (1
	 * or 2) and delete_data (3). A contact with several pending rows is queried once per row, and
	 * the later put replaces the earlier one with the result of the same queries.
	 */
	public static HashMap<String, HashMap<String, ArrayList<TagGroup>>> getRelationshipChangeSets() {
		HashMap<String, HashMap<String, ArrayList<TagGroup>>> changeSets = new HashMap<String, HashMap<String, ArrayList<TagGroup>>>();
		ContentResolver cr = AppContext.getInstance().getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(ContactRelationshipGroup.CONTENT_URI, 
					new String[] {"contact_phone"}, 
					"relationship_group_status>0", null, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					String contact = c.getString(0);
					HashMap<String, ArrayList<TagGroup>> changeSet = new HashMap<String, ArrayList<TagGroup>>();
					changeSet.put("set_data", getRelationshipGroupsByStatus(contact, 1));
					changeSet.put("delete_data", getRelationshipGroupsByStatus(contact, 3));
					changeSets.put(contact, changeSet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return changeSets;
	}
	
	// 扩展信息相关操作
	
	public static void saveContactExtras(TagEntry contact, ArrayList<ProfileRecord> extras) {
		// Writes a contact's extra records with upload status. When the contact has no stored
		// rows, every record is inserted with status 1. Otherwise a record equal to a stored one
		// (ProfileRecord equality) overwrites it with status 2, and the rest are inserted with
		// status 1. Stored records absent from the list stay unchanged. summary is stored under
		// "server" and icon under "local".
		ContentResolver cr;
		Cursor c = null;
		if (contact != null && contact.getKey() != null && 
				extras != null) {
			String mainWhere = "contact_phone=?";
			String[] mainWhereArgs = new String[] { contact.getKey() };
			String where;
			String[] whereArgs;
			try {
				cr = AppContext.getInstance().getContentResolver();
				c = cr.query(ContactExtra.CONTENT_URI, contactExtraColumns,
						mainWhere, mainWhereArgs, null);
				if (c != null && c.getCount() > 0) {
					ArrayList<ProfileRecord> oldExtras = new ArrayList<ProfileRecord>();
					while (c.moveToNext()) {
						ProfileRecord contactExtra = new ProfileRecord();
						contactExtra.id = c.getInt(0);
						contactExtra.title = c.getString(1);
						if (!c.isNull(3)) {
							contactExtra.name = c.getString(3);
						}
						// Decodes each stored row into a ProfileRecord. A row whose data is not
						// valid JSON throws here and stops the whole save, including the writes
						// that follow.
						JSONObject jsonObject = new JSONObject(c.getString(2));
						if (jsonObject.has("server")) {
							contactExtra.summary = jsonObject.getString("server");
						}
						if (jsonObject.has("local")) {
							contactExtra.icon = jsonObject.getString("local");
						}
						oldExtras.add(contactExtra);
					}
					ArrayList<ProfileRecord> updateExtras = new ArrayList<ProfileRecord>();
					ArrayList<ProfileRecord> insertExtras = new ArrayList<ProfileRecord>();
					int newExtraCount = extras.size();
					for (int i = 0; i < newExtraCount; i++) {
						ProfileRecord contactExtra = extras.get(i);
						if (oldExtras.contains(contactExtra)) {
							updateExtras.add(contactExtra);
						} else {
							insertExtras.add(contactExtra);
						}
					}
					int updateCount = updateExtras.size();
					for (int i = 0; i < updateCount; i++) {
						ProfileRecord updateExtra = updateExtras.get(i);
						ProfileRecord oldExtra = oldExtras.get(oldExtras.indexOf(updateExtra));
						// The row is matched by contact_extra_key when the record has a name,
						// otherwise by id. That id is the caller's updateExtra.id, not the id read
						// back from the stored row.
						if (!TextUtils.isEmpty(updateExtra.name)) {
							where = mainWhere + " AND contact_extra_key=?";
							whereArgs = new String[] { contact.getKey(), updateExtra.name };
						} else {
							where = mainWhere + " AND _id=" + 
									updateExtra.id;
							whereArgs = mainWhereArgs;
						}
						JSONObject jsonObject = new JSONObject();
						// Unlike the insert path, both fields are written even when empty. A null
						// summary or icon is left out, because JSONObject.put with a null value
						// removes the name.
						jsonObject.put("server", updateExtra.summary);
						jsonObject.put("local", updateExtra.icon);
						ContentValues values = new ContentValues();
						if (!TextUtils.isEmpty(updateExtra.title)) {
							values.put("contact_extra_name", updateExtra.title);
						}
						values.put("contact_extra_data", jsonObject.toString());
						if (!TextUtils.isEmpty(updateExtra.name)) {
							values.put("contact_extra_key", updateExtra.name);
						}
						// Status 2 queues the overwrite for getContactExtraChangeSets; status 1 on
						// the inserts below does the same for new rows.
						values.put("contact_extra_status", 2);
						cr.update(ContactExtra.CONTENT_URI, values, where, whereArgs);
					}
					int insertCount = insertExtras.size();
					for (int i = 0; i < insertCount; i++) {
						ProfileRecord insertExtra = insertExtras.get(i);
						JSONObject jsonObject = new JSONObject();
						if (!TextUtils.isEmpty(insertExtra.summary)) {
							jsonObject.put("server", insertExtra.summary);
						}
						if (!TextUtils.isEmpty(insertExtra.icon)) {
							jsonObject.put("local", insertExtra.icon);
						}
						ContentValues values = new ContentValues();
						values.put("contact_phone", contact.getKey());
						values.put("contact_extra_name", insertExtra.title);
						values.put("contact_extra_data", jsonObject.toString());
						if (!TextUtils.isEmpty(insertExtra.name)) {
							values.put("contact_extra_key", insertExtra.name);
						}
						values.put("contact_extra_status", 1);
						cr.insert(ContactExtra.CONTENT_URI, values);
					}
				} else {
					int count = extras.size();
					for (int i = 0; i < count; i++) {
						ProfileRecord extra = extras.get(i);
						JSONObject jsonObject = new JSONObject();
						if (!TextUtils.isEmpty(extra.summary)) {
							jsonObject.put("server", extra.summary);
						}
						if (!TextUtils.isEmpty(extra.icon)) {
							jsonObject.put("local", extra.icon);
						}
						ContentValues values = new ContentValues();
						values.put("contact_phone", contact.getKey());
						values.put("contact_extra_name", extra.title);
						values.put("contact_extra_data", jsonObject.toString());
						if (!TextUtils.isEmpty(extra.name)) {
							values.put("contact_extra_key", extra.name);
						}
						values.put("contact_extra_status", 1);
						cr.insert(ContactExtra.CONTENT_URI, values);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Same shape as saveContactExtras but merges instead of overwriting and queues nothing.
	 * Updates leave contact_extra_status untouched, and inserts use status 0.
	 */
	public static void mergeContactExtras(TagEntry contact, ArrayList<ProfileRecord> extras) {
		ContentResolver cr;
		Cursor c = null;
		if (contact != null && contact.getKey() != null && 
				extras != null) {
			String mainWhere = "contact_phone=?";
			String[] mainWhereArgs = new String[] { contact.getKey() };
			String where;
			String[] whereArgs;
			try {
				cr = AppContext.getInstance().getContentResolver();
				c = cr.query(ContactExtra.CONTENT_URI, contactExtraColumns,
						mainWhere, mainWhereArgs, null);
				if (c != null && c.getCount() > 0) {
					ArrayList<ProfileRecord> oldExtras = new ArrayList<ProfileRecord>();
					while (c.moveToNext()) {
						ProfileRecord contactExtra = new ProfileRecord();
						contactExtra.id = c.getInt(0);
						contactExtra.title = c.getString(1);
						if (!c.isNull(3)) {
							contactExtra.name = c.getString(3);
						}
						JSONObject jsonObject = new JSONObject(c.getString(2));
						if (jsonObject.has("server")) {
							contactExtra.summary = jsonObject.getString("server");
						}
						if (jsonObject.has("local")) {
							contactExtra.icon = jsonObject.getString("local");
						}
						oldExtras.add(contactExtra);
					}
					ArrayList<ProfileRecord> updateExtras = new ArrayList<ProfileRecord>();
					ArrayList<ProfileRecord> insertExtras = new ArrayList<ProfileRecord>();
					int newExtraCount = extras.size();
					for (int i = 0; i < newExtraCount; i++) {
						ProfileRecord contactExtra = extras.get(i);
						if (oldExtras.contains(contactExtra)) {
							updateExtras.add(contactExtra);
						} else {
							insertExtras.add(contactExtra);
						}
					}
					int updateCount = updateExtras.size();
					for (int i = 0; i < updateCount; i++) {
						ProfileRecord updateExtra = updateExtras.get(i);
						ProfileRecord oldExtra = oldExtras.get(oldExtras.indexOf(updateExtra));
						if (!TextUtils.isEmpty(updateExtra.name)) {
							where = mainWhere + " AND contact_extra_key=?";
							whereArgs = new String[] { contact.getKey(), updateExtra.name };
						} else {
							where = mainWhere + " AND _id=" + 
									updateExtra.id;
							whereArgs = mainWhereArgs;
						}
						// Merge rules: a non-empty incoming summary replaces the stored one,
						// otherwise the stored one is kept. For icon, the stored value wins
						// whenever it is non-empty, and the incoming value only fills an empty
						// one. For example, stored {server:"s1", local:"L"} with incoming summary
						// "" and icon "M" stays {server:"s1", local:"L"}. With stored local empty,
						// local becomes "M".
						JSONObject jsonObject = new JSONObject();
						if (!TextUtils.isEmpty(updateExtra.summary)) {
							jsonObject.put("server", updateExtra.summary);
						} else {
							jsonObject.put("server", oldExtra.summary);
						}
						if (!TextUtils.isEmpty(updateExtra.icon)) {
							if (!TextUtils.isEmpty(oldExtra.icon)) {
								jsonObject.put("local", oldExtra.icon);
							} else {
								jsonObject.put("local", updateExtra.icon);
							}
						} else {
							jsonObject.put("local", oldExtra.icon);
						}
						ContentValues values = new ContentValues();
						if (!TextUtils.isEmpty(updateExtra.title)) {
							values.put("contact_extra_name", updateExtra.title);
						}
						values.put("contact_extra_data", jsonObject.toString());
						if (!TextUtils.isEmpty(updateExtra.name)) {
							values.put("contact_extra_key", updateExtra.name);
						}
						cr.update(ContactExtra.CONTENT_URI, values, where, whereArgs);
					}
					int insertCount = insertExtras.size();
					for (int i = 0; i < insertCount; i++) {
						ProfileRecord insertExtra = insertExtras.get(i);
						JSONObject jsonObject = new JSONObject();
						if (!TextUtils.isEmpty(insertExtra.summary)) {
							jsonObject.put("server", insertExtra.summary);
						}
						if (!TextUtils.isEmpty(insertExtra.icon)) {
							jsonObject.put("local", insertExtra.icon);
						}
						ContentValues values = new ContentValues();
						values.put("contact_phone", contact.getKey());
						values.put("contact_extra_name", insertExtra.title);
						values.put("contact_extra_data", jsonObject.toString());
						if (!TextUtils.isEmpty(insertExtra.name)) {
							values.put("contact_extra_key", insertExtra.name);
						}
						// At status 0, rows added by a merge are not reported by
						// getContactExtraChangeSets or hasPendingChanges.
						values.put("contact_extra_status", 0);
						cr.insert(ContactExtra.CONTENT_URI, values);
					}
				} else {
					int count = extras.size();
					for (int i = 0; i < count; i++) {
						ProfileRecord extra = extras.get(i);
						JSONObject jsonObject = new JSONObject();
						if (!TextUtils.isEmpty(extra.summary)) {
							jsonObject.put("server", extra.summary);
						}
						if (!TextUtils.isEmpty(extra.icon)) {
							jsonObject.put("local", extra.icon);
						}
						ContentValues values = new ContentValues();
						values.put("contact_phone", contact.getKey());
						values.put("contact_extra_name", extra.title);
						values.put("contact_extra_data", jsonObject.toString());
						if (!TextUtils.isEmpty(extra.name)) {
							values.put("contact_extra_key", extra.name);
						}
						values.put("contact_extra_status", 0);
						cr.insert(ContactExtra.CONTENT_URI, values);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Sets status 3 on the contact's extra row matched by key, or by id when the record has no
	 * name, with the same guard and lookup as markRelationshipDeleted.
	 */
	public static void markContactExtraDeleted(TagEntry contact, ProfileRecord extra) {
		Cursor c = null;
		if (contact != null && contact.getKey() != null && 
				extra != null && (extra.name != null || extra.id >= 0)) {
			String where = null;
			ContentResolver cr;
			try {
				cr = AppContext.getInstance().getContentResolver();
				String[] whereArgs;
				where = "contact_phone=?";
				if (!TextUtils.isEmpty(extra.name)) {
					where += " AND contact_extra_key=?";
					whereArgs = new String[] { contact.getKey(), extra.name };
				} else {
					where += " AND _id=" + extra.id;
					whereArgs = new String[] { contact.getKey() };
				}
				c = cr.query(ContactExtra.CONTENT_URI, null, where, whereArgs, null);
				if (c != null && c.getCount() > 0) { // mark as pending delete
					ContentValues values = new ContentValues();
					values.put("contact_extra_status", 3);
					cr.update(ContactExtra.CONTENT_URI, values,
							where, whereArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Sets status 3 on every extra row of the contact, including rows already at 1 or 2, so
	 * afterwards they appear only under delete_data.
	 */
	public static void markAllContactExtrasDeleted(TagEntry contact) {
		Cursor c = null;
		if (contact != null && contact.getKey() != null) {
			String where = null;
			ContentResolver cr;
			try {
				cr = AppContext.getInstance().getContentResolver();
				where = "contact_phone=?";
				String[] whereArgs = new String[] { contact.getKey() };
				c = cr.query(ContactExtra.CONTENT_URI, null, where, whereArgs, null);
				if (c != null && c.getCount() > 0) { // mark as pending delete
					ContentValues values = new ContentValues();
					values.put("contact_extra_status", 3);
					cr.update(ContactExtra.CONTENT_URI, values,
							where, whereArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * The contact's extra records excluding status 3, decoded as in saveContactExtras. It returns
	 * null for a null contact or key, otherwise a list that may be empty. A row with invalid JSON
	 * ends the loop, and the records read so far are returned.
	 */
	public static ArrayList<ProfileRecord> getContactExtras(TagEntry contact) {
		ArrayList<ProfileRecord> extras = null;
		if (contact != null && contact.getKey() != null) {
			extras = new ArrayList<ProfileRecord>();
			Cursor c = null;
			String where = "contact_phone=?" +
					" AND contact_extra_status<>3";
			try {
				c = AppContext.getInstance().getContentResolver()
						.query(ContactExtra.CONTENT_URI, contactExtraColumns,
								where, new String[] { contact.getKey() }, null);
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						ProfileRecord extra = new ProfileRecord();
						extra.id = c.getInt(0);
						extra.title = c.getString(1);
						if (!c.isNull(3)) {
							extra.name = c.getString(3);
						}
						JSONObject jsonObject = new JSONObject(c.getString(2));
						if (jsonObject.has("server")) {
							extra.summary = jsonObject.getString("server");
						}
						if (jsonObject.has("local")) {
							extra.icon = jsonObject.getString("local");
						}
						extras.add(extra);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return extras;
	}
	
	/**
	 * Per-contact status filter, the same as getRelationshipGroupsByStatus: an unknown status
	 * returns every extra row of every contact.
	 */
	private static ArrayList<ProfileRecord> getContactExtrasByStatus(String contact, int status) {
		ArrayList<ProfileRecord> extras = new ArrayList<ProfileRecord>();
		Cursor c = null;
		try {
			ContentResolver cr = AppContext.getInstance().getContentResolver();
			String where = null;
			String[] whereArgs = null;
			switch (status) {
			case 1:
			case 2:
				where = "contact_phone=?" +
						" AND (contact_extra_status=1 OR contact_extra_status=2)";
				whereArgs = new String[] { contact };
				break;
			case 3:
				where = "contact_phone=?" +
						" AND contact_extra_status=3";
				whereArgs = new String[] { contact };
				break;
			default:
				break;
			}
			c = cr.query(ContactExtra.CONTENT_URI, contactExtraColumns, where, whereArgs, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					ProfileRecord extra = new ProfileRecord();
					extra.id = c.getInt(0);
					extra.title = c.getString(1);
					if (!c.isNull(3)) {
						extra.name = c.getString(3);
					}
					JSONObject jsonObject = new JSONObject(c.getString(2));
					if (jsonObject.has("server")) {
						extra.summary = jsonObject.getString("server");
					}
					if (jsonObject.has("local")) {
						extra.icon = jsonObject.getString("local");
					}
					extras.add(extra);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return extras;
	}
	
	/**
	 * The same reset as resetGroupStatus, applied to extra rows.
	 */
	public static void resetContactExtraStatus() {
		ContentResolver cr = AppContext.getInstance().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("contact_extra_status", 0);
		cr.update(ContactExtra.CONTENT_URI, values,
				"contact_extra_status=1 OR contact_extra_status=2", null);
		cr.delete(ContactExtra.CONTENT_URI, "contact_extra_status=3", null);
	}
	
	/**
	 * Same layout as getRelationshipChangeSets, built from extra rows.
	 */
	public static HashMap<String, HashMap<String, ArrayList<ProfileRecord>>> getContactExtraChangeSets() {
		HashMap<String, HashMap<String, ArrayList<ProfileRecord>>> changeSets = new HashMap<String, HashMap<String, ArrayList<ProfileRecord>>>();
		ContentResolver cr = AppContext.getInstance().getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(ContactExtra.CONTENT_URI, 
					new String[] {"contact_phone"}, 
					"contact_extra_status>0", null, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					String contact = c.getString(0);
					HashMap<String, ArrayList<ProfileRecord>> changeSet = new HashMap<String, ArrayList<ProfileRecord>>();
					changeSet.put("set_data", getContactExtrasByStatus(contact, 1));
					changeSet.put("delete_data", getContactExtrasByStatus(contact, 3));
					changeSets.put(contact, changeSet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return changeSets;
	}
	
	/**
	 * Returns true as soon as one table has a queued row: type-2 special contacts with
	 * scontact_extra5 above 0, then groups, relationship groups and extras with status above 0. A
	 * query that throws is printed and counted as empty, and the next table is checked. Returning
	 * inside try still runs finally, so each cursor is closed.
	 */
	public static boolean hasPendingChanges() {
		ContentResolver cr = AppContext.getInstance().getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(SpecialContactsTable.uri, 
					null, 
					"scontact_type=2 AND scontact_extra5>0", null, null);
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reset so that if the next query throws, its finally does not close the previous cursor a
		// second time.
		cursor = null;
		try {
			cursor = cr.query(ContactGroup.CONTENT_URI, 
					null, 
					"group_status>0", null, null);
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		cursor = null;
		try {
			cursor = cr.query(ContactRelationshipGroup.CONTENT_URI, 
					null, 
					"relationship_group_status>0", null, null);
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		cursor = null;
		try {
			cursor = cr.query(ContactExtra.CONTENT_URI, 
					null, 
					"contact_extra_status>0", null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	// 时间戳相关操作
	
	public static long getScontactTimestamp(TagEntry contact) {
		// Returns scontact_extra1 for the contact's type-2 row, or 0. A missing row is created as
		// a side effect with scontact_extra1 at 0 and no scontact_extra5 or scontact_extra6, so a
		// later saveScontactExtra takes the update path. A null contact or key returns 0 without
		// touching the table.
		long timestamp = 0;
		if (contact != null && contact.getKey() != null) {
			String where = "scontact_type=2 AND scontact_phone=?";
			ContentResolver cr;
			Cursor c = null;
			try {
				cr = AppContext.getInstance().getContentResolver();
				c = cr.query(SpecialContactsTable.uri, new String[] { "scontact_extra1" }, where,
						new String[] { contact.getKey() }, null);
				if (c != null && c.getCount() > 0) {
					// The cursor starts before the first row, so moveToFirst is needed before
					// getLong reads scontact_extra1.
					c.moveToFirst();
					timestamp = c.getLong(0);
				} else { // insert
					ContentValues scontact = new ContentValues();
					if (!TextUtils.isEmpty(contact.getLabel())) {
						scontact.put("scontact_name", contact.getLabel());
					}
					scontact.put("scontact_phone", contact.getKey());
					scontact.put("scontact_type", 2);
					scontact.put("scontact_extra1", 0);
					cr.insert(SpecialContactsTable.uri, scontact);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return timestamp;
	}
	
	/**
	 * Stamps the current time in milliseconds into scontact_extra1. Nothing is inserted, so a
	 * contact without a type-2 row is unchanged; getScontactTimestamp is what creates that row.
	 */
	public static void updateScontactTimestamp(TagEntry contact) {
		if (contact != null && contact.getKey() != null) {
			ContentResolver cr = AppContext.getInstance().getContentResolver();
			String where = "scontact_type=2 AND scontact_phone=?";
			ContentValues scontact = new ContentValues();
			scontact.put("scontact_extra1", System.currentTimeMillis());
			cr.update(SpecialContactsTable.uri, scontact, where, new String[] { contact.getKey() });
		}
	}
	
	// 复合操作
	
	public static void transferContact(TagEntry oldTagEntry, TagEntry newTagEntry) {
		// 微名片
		ArrayList<String> scontactList = getScontactExtraList(oldTagEntry);
		// Moves everything stored under the old key to the new one, in order: the special-contacts
		// list, the extra records, owned relationship groups, then membership in global groups and
		// in other owners' relationship groups. Old data is emptied or set to status 3, and new
		// data is written with upload status, so the next change sets carry both. Each step reads
		// the old values before clearing them; reversing that order would copy nothing.
		if (oldTagEntry != null && oldTagEntry.getKey() != null) {
			String where = "scontact_type=2 AND scontact_phone=?";
			String[] whereArgs = new String[] { oldTagEntry.getKey() };
			ContentResolver cr;
			Cursor c = null;
			try {
				cr = AppContext.getInstance().getContentResolver();
				c = cr.query(SpecialContactsTable.uri, new String[] { "scontact_extra6" },
						where, whereArgs, null);
				if (c != null && c.getCount() > 0) { // update status
					ContentValues scontact = new ContentValues();
					if (!TextUtils.isEmpty(oldTagEntry.getLabel())) {
						scontact.put("scontact_name", oldTagEntry.getLabel());
					}
					scontact.put("scontact_phone", oldTagEntry.getKey());
					scontact.put("scontact_type", 2);
					// The old row stays but with an empty list and scontact_extra5 at 2. It
					// therefore remains pending, and loadAllScontactExtras reports it as a list
					// holding one empty string.
					scontact.put("scontact_extra6", "");
					scontact.put("scontact_extra5", 2);
					cr.update(SpecialContactsTable.uri, scontact, where, whereArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// With syncImmediately true, the new contact's row ends with scontact_extra5 at 1 if
		// created or 2 if updated, and its previous list is replaced rather than merged.
		if (scontactList != null && scontactList.size() > 0) {
			saveScontactExtra(newTagEntry, scontactList, true);
		}
		// 扩展信息
		ArrayList<ProfileRecord> extras = getContactExtras(oldTagEntry);
		// The extras were read just before this call because getContactExtras skips status 3.
		// saveContactExtras then updates or inserts them under the new key with status 2 or 1.
		markAllContactExtrasDeleted(oldTagEntry);
		if (extras != null && extras.size() > 0) {
			saveContactExtras(newTagEntry, extras);
		}
		// 关系分组
		ArrayList<TagGroup> relationshipGroups = getRelationshipGroups(oldTagEntry);
		Cursor c = null;
		// One update sets status 3 on every relationship row owned by the old key, as
		// markRelationshipDeleted would for each row. The groups read just before are then
		// inserted under the new key with status 1.
		if (oldTagEntry != null && oldTagEntry.getKey() != null) {
			ContentResolver cr;
			try {
				cr = AppContext.getInstance().getContentResolver();
				String where = "contact_phone=?";
				String[] whereArgs = new String[] { oldTagEntry.getKey() };
				c = cr.query(ContactRelationshipGroup.CONTENT_URI, null, where, whereArgs, null);
				if (c != null && c.getCount() > 0) {
					ContentValues values = new ContentValues();
					values.put("relationship_group_status", 3);
					cr.update(ContactRelationshipGroup.CONTENT_URI, values,
							where, whereArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// Copied groups keep their titles, so the new rows share relationship_group_key with the
		// old rows now at 3 and differ only in contact_phone.
		if (relationshipGroups != null && relationshipGroups.size() > 0) {
			int count = relationshipGroups.size();
			for (int i = 0; i < count; i++) {
				saveRelationshipGroup(newTagEntry, relationshipGroups.get(i), true);
			}
		}
		// 全局分组
		ArrayList<TagGroup> allGroups = getGroupsOfContact(oldTagEntry);
		// A group whose JSON matched only as a substring fails the remove and is skipped.
		// Otherwise the old member is replaced by the new one at the end of the list, and the row
		// is rewritten with status 2.
		int count = allGroups.size();
		for (int i = 0; i < count; i++) {
			TagGroup tagGroup = allGroups.get(i);
			if (!tagGroup.entries.remove(oldTagEntry)) {
				continue;
			}
			tagGroup.entries.add(newTagEntry);
			updateGroup(tagGroup, true);
		}
		// 关系分组TagEntry
		HashMap<TagEntry, ArrayList<TagGroup>> groupMap = getRelationshipGroupMap(oldTagEntry);
		// The same replacement inside relationship groups of every owner that lists the old key;
		// each is updated under its owner's TagEntry taken from the map key.
		for (Map.Entry<TagEntry, ArrayList<TagGroup>> entry : groupMap
				.entrySet()) {
			TagEntry tagEntry = entry.getKey();
			ArrayList<TagGroup> groups = entry.getValue();
			int groupCount = groups.size();
			for (int i = 0; i < groupCount; i++) {
				TagGroup tagGroup = groups.get(i);
				if (!tagGroup.entries.remove(oldTagEntry)) {
					continue;
				}
				tagGroup.entries.add(newTagEntry);
				updateRelationshipGroup(tagEntry, tagGroup, true);
			}
		}
	}
	
	/**
	 * True when the group's row is currently at 1 or 2, found by key when titled or else by id
	 * bound as a string. Errors return false, which makes the caller write status 0.
	 */
	private static boolean isGroupPending(TagGroup tagGroup) {
		Cursor c = null;
		try {
			String where;
			String[] whereArgs = null;
			if (!TextUtils.isEmpty(tagGroup.title)) {
				where = "group_key=? AND (group_status=1 OR group_status=2)";
				whereArgs = new String[] { tagGroup.title };
			} else {
				where = "_id=? AND (group_status=1 OR group_status=2)";
				whereArgs = new String[] { String.valueOf(tagGroup.id) };
			}
			c = AppContext.getInstance().getContentResolver().query(ContactGroup.CONTENT_URI,
					new String[] { "_id" }, where, whereArgs, null);
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * The same pending check for one relationship row of the owner contact.
	 */
	private static boolean isRelationshipGroupPending(TagEntry contact, TagGroup tagGroup) {
		Cursor c = null;
		try {
			String where = "contact_phone=? AND (relationship_group_status=1 OR relationship_group_status=2)";
			String[] whereArgs;
			if (!TextUtils.isEmpty(tagGroup.title)) {
				where += " AND relationship_group_key=?";
				whereArgs = new String[] { contact.getKey(), tagGroup.title };
			} else {
				where += " AND _id=?";
				whereArgs = new String[] { contact.getKey(), String.valueOf(tagGroup.id) };
			}
			c = AppContext.getInstance().getContentResolver().query(ContactRelationshipGroup.CONTENT_URI,
					new String[] { "_id" }, where, whereArgs, null);
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Spreads a contact's new label. It updates scontact_name on the existing type-2 row (no
	 * insert), then rewrites each global and relationship group that lists the contact, so the
	 * stored JSON carries the new label. An empty label changes nothing at all.
	 */
	public static void updateContactName(TagEntry contact) {
		if (contact != null && contact.getKey() != null) {
			if (!TextUtils.isEmpty(contact.getLabel())) {
				if (contact != null && contact.getKey() != null) {
					String where = "scontact_type=2 AND scontact_phone=?";
					String[] whereArgs = new String[] { contact.getKey() };
					Cursor c = null;
					ContentResolver cr;
					try {
						cr = AppContext.getInstance().getContentResolver();
						c = cr.query(SpecialContactsTable.uri, new String[] { "scontact_extra6" },
								where, whereArgs, null);
						if (c != null && c.getCount() > 0) { // update
							ContentValues scontact = new ContentValues();
							scontact.put("scontact_name", contact.getLabel());
							cr.update(SpecialContactsTable.uri, scontact, where, whereArgs);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
				// The name change is written to member lists without syncImmediately, so status
				// goes to 0 rather than 2, unless the group is already waiting to upload.
				ArrayList<TagGroup> allGroups = getGroupsOfContact(contact);
				int count = allGroups.size();
				for (int i = 0; i < count; i++) {
					TagGroup tagGroup = allGroups.get(i);
					// remove finds the stored entry equal to the contact, and add puts back the
					// caller's object with its current label, which moves the member to the end of
					// the list.
					if (!tagGroup.entries.remove(contact)) {
						continue;
					}
					tagGroup.entries.add(contact);
					updateGroup(tagGroup, isGroupPending(tagGroup));
				}
				HashMap<TagEntry, ArrayList<TagGroup>> groupMap = getRelationshipGroupMap(contact);
				for (Map.Entry<TagEntry, ArrayList<TagGroup>> entry : groupMap
						.entrySet()) {
					TagEntry tagEntry = entry.getKey();
					ArrayList<TagGroup> groups = entry.getValue();
					int groupCount = groups.size();
					for (int i = 0; i < groupCount; i++) {
						TagGroup tagGroup = groups.get(i);
						if (!tagGroup.entries.remove(contact)) {
							continue;
						}
						tagGroup.entries.add(contact);
						updateRelationshipGroup(tagEntry, tagGroup, isRelationshipGroupPending(tagEntry, tagGroup));
					}
				}
			}
		}
	}
	
	// utils
	
	public static String buildCardText(String name, String company, String phone) {
		// Builds a card starting with "youni名片:", then one "label:value" line each for name,
		// company and phone, skipping empty values. For example, name "A" with phone "1" and no
		// company gives "youni名片:\n姓名:A\n电话:1".
		StringBuilder sb = new StringBuilder();
		sb.append("youni名片:");
		if (!TextUtils.isEmpty(name)) {
			sb.append("\n");
			sb.append("姓名");
			sb.append(":");
			sb.append(name);
		}
		if (!TextUtils.isEmpty(company)) {
			sb.append("\n");
			sb.append("单位");
			sb.append(":");
			sb.append(company);
		}
		if (!TextUtils.isEmpty(phone)) {
			sb.append("\n");
			sb.append("电话");
			sb.append(":");
			sb.append(phone);
		}
		return sb.toString();
	}
	
	/**
	 * Splits the card into lines and each line on ":". Only lines that split into exactly two
	 * parts become label-to-value entries. The header "youni名片:" splits to one part, since split
	 * drops trailing empty strings, and is skipped; a value that itself contains ":" is skipped
	 * too. A null argument throws NullPointerException.
	 */
	public static HashMap<String, String> parseCardText(String cardText) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] tags = cardText.split("\n");
		for (int i = 0; i < tags.length; i++) {
			String[] tag = tags[i].split(":");
			if (tag.length == 2) {
				map.put(tag[0], tag[1]);
			}
		}
		return map;
	}
	
	/**
	 * Returns at once and works on a new thread. It reads the contact's extras and takes the
	 * company from the record named "sys_p_003": its icon if non-empty, else its summary. It then
	 * builds the card text and sends message 9999 to the handler with card_content, name, phone
	 * and company in its Bundle, so the result arrives on the handler's thread.
	 */
	public static void sendVCardMessage(final Handler handler, final String name, final String phone) {
		Thread thread = new Thread() {
			@Override
			public final void run() {
				ArrayList<ProfileRecord> extras = getContactExtras(new TagEntry(phone, name));
				// getContactExtras returns null for a null phone; the empty list makes the loop
				// below run zero times instead of failing.
				if (extras == null) {
					extras = new ArrayList<ProfileRecord>();
				}
				String company = "";
				int count = extras.size();
				for (int i = 0; i < count; i++) {
					ProfileRecord extra = extras.get(i);
					if ("sys_p_003".equals(extra.name)) {
						if (!TextUtils.isEmpty(extra.icon)) {
							company = extra.icon;
						} else if (!TextUtils.isEmpty(extra.summary)) {
							company = extra.summary;
						}
						// Only the first record with that name is used, even if it supplies no
						// company text.
						break;
					}
				}
				String cardText = MiniPageContactHelper.buildCardText(name, company, phone);
				Message msg = handler.obtainMessage(9999);
				Bundle b = new Bundle();
				b.putString("card_content", cardText);
				b.putString("name", name);
				b.putString("phone", phone);
				b.putString("company", company);
				msg.setData(b);
				msg.sendToTarget();
			}
		};
		thread.start();
	}
	
	/**
	 * Fills the card views inside a chat item: shows the card container, sets the name with its
	 * first character enlarged, then the avatar, company and phone. The phone shown is the value
	 * after separators are stripped, not the value passed in.
	 */
	public static void bindVCardView(Context context, AvatarLoader avatarLoader, PlayImageView view, 
			String name, String company, String phone) {
		View vcardView = view.findViewById(R.id.msg_list_item_vcard);
		// Falls back to the vcard_inflated container when msg_list_item_vcard is not found in this
		// view.
		if (vcardView != null) {
			vcardView.setVisibility(View.VISIBLE);
		} else {
			vcardView = view.findViewById(R.id.vcard_inflated);
			vcardView.setVisibility(View.VISIBLE);
		}
		TextView nameView = (TextView) view
				.findViewById(R.id.vcard_name);
		TextView companyView = (TextView) view
				.findViewById(R.id.vcard_company);
		TextView phoneView = (TextView) view
				.findViewById(R.id.vcard_phone);
		ImageView vcardAvatar = (ImageView) view.findViewById(R.id.vcard_avatar);
		vcardView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(name)) {
			// 姓氏变大
			SpannableStringBuilder nameBigStyle = new SpannableStringBuilder(name);
			// 16 times the screen density gives pixels; for example, density 2.0 gives 32 px,
			// applied to characters 0 to 1, the first character only. With an empty name the name
			// view keeps its previous text.
			int bigTextSize = (int) (16 * context.getResources().getDisplayMetrics().density);
			nameBigStyle.setSpan(new AbsoluteSizeSpan(bigTextSize), 0, 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			nameView
					.setText(nameBigStyle);
		}
		long personId = 0;
		try {
			phone = PhoneNumberUtils2.stripSeparators(phone);
			ContactFinder.ContactInfo2 contactInfo = ContactFinder.findContact(phone);
			if (contactInfo != null && contactInfo.id != 0) {
				personId = contactInfo.id;
			} else {
				// A number not found in contacts uses its negated digits as the avatar id; for
				// example, "+8613" becomes -8613. A number that does not parse leaves personId at
				// 0.
				personId = -Long.parseLong(phone.replace("+", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The default image is set before the loader call, so it stays in place when personId is
		// 0.
		vcardAvatar
				.setImageResource(R.drawable.minipage_default_photo);
		if (personId != 0) {
			avatarLoader
					.setPhotoWithDefault(vcardAvatar, personId, 0,
							R.drawable.minipage_default_photo);
		}
		companyView.setText(company);
		phoneView.setText(phone);
	}
	
	/**
	 * The group's entries less the excluded numbers, compared in the normalized form TagEntry
	 * keeps its keys in (the contact picker's group tab).
	 */
	public static ArrayList<TagEntry> getGroupMembers(TagGroup group, ArrayList<String> excluded) {
		ArrayList<TagEntry> members = new ArrayList<TagEntry>();
		for (TagEntry entry : group.entries) {
			boolean skip = false;
			for (String number : excluded) {
				// Each excluded number is wrapped in a TagEntry so it is compared with TagEntry
				// equality. The cost grows as entries times excluded numbers, and a null
				// group.entries or excluded list throws.
				if (entry.equals(new TagEntry(number, null))) {
					skip = true;
					break;
				}
			}
			if (!skip) {
				members.add(entry);
			}
		}
		return members;
	}
}
