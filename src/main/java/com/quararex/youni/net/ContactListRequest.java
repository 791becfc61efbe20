package com.quararex.youni.net;

import com.quararex.youni.net.model.KeyValueInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload of the phone book, keyed by the md5 of the contacts it was built from.
 */
public final class ContactListRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private final String ownerId;
	private List<KeyValueInfo> contacts = new ArrayList<KeyValueInfo>();

	public ContactListRequest(String ownerId) {
		this.ownerId = ownerId;
	}

	public final String getOwnerId() {
		return ownerId;
	}

	public final List<KeyValueInfo> getContacts() {
		return contacts;
	}

	public final void setContacts(List<KeyValueInfo> contacts) {
		this.contacts = contacts;
	}

	/**
	 * The contacts as a JSON array of {key, value, label}; null when there are none.
	 */
	public final String toJson() {
		if (contacts == null || contacts.isEmpty()) {
			return null;
		}
		JSONArray array = new JSONArray();
		try {
			for (KeyValueInfo info : contacts) {
				JSONObject o = new JSONObject();
				o.put("key", info.getKey());
				o.put("value", info.getValue());
				o.put("label", info.getLabel());
				array.put(o);
			}
		} catch (JSONException e) {
			return null;
		}
		return array.toString();
	}

	@Override
	public final String buildQuery() {
		return toJson();
	}
}
