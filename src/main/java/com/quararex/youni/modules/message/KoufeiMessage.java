package com.quararex.youni.modules.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fee message: an SMS that charged the phone, as kept in the fee message store. It is stored
 * and handed between screens as its "mo" text, a JSON object with the sender ("phone"), the text
 * ("content"), when it was received ("date") and noticed ("now"), both in ms, and whether the
 * user has read it ("read").
 */
public class KoufeiMessage {

	private String phone;
	private String content;
	private Long date;
	private long now;
	private boolean read;

	/** Reads the message from its "mo" text; text that is not such an object leaves it empty. */
	public final void setMo(String mo) {
		phone = null;
		content = null;
		date = null;
		now = 0;
		read = false;
		if (mo == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(mo);
			phone = json.optString("phone", null);
			content = json.optString("content", null);
			date = json.has("date") ? Long.valueOf(json.getLong("date")) : null;
			now = json.optLong("now", 0);
			read = json.optBoolean("read", false);
		} catch (JSONException e) {
			// not a fee message
		}
	}

	public final String getMo() {
		JSONObject json = new JSONObject();
		try {
			json.put("phone", phone);
			json.put("content", content);
			if (date != null) {
				json.put("date", date.longValue());
			}
			json.put("now", now);
			json.put("read", read);
		} catch (JSONException e) {
			// only strings, numbers and booleans go in
		}
		return json.toString();
	}

	public final String getPhone() {
		return phone;
	}

	public final String getContent() {
		return content;
	}

	/** When the message was received, or null when unknown. */
	public final Long getDate() {
		return date;
	}

	/** When the charge was noticed. */
	public final long getNow() {
		return now;
	}

	public final boolean isRead() {
		return read;
	}

	public final void setRead(boolean read) {
		this.read = read;
	}

	@Override
	public String toString() {
		return getMo();
	}
}
