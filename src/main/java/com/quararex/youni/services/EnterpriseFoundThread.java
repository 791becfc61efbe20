/*
 * Background thread that turns one phone number into a contact row when the service's JSON list
 * has an entry for that number. It inserts the row through the service's content resolver and then
 * broadcasts ACTION_ENTERPRISE_FOUND with the number. With no list or no entry it does nothing. A
 * missing name or imgUrl field throws JSONException, which skips both the insert and the
 * broadcast.
 */
package com.quararex.youni.services;

import android.content.ContentValues;
import android.content.Intent;

import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class EnterpriseFoundThread extends Thread {

    final ContactsService service;
    
    private final String phoneNumber;
    
    EnterpriseFoundThread(ContactsService service, String phoneNumber) {
        super();
        this.service = service;
        this.phoneNumber = phoneNumber;
    }

    @Override
	public final void run() {
		JSONObject item = null;
		// The lock is held only to read listJson, so the insert and broadcast run without blocking
		// other users of stateLock.
		synchronized (service.stateLock) {
            if (service.listJson == null) {
                return;
            }
            item = service.listJson.optJSONObject(phoneNumber);
        }
        if (item != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("phone_number", phoneNumber);
                values.put("display_name", item.getString("name"));
                // An imgUrl of "default" stores the service's default picture, or leaves the photo
                // column unset when defaultPic is null.
                if ("default".equals(item.getString("imgUrl"))) {
                    if (service.defaultPic != null) {
                        values.put("photo_timestamp", service.defaultPic);
                    }
                } else {
                    values.put("photo_timestamp", item.getString("imgUrl"));
                }
                // The clock is read twice, so contact_id and friend_timestamp may differ by a
                // millisecond or more; contact_id is stored as the negated time.
                values.put("contact_id", -System.currentTimeMillis());
                values.put("sid", ViewUtils.phoneToSid(phoneNumber));
                values.put("friend_timestamp", System.currentTimeMillis());
                service.contentResolver.insert(YouniContracts.ContactsTable.contactsUri, values);
                //broadcast enterprise found intent
                Intent intent = new Intent("com.quararex.youni.ACTION_ENTERPRISE_FOUND");
                intent.putExtra("phone_number", phoneNumber);
                service.sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}
}
