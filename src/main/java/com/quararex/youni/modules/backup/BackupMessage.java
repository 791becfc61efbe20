/*
 * Holds one backed-up message and converts it to and from a JSON object. Three small codes, type,
 * sendType and msgType, share one int at eight bits each, and the constructor, setType,
 * toJsonBytes and parseJson all mask or shift that same layout. toJsonBytes writes the type code
 * as "s" for 0 and "r" for anything else, and parseJson maps "s" back to 0 and everything else to
 * 1. Null or empty text fields are left out of the JSON, while parseJson stores absent text fields
 * as empty strings, so a round trip turns null into "".
 */
package com.quararex.youni.modules.backup;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackupMessage {
    /**
     * For example type 1, sendType 2 and msgType 3 pack to 0x030201.
     */
    private int packedTypes = 0; // type = packedTypes & 0xff
 // sendType = packedTypes >> 8 & 0xff
 // msgType  = packedTypes >> 16 & 0xff
    private LinkedList<String> contacts = new LinkedList<String>();
    private String mediaUrl;
    private String body;
    private long timestamp;
    private String subject = null;
    private int status = 0;
    private String serviceCenter = null;
    private String protocol;
    private String jid = null;
    private String groupInfo = null;

    public BackupMessage(){

    }

    public BackupMessage(int type, int msgType, int sendType, String contact, String body,
                         String mediaUrl, long timestamp, String subject, int status,
                         String serviceCenter, String protocol, String jid, String groupInfo) {
        packedTypes = 0;
        packedTypes = (sendType << 8) | type | (msgType << 16);
        contacts.add(contact);
        this.body = body;
        this.mediaUrl = mediaUrl;
        this.timestamp = timestamp;
        this.subject = subject;
        this.status = status;
        this.serviceCenter = serviceCenter;
        this.protocol = protocol;
        this.jid = jid;
        this.groupInfo = groupInfo;
    }

    public final LinkedList<String> getContacts() {
        return contacts;
    }

    private void setType(int type) {
        // The mask 0xffff00 clears only the type byte, keeping sendType and msgType before the new
        // type is ORed in.
        packedTypes = packedTypes & 0xffff00;
        packedTypes = packedTypes | type;
    }

    public final int getType(){
        return (packedTypes & 0xFF);
    }

    public final String getBody(){
        return body;
    }

    public final Long getTimestamp(){
        return timestamp;
    }

    public final byte[] toJsonBytes() throws JSONException {
        JSONObject localJSONObject = new JSONObject();
        localJSONObject.put("type", this.getType() == 0 ? "s" : "r");
        JSONArray localJSONArray = new JSONArray();
        localJSONObject.put("contacts", localJSONArray);
        // Contacts go into the array in list order, indexed from 0.
        int m = 0;
        Iterator localIterator = this.contacts.iterator();
        while (localIterator.hasNext()) {
            String str4 = (String)localIterator.next();
            localJSONArray.put(m, str4);
            m++;
        }
        // sendType and msgType are unpacked with the same shifts and 0xff masks used when packing.
        localJSONObject.put("sendType", (this.packedTypes >> 8) & 0xff);
        if ((this.mediaUrl != null) && (this.mediaUrl.length() > 0))
            localJSONObject.put("mediaUrl", this.mediaUrl);
        if ((this.body != null) && (this.body.length() > 0))
            localJSONObject.put("body", this.body);
        localJSONObject.put("msgType", (this.packedTypes >> 16) & 0xff);
        localJSONObject.put("timestamp", this.timestamp);
        if ((this.subject != null) && (this.subject.length() > 0))
            localJSONObject.put("subject", this.subject);
        localJSONObject.put("status", this.status);
        if ((this.serviceCenter != null) && (this.serviceCenter.length() > 0))
            localJSONObject.put("service_center", this.serviceCenter);
        if ((this.protocol != null) && (this.protocol.length() > 0))
            localJSONObject.put("protocol", this.protocol);
        if ((this.jid != null) && (this.jid.length() > 0))
            localJSONObject.put("jid", this.jid);
        if ((this.groupInfo != null) && (this.groupInfo.length() > 0))
            localJSONObject.put("groupInfo", this.groupInfo);
        // The JSON text is encoded with the platform default charset.
        return localJSONObject.toString().getBytes();
    }

    public final String getSubject(){
        return subject;
    }

    public final int getStatus(){
        return status;
    }

    public final String getServiceCenter(){
        return serviceCenter;
    }

    public final String getProtocol(){
        return protocol;
    }

    /**
     * Fills this object from JSON in the format toJsonBytes writes. Absent numbers read as 0
     * through optInt and optLong, except status, which defaults to -1.
     */
    public final void parseJson(JSONObject localJSONObject) throws Exception
    {
        int m;
        if (localJSONObject.optString("type").equals("s"))
            setType(0);
        else
            setType(1);

        // Contacts are appended, so parsing into an object that already holds contacts keeps the
        // old ones in front.
        JSONArray localJSONArray = localJSONObject.optJSONArray("contacts");
        if ((localJSONArray != null) && (localJSONArray.length() > 0))
            for (m = 0; m < localJSONArray.length(); m++)
                this.contacts.add(localJSONArray.optString(m));

        int n = localJSONObject.optInt("sendType");
        // 0xff00ff clears the sendType byte while keeping type and msgType; e.g. 0x030201 with
        // sendType 5 becomes 0x030501.
        this.packedTypes &= 0xff00ff;
        this.packedTypes = (n << 8) | this.packedTypes;

        this.mediaUrl = localJSONObject.optString("mediaUrl");
        this.body = localJSONObject.optString("body");

        n = localJSONObject.optInt("msgType");
        // 0xffff clears the msgType byte and keeps type and sendType.
        this.packedTypes &= 0xffff;
        this.packedTypes = (n << 16) | this.packedTypes;

        this.timestamp = localJSONObject.optLong("timestamp");
        this.subject = localJSONObject.optString("subject");
        this.status = localJSONObject.optInt("status", -1);
        this.serviceCenter = localJSONObject.optString("service_center");
        this.protocol = localJSONObject.optString("protocol");
        this.jid = localJSONObject.optString("jid");
        this.groupInfo = localJSONObject.optString("groupInfo");
    }

    public final String getJid(){
        return jid;
    }

    public final String getGroupInfo(){
        return groupInfo;
    }
}
