package com.quararex.youni.modules.backup;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One backup record, built locally by the constructor or filled from JSON by parseJson, and
 * written back out by toJsonBytes.
 */
public final class BackupMessage {
    private int a = 0; // type = a & 0xff
 // sendType = a >> 8 & 0xff
 // msgType  = a >> 16 & 0xff
    private LinkedList<String> b = new LinkedList<String>();
    private String c;
    private String d;
    private long e;
    private String f = null;
    private int g = 0;
    private String h = null;
    private String i;
    private String j = null;
    private String k = null;

    public BackupMessage(){

    }

    public BackupMessage(int type, int msgType, int sendType, String contact, String body,
                         String mediaUrl, long timestamp, String subject, int status,
                         String serviceCenter, String protocol, String jid, String groupInfo) {
        a = 0;
        // Packs three 8-bit fields into one int, e.g. type 1, sendType 2, msgType 3 gives
        // 0x030201; each value must fit in 0..255 or it bleeds into its neighbour.
        a = (sendType << 8) | type | (msgType << 16);
        // Always starts with exactly one contact, which may be null if the caller passes null.
        b.add(contact);
        d = body;
        c = mediaUrl;
        e = timestamp;
        f = subject;
        g = status;
        h = serviceCenter;
        i = protocol;
        j = jid;
        k = groupInfo;
    }

    /**
     * Returns the live list, so callers adding to it change what toJsonBytes writes.
     */
    public final LinkedList<String> getContacts() {
        return b;
    }

    private void setType(int type) {
        // Clears the low byte while keeping sendType and msgType; bits above 0xffffff are dropped.
        a = a & 0xffff00;
        // Type must be 0..255 or it overwrites sendType.
        a = a | type;
    }

    public final int getType(){
        return (a & 0xFF);
    }

    public final String getBody(){
        return d;
    }

    public final Long getTimestamp(){
        return e;
    }

    public final byte[] toJsonBytes() throws JSONException {
        JSONObject localJSONObject = new JSONObject();
        // Only type 0 is written as "s"; every other type becomes "r", so a round trip maps any
        // nonzero type to 1.
        localJSONObject.put("type", this.getType() == 0 ? "s" : "r");
        JSONArray localJSONArray = new JSONArray();
        localJSONObject.put("contacts", localJSONArray);
        int m = 0;
        Iterator localIterator = this.b.iterator();
        while (localIterator.hasNext()) {
            String str4 = (String)localIterator.next();
            localJSONArray.put(m, str4);
            m++;
        }
        // Written unconditionally, unlike the optional string fields.
        localJSONObject.put("sendType", (this.a >> 8) & 0xff);
        // Empty or null strings are left out of the JSON; parseJson then reads them back as empty
        // strings, not null.
        if ((this.c != null) && (this.c.length() > 0))
            localJSONObject.put("mediaUrl", this.c);
        if ((this.d != null) && (this.d.length() > 0))
            localJSONObject.put("body", this.d);
        localJSONObject.put("msgType", (this.a >> 16) & 0xff);
        localJSONObject.put("timestamp", this.e);
        if ((this.f != null) && (this.f.length() > 0))
            localJSONObject.put("subject", this.f);
        localJSONObject.put("status", this.g);
        if ((this.h != null) && (this.h.length() > 0))
            localJSONObject.put("service_center", this.h);
        if ((this.i != null) && (this.i.length() > 0))
            localJSONObject.put("protocol", this.i);
        if ((this.j != null) && (this.j.length() > 0))
            localJSONObject.put("jid", this.j);
        if ((this.k != null) && (this.k.length() > 0))
            localJSONObject.put("groupInfo", this.k);
        // Uses the platform default charset for the bytes.
        return localJSONObject.toString().getBytes();
    }

    public final String getSubject(){
        return f;
    }

    public final int getStatus(){
        return g;
    }

    public final String getServiceCenter(){
        return h;
    }

    public final String getProtocol(){
        return i;
    }

    /**
     * Fills this object from JSON; missing fields become 0 or empty strings, except status which
     * becomes -1.
     */
    public final void parseJson(JSONObject localJSONObject) throws Exception
    {
        int m;
        if (localJSONObject.optString("type").equals("s"))
            setType(0);
        else
            setType(1);

        JSONArray localJSONArray = localJSONObject.optJSONArray("contacts");
        // Contacts are appended, so parsing into a constructed object keeps its first contact as
        // well.
        if ((localJSONArray != null) && (localJSONArray.length() > 0))
            for (m = 0; m < localJSONArray.length(); m++)
                this.b.add(localJSONArray.optString(m));

        int n = localJSONObject.optInt("sendType");
        // Keeps type and msgType bytes, then ORs in sendType; a sendType above 255 spills into
        // msgType.
        this.a &= 0xff00ff;
        this.a = (n << 8) | this.a;

        this.c = localJSONObject.optString("mediaUrl");
        this.d = localJSONObject.optString("body");

        n = localJSONObject.optInt("msgType");
        // Keeps type and sendType; must follow the sendType step, which also wrote into these
        // bits.
        this.a &= 0xffff;
        this.a = (n << 16) | this.a;

        this.e = localJSONObject.optLong("timestamp");
        this.f = localJSONObject.optString("subject");
        // -1 marks a missing status, since 0 may be a real value.
        this.g = localJSONObject.optInt("status", -1);
        this.h = localJSONObject.optString("service_center");
        this.i = localJSONObject.optString("protocol");
        this.j = localJSONObject.optString("jid");
        this.k = localJSONObject.optString("groupInfo");
    }

    public final String getJid(){
        return j;
    }

    public final String getGroupInfo(){
        return k;
    }
}
