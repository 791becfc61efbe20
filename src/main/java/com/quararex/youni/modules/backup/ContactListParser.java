/*
 * Parses a JSON object's contacts array into ContactBackupItem entries, each built from a phone
 * string and an integer count. One list is created in the constructor and reused by every parse,
 * so getContacts always hands back that same object.
 */
package com.quararex.youni.modules.backup;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the contacts array. Each parse call replaces the previous results.
 */
public final class ContactListParser implements JsonParser {

    private LinkedList<ContactBackupItem> contacts;

    public ContactListParser() {
        contacts = new LinkedList<ContactBackupItem>();
    }

    /**
     * Returns the internal list itself, so a later parse call changes what an earlier caller
     * holds.
     */
    public final LinkedList<ContactBackupItem> getContacts() {
        return this.contacts;
    }

    @Override
    public final void parse(JSONObject json) {
        contacts.clear();
        try {
            JSONArray array = json.optJSONArray("contacts");
            // A missing contacts array is null here and leaves the results empty.
            final int len = array == null ? 0 : array.length();
            for (int i = 0; i < len; i++) {
                // A JSONException from any item ends the loop, keeping the items added before it.
                JSONObject item = array.getJSONObject(i);
                String phone = item.getString("phone");
                int count = item.getInt("count");
                if (phone != null) {
                    ContactBackupItem dto = new ContactBackupItem(phone, count);
                    contacts.add(dto);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
