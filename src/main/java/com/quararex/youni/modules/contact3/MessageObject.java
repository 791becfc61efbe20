/*
 * Holds one message or thread summary as a mutable record that Java serialization can store, and
 * that toJson and fromJson write to and read from a JSON string under the KEY_ constants. Setting
 * the address or the full number runs a contact lookup and phone number normalization that fills
 * the youni and local numbers. Setting group addresses does the same for each member, into arrays
 * that line up by index. getAddressKey turns those numbers into a conversation key, which is
 * cached for groups, while message extensions sit in a list that is filled from the database on
 * demand when the subject carries the matching marker. The setters only fill numbers that are
 * still null, so the order in which the address, the full number and explicit numbers are set
 * decides which values stick.
 */
package com.quararex.youni.modules.contact3;

import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.NumberFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable message or thread record that can also be copied and stored as JSON. Setting an
 * address or full number also fills the youni and local numbers when they are still null.
 */
public final class MessageObject implements Serializable {
    /**
     * Stream identifier for Java serialization; changing it makes objects serialized with the old
     * value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -251797859307623433L;
    /**
     * Raw address as given; setAddress derives numbers from it, while fromJson assigns it without
     * any lookup.
     */
    private String address;
    private String name;
    private String body;
    /**
     * Boxed so it can be null; a null date makes toJson omit the key, because JSONObject.put with
     * a null value removes the mapping.
     */
    private Long date;
    private boolean deliveryReport;
    /**
     * Used together with an extension type to load a MessageExtension from the database, and a
     * negative value makes isExcluded return true.
     */
    private long messageId;
    private boolean isSecretary = false;
    private boolean isGroup = false;
    private boolean needInvite = false;
    /**
     * When set, its length decides getGroupCount, ahead of groupIds.
     */
    private String[] groupAddresses;
    private long[] groupIds;
    private String fullNumber;
    private long threadId;
    /**
     * Plain value set only through its setter, copy() or fromJson, with no lookup behind it.
     */
    private String youniId;
    /**
     * Filled by resolveNumbers only while null, and returned by getAddressKey as the key for a
     * single chat.
     */
    private String youniNumber;
    private String localNumber;
    /**
     * When setGroupAddresses derives it, entry i belongs to groupAddresses[i]; getAddressKey sorts
     * a separate list, so this array keeps its order.
     */
    private String[] groupYouniNumbers;
    private String[] groupLocalNumbers;
    /**
     * Cache for getAddressKey; neither copy() nor the JSON methods carry it, so a copy or a
     * reloaded object builds its key again on first use.
     */
    private String groupKey = null;
    /**
     * -1 is the value until a SIM is set; toJson always writes it, -1 included.
     */
    private int simId = -1;
    /**
     * Makes isExcluded true when set; copy() carries it, and toJson does not write it.
     */
    private boolean groupFlag;
    private String snippet;
    /**
     * Checked by isExcluded through MucHelper.hasMucDomain, and carried by both copy() and the
     * JSON methods.
     */
    public String roomJid;
    public String mediaUrl;

    private String person;
    private String status;
    private boolean read;
    private String messageType;
    private String subject;
    private String type;
    private String resource;
    /**
     * Stored in JSON through AttachmentRecord's own toJson and read back by fromJson as a string
     * into a new record; copy() shares this same instance.
     */
    private AttachmentRecord attachment = null;
    /**
     * Kept as an int: setExtraFlag stores 1 or 0, and isExtraFlag and toJson treat only 1 as set,
     * so a stored 2 that fromJson reads counts as not set and is dropped by the next toJson.
     */
    private int extraFlag = 0;
    /**
     * Starts non-null, so toJson writes this key even when it was never set.
     */
    private String additionalMsg = "";
    private boolean isEmotion;
    private String emotionId;
    private String emotionName;
    private int emotionType;
    private String emotionUrl;
    private String emotionPkgId;

    /**
     * Created lazily by addMessageExtension and getOrLoadMessageExtension; copy() hands the same
     * list to the copy, so an extension loaded through one object is seen through the other.
     */
    public ArrayList<MessageExtension> messageExtensions;

    /**
     * sortKey and flagged are carried by copy() but are not written by toJson.
     */
    public long sortKey;
    public boolean flagged;

    public String senderLabel;
    /**
     * Written under a private key by toJson and carried by copy().
     */
    public String recipients;

    /**
     * lastSyncTime and draftText are carried by copy() but are not written by toJson.
     */
    public long lastSyncTime;
    public String draftText;

    /**
     * copy() declares no checked exception, so this body never throws the declared
     * CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a field-by-field copy made by copy(), not a copy made by Object.clone().
        return copy();
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(final String address) {
        this.address = address;
        // Fills youniNumber and localNumber only where they are still null, so a second address
        // does not replace them.
        resolveNumbers(address);
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public String getSubjectNumber() {
        // Null when the subject has no prefix that splitPrefix can split; otherwise the second
        // part.
        final String[] r = MessageExtension.splitPrefix(subject);
        return r == null ? null : r[1];
    }

    public Long getDate() {
        return this.date;
    }

    public void setDate(final Long date) {
        this.date = date;
    }

    public boolean isDeliveryReport() {
        return this.deliveryReport;
    }

    public void setDeliveryReport(final boolean deliveryReport) {
        this.deliveryReport = deliveryReport;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSimId(int simId) {
        this.simId = simId;
    }

    public int getSimId() {
        return simId;
    }

    /**
     * Written and read by the JSON methods and shown by toString.
     */
    private String location;

    public long getThreadId() {
        return this.threadId;
    }

    public void setThreadId(final long threadId) {
        this.threadId = threadId;
    }

    public String getMessageType() {
        return this.messageType;
    }

    public void setMessageType(final String mesageType) {
        this.messageType = mesageType;
    }

    public String getPerson() {
        return this.person;
    }

    public void setPerson(final String person) {
        this.person = person;
    }

    public String getYouniId() {
        return this.youniId;
    }

    public void setYouniId(final String youniId) {
        this.youniId = youniId;
    }

    public long getMessageId() {
        return this.messageId;
    }

    public void setMessageId(final long messageId) {
        this.messageId = messageId;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public boolean isSecretary() {
        return this.isSecretary;
    }

    public void setSecretary(final boolean isSecretary) {
        this.isSecretary = isSecretary;
    }

    public String[] getGroupAddresses() {
        return this.groupAddresses;
    }

    public void setGroupAddresses(final String[] groupAddresses) {
        // Keeps the caller's array itself, so later changes the caller makes to its elements show
        // here.
        this.groupAddresses = groupAddresses;

        // A null array leaves the derived group number arrays as they are.
        if (groupAddresses != null) {
            // resolve numbers
            final int numGroups = groupAddresses.length;
            // Both arrays are made at full length up front, so entry i always matches
            // groupAddresses[i], even for members with no contact.
            final String[] youni = new String[numGroups];
            final String[] local = new String[numGroups];
            // Read once and used for every member, so each number is normalized against the same
            // own number.
            final String myAddress = AccountUtils.getSelfPhoneNumber();
            for (int i = 0; i < numGroups; i++) {
                final String number = groupAddresses[i];
                // One contact lookup per member, so a large group costs as many lookups as it has
                // addresses.
                final ContactFinder.ContactInfo2 info = ContactFinder.findContact(number);
                // An id of 0 is treated like no contact match: the raw number is normalized and
                // kept as the local number.
                if (info != null && info.id != 0) {
                    // A contact with a non-empty sdid takes its youni number from that value;
                    // otherwise the member's address is normalized against the own number.
                    // Example: a contact is found with an empty sdid, so the youni number is the
                    // normalized address and the local number is the contact's phoneNumber.
                    if (!TextUtils.isEmpty(info.sdid)) {
                        youni[i] = NumberFormatUtils.toYouniNumber(
                                info.sdid);
                    } else {
                        youni[i] = PhoneNumberNormalizer.normalize(number,
                                myAddress);
                    }
                    // The contact's stored phone number, which can differ in format from the
                    // address that was passed in.
                    local[i] = info.phoneNumber;
                } else {
                    youni[i] = PhoneNumberNormalizer
                            .normalize(number, myAddress);
                    // Without a contact, the address is kept unchanged as the local number.
                    local[i] = number;
                }
            }
            // Derived arrays only fill gaps; arrays already set are kept even when their length
            // differs from the new addresses.
            if (this.groupYouniNumbers == null) {
                this.groupYouniNumbers = youni;
            }
            if (this.groupLocalNumbers == null) {
                this.groupLocalNumbers = local;
            }
        }
    }

    public String[] getGroupYouniNumbers() {
        return this.groupYouniNumbers;
    }

    public void setGroupYouniNumbers(final String[] groupYouniNumbers) {
        // Replaces the array outright, unlike setGroupAddresses, which only fills a null one;
        // calling this first stops setGroupAddresses from putting its own derived array here.
        this.groupYouniNumbers = groupYouniNumbers;
    }

    public String[] getGroupLocalNumbers() {
        return this.groupLocalNumbers;
    }

    public void setGroupLocalNumbers(final String[] groupLocalNumbers) {
        // Same rule as setGroupYouniNumbers: set first, it wins over the derived local numbers.
        this.groupLocalNumbers = groupLocalNumbers;
    }

    public long[] getGroupIds() {
        return this.groupIds;
    }

    public void setGroupIds(final long[] groupIds) {
        this.groupIds = groupIds;
    }

    /**
     * Addresses win over ids when both are set; a message with neither counts as one recipient.
     */
    public int getGroupCount() {
        if (this.groupAddresses != null) {
            // An empty array gives 0, not the fallback 1.
            return this.groupAddresses.length;
        }
        if (this.groupIds != null) {
            return this.groupIds.length;
        }
        // Example: three addresses and five ids give 3 at the first check; a message with neither
        // array set reaches this line and gives 1.
        return 1;
    }

    /**
     * The youni number that's associated with this messsage
     */
    public String getYouniNumber() {
        return this.youniNumber;
    }

    public void setYouniNumber(final String youniNumber) {
        this.youniNumber = youniNumber;
    }

    /**
     * The local number that's associated with this messsage
     */
    public String getLocalNumber() {
        return this.localNumber;
    }

    public void setLocalNumber(final String localNumber) {
        this.localNumber = localNumber;
    }

    public boolean isGroupFlag() {
        return groupFlag;
    }

    public void setGroupFlag(boolean groupFlag) {
        this.groupFlag = groupFlag;
    }

    @Override
    public String toString() {
        // Leaves out the group arrays, the youni and local numbers, the attachment and the emotion
        // fields.
        return "MessageObject [address=" + address + ", name=" + name
                + ", body=" + body + ", date=" + date + ", deliveryReport="
                + deliveryReport + ", id=" + messageId + ", isSecretary="
                + isSecretary + ", messageType=" + messageType + ", msgCount="
                + msgCount + ", person=" + person + ", read=" + read
                + ", snippet=" + snippet + ", status=" + status + ", subject="
                + subject + ", location=" + location + ", fullNumber="
                + fullNumber + ", threadId=" + threadId + ", type=" + type
                + ", youniId=" + youniId + ", simId=" + simId + "]";
    }

    public boolean isGroupMember() {
        return isGroup;
    }

    public void setGroup(final boolean isGroup) {
        this.isGroup = isGroup;
    }

    public AttachmentRecord getAttachment() {
        return attachment;
    }

    public void setAttachment(final AttachmentRecord attachment) {
        this.attachment = attachment;
    }

    public MessageObject copy() {
        // Starts from defaults, so youniNumber and localNumber are null and the setAddress call
        // below does resolve them.
        final MessageObject copy = new MessageObject();
        copy.threadId = this.threadId;
        copy.messageId = this.messageId;
        // The attachment is shared by reference, not rebuilt.
        copy.attachment = this.attachment;
        copy.type = this.type;
        copy.resource = this.resource;
        copy.snippet = this.snippet;
        copy.msgCount = this.msgCount;
        copy.messageExtensions = this.messageExtensions;
        // Goes through the setter, so the copy's youni and local numbers are first resolved from
        // the address here and then overwritten further down by the source's values.
        copy.setAddress(this.address);
        copy.body = this.body;
        copy.subject = this.subject;
        copy.date = this.date;
        copy.deliveryReport = this.deliveryReport;
        copy.read = this.read;
        copy.person = this.person;
        copy.youniId = this.youniId;
        copy.status = this.status;
        copy.isSecretary = this.isSecretary;
        copy.isGroup = this.isGroup;
        // Through the setter as well; with the copy's group number arrays still null they are
        // derived here, then replaced by the source's arrays below.
        copy.setGroupAddresses(this.groupAddresses);
        // Arrays and the attachment-free fields are shared with the source, not cloned; changing
        // an element changes both objects.
        copy.groupIds = this.groupIds;
        // Runs after setAddress, so its lookup only fills numbers the address left null; with a
        // null address, the full number is what fills them.
        copy.setFullNumber(this.fullNumber);
        copy.messageType = this.messageType;
        copy.needInvite = this.needInvite;
        // Assigned directly after both setters, so the copy ends with the source's numbers even
        // when those are null. Example: a source with address A and a null youniNumber; setAddress
        // fills the copy's youniNumber from A, and this line sets it back to null.
        copy.youniNumber = this.youniNumber;
        copy.localNumber = this.localNumber;
        copy.groupYouniNumbers = this.groupYouniNumbers;
        copy.groupLocalNumbers = this.groupLocalNumbers;
        copy.roomJid = this.roomJid;
        copy.groupFlag = this.groupFlag;
        copy.simId = this.simId;
        copy.isEmotion = this.isEmotion;
        copy.emotionId = this.emotionId;
        copy.emotionName = this.emotionName;
        copy.emotionType = this.emotionType;
        copy.emotionUrl = this.emotionUrl;
        copy.emotionPkgId = this.emotionPkgId;
        copy.sortKey = this.sortKey;
        copy.flagged = this.flagged;
        copy.name = this.name;
        copy.lastSyncTime = this.lastSyncTime;
        copy.recipients = this.recipients;
        copy.draftText = this.draftText;
        // The copy's groupKey is still null here, so its getAddressKey rebuilds the key from the
        // shared group arrays.
        return copy;
    }

    /**
     * Count carried by copy(), shown by toString and written and read by both JSON methods.
     */
    private int msgCount;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
        // Same fill-only rule as setAddress: when the address has already set both numbers, a
        // different full number still runs the lookup but changes nothing.
        resolveNumbers(fullNumber);
    }

    public boolean isNeedInvite() {
        return needInvite;
    }

    /**
     * These strings are the field names inside stored JSON; changing one makes fromJson skip that
     * field in JSON written before the change.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_THREADID = "threadId";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_BODY = "body";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_DATE = "date";
    public static final String KEY_DELIVERYREPORT = "deliveryReport";
    public static final String KEY_READ = "read";
    public static final String KEY_PERSON = "person";
    public static final String KEY_YOUNIID = "youniId";
    public static final String KEY_SIMID = "simId";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ISSECRETARY = "isSecretary";
    public static final String KEY_ISGROUP = "isGroup";
    public static final String KEY_GROUPADDRESSES = "groupAddresses";
    public static final String KEY_GROUPIDS = "groupIds";
    public static final String KEY_NEEDINVITE = "needInvite";
    public static final String KEY_LOCATION = "location";

    public static final String KEY_FULLNUMBER = "fullNumber";
    public static final String KEY_NAME = "name";
    public static final String KEY_YOUNINUMBER = "youniNumber";
    public static final String KEY_GROUPYOUNINUMBERS = "groupYouniNumbers";
    public static final String KEY_LOCALNUMBER = "localNumber";
    public static final String KEY_GROUPLOCALNUMBERS = "groupLocalNumbers";
    public static final String KEY_ATTACHMENTRECORD = "attachmentRecord";
    public static final String KEY_ADDITIONALMSG = "additionalMsg";
    public static final String KEY_RESOURCE = "resource";
    public static final String KEY_TYPE = "type";
    public static final String KEY_MESSAGETYPE = "messageType";
    public static final String KEY_MESSAGECOUNT = "msgCount";
    public static final String KEY_SNIPPET = "snippet";
    public static final String KEY_ROOMJID = "roomJid";

    public static final String KEY_ISEMOTION = "isEmotion";
    public static final String KEY_EMOTIONID = "emotionId";
    public static final String KEY_EMOTIONNAME = "emotionName";
    public static final String KEY_EMOTIONTYPE = "emotionType";
    public static final String KEY_EMOTIONURL = "emotionUrl";
    public static final String KEY_EMOTIONPKGID = "emotionPkgId";
    private static final String KEY_RECIPIENTS = "recipients";
    private static final String KEY_EXTRA = "g_b";

    private static final String KEY_MESSAGE_EXTENSION_LIST = "messageExtensionList";

    /**
     * Booleans other than isEmotion are written as 1 or 0; fromJson reads any value above 0 as
     * true. Null strings are left out by JSONObject.put, and null arrays are skipped.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // A failure part way through is caught below, and the object as built up to that point is
        // still returned.
        try {
            jsonObject.put(KEY_ID, messageId);
            jsonObject.put(KEY_THREADID, threadId);
            jsonObject.put(KEY_ADDRESS, address);
            jsonObject.put(KEY_BODY, body);
            jsonObject.put(KEY_SUBJECT, subject);
            // Unlike the primitive fields, a null date drops the key, so fromJson then keeps the
            // target's current date.
            jsonObject.put(KEY_DATE, date);
            jsonObject.put(KEY_DELIVERYREPORT,
                    this.deliveryReport == true ? 1 : 0);
            jsonObject.put(KEY_READ, this.read == true ? 1 : 0);
            jsonObject.put(KEY_PERSON, person);
            jsonObject.put(KEY_YOUNIID, youniId);
            // Always written, so reading it back replaces the target's simId, even with -1.
            jsonObject.put(KEY_SIMID, simId);
            jsonObject.put(KEY_STATUS, status);
            jsonObject.put(KEY_ISSECRETARY, isSecretary == true ? 1 : 0);
            jsonObject.put(KEY_ISGROUP, isGroup == true ? 1 : 0);
            jsonObject.put(KEY_NEEDINVITE, needInvite == true ? 1 : 0);
            jsonObject.put(KEY_LOCATION, location);
            // A null array writes no key, so fromJson leaves the target's array unchanged rather
            // than clearing it.
            if (groupAddresses != null) {
                JSONArray groupAddressArray = new JSONArray();
                for (String groupAddress : groupAddresses) {
                    groupAddressArray.put(groupAddress);
                }
                jsonObject.put(KEY_GROUPADDRESSES, groupAddressArray);
            }
            if (groupIds != null) {
                JSONArray groupIdArray = new JSONArray();
                for (long gid : groupIds) {
                    groupIdArray.put(gid);
                }
                jsonObject.put(KEY_GROUPIDS, groupIdArray);
            }
            jsonObject.put(KEY_FULLNUMBER, fullNumber);
            jsonObject.put(KEY_NAME, name);
            jsonObject.put(KEY_YOUNINUMBER, youniNumber);
            if (groupYouniNumbers != null) {
                JSONArray groupYouniNumberArray = new JSONArray();
                for (String groupYouniNumber : groupYouniNumbers) {
                    groupYouniNumberArray.put(groupYouniNumber);
                }
                jsonObject.put(KEY_GROUPYOUNINUMBERS, groupYouniNumberArray);
            }
            jsonObject.put(KEY_LOCALNUMBER, localNumber);
            if (groupLocalNumbers != null) {
                JSONArray groupLocalNumberArray = new JSONArray();
                for (String groupLocalNumber : groupLocalNumbers) {
                    groupLocalNumberArray.put(groupLocalNumber);
                }
                jsonObject.put(KEY_GROUPLOCALNUMBERS, groupLocalNumberArray);
            }
            if (attachment != null) {
                // Stored under its own key and read back by fromJson with getString.
                jsonObject.put(KEY_ATTACHMENTRECORD, attachment.toJson());
            }
            jsonObject.put(KEY_ADDITIONALMSG, additionalMsg);
            jsonObject.put(KEY_RESOURCE, resource);
            jsonObject.put(KEY_TYPE, type);
            jsonObject.put(KEY_MESSAGETYPE, messageType);
            jsonObject.put(KEY_MESSAGECOUNT, msgCount);
            jsonObject.put(KEY_SNIPPET, snippet);
            jsonObject.put(KEY_ROOMJID, roomJid);
            // The only boolean written as true or false rather than 1 or 0.
            jsonObject.put(KEY_ISEMOTION, isEmotion);
            jsonObject.put(KEY_EMOTIONID, emotionId);
            jsonObject.put(KEY_EMOTIONNAME, emotionName);
            jsonObject.put(KEY_EMOTIONTYPE, emotionType);
            jsonObject.put(KEY_EMOTIONURL, emotionUrl);
            jsonObject.put(KEY_EMOTIONPKGID, emotionPkgId);
            jsonObject.put(KEY_RECIPIENTS, recipients);
            if (messageExtensions != null) {
                jsonObject.put(KEY_MESSAGE_EXTENSION_LIST,
                        MessageExtension.toJsonArray(messageExtensions));
            }
            // Written only when set, so records without it keep the key absent.
            if (extraFlag == 1) {
                jsonObject.put(KEY_EXTRA, extraFlag);
            }
        } catch (JSONException e) {
            // Errors are printed and swallowed; the caller gets no sign that keys are missing.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never null; with nothing put, the result is an empty JSON object.
        return jsonObject.toString();
    }

    /**
     * Only keys that are present change a field; missing keys keep the current values. Fields are
     * assigned directly, so no number resolution runs. A parse error part way through leaves the
     * fields read so far applied.
     */
    public void fromJson(String jsonString) {
        try {
            // A malformed string throws here, before any field changes, and the catch below leaves
            // the object as it was.
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has(KEY_ID)) {
                messageId = jsonObject.getLong(KEY_ID);
            }
            if (jsonObject.has(KEY_THREADID)) {
                threadId = jsonObject.getLong(KEY_THREADID);
            }
            if (jsonObject.has(KEY_ADDRESS)) {
                address = jsonObject.getString(KEY_ADDRESS);
            }
            if (jsonObject.has(KEY_BODY)) {
                body = jsonObject.getString(KEY_BODY);
            }
            if (jsonObject.has(KEY_SUBJECT)) {
                subject = jsonObject.getString(KEY_SUBJECT);
            }
            if (jsonObject.has(KEY_DATE)) {
                date = jsonObject.getLong(KEY_DATE);
            }
            if (jsonObject.has(KEY_DELIVERYREPORT)) {
                // Example: a stored 2 reads as true, and 0 or -1 read as false; a value that is
                // not a number throws and ends reading before the remaining keys.
                deliveryReport = jsonObject.getInt(KEY_DELIVERYREPORT) > 0 ? true
                        : false;
            }
            if (jsonObject.has(KEY_READ)) {
                read = jsonObject.getInt(KEY_READ) > 0 ? true : false;
            }
            if (jsonObject.has(KEY_PERSON)) {
                person = jsonObject.getString(KEY_PERSON);
            }
            if (jsonObject.has(KEY_YOUNIID)) {
                youniId = jsonObject.getString(KEY_YOUNIID);
            }
            if (jsonObject.has(KEY_STATUS)) {
                status = jsonObject.getString(KEY_STATUS);
            }
            if (jsonObject.has(KEY_SIMID)) {
                simId = jsonObject.getInt(KEY_SIMID);
            }
            if (jsonObject.has(KEY_ISSECRETARY)) {
                isSecretary = jsonObject.getInt(KEY_ISSECRETARY) > 0 ? true
                        : false;
            }
            if (jsonObject.has(KEY_ISGROUP)) {
                isGroup = jsonObject.getInt(KEY_ISGROUP) > 0 ? true : false;
            }
            if (jsonObject.has(KEY_NEEDINVITE)) {
                needInvite = jsonObject.getInt(KEY_NEEDINVITE) > 0 ? true
                        : false;
            }
            if (jsonObject.has(KEY_LOCATION)) {
                location = jsonObject.getString(KEY_LOCATION);
            }
            if (jsonObject.has(KEY_GROUPADDRESSES)) {
                // The cast throws when the value is not an array; that is caught below and the
                // remaining keys are not read.
                JSONArray groupAddressArray = (JSONArray) jsonObject
                        .get(KEY_GROUPADDRESSES);
                int groupAddressLength = groupAddressArray.length();
                // Replaces the array; unlike setGroupAddresses, no numbers are derived, so the
                // group number arrays come only from their own keys.
                groupAddresses = new String[groupAddressLength];
                for (int i = 0; i < groupAddressLength; i++) {
                    groupAddresses[i] = groupAddressArray.getString(i);
                }
            }
            if (jsonObject.has(KEY_GROUPIDS)) {
                JSONArray groupIdArray = (JSONArray) jsonObject
                        .get(KEY_GROUPIDS);
                int groupIdsLength = groupIdArray.length();
                groupIds = new long[groupIdsLength];
                for (int i = 0; i < groupIdsLength; i++) {
                    groupIds[i] = groupIdArray.getLong(i);
                }
            }
            if (jsonObject.has(KEY_FULLNUMBER)) {
                fullNumber = jsonObject.getString(KEY_FULLNUMBER);
            }
            if (jsonObject.has(KEY_NAME)) {
                name = jsonObject.getString(KEY_NAME);
            }
            if (jsonObject.has(KEY_YOUNINUMBER)) {
                // Read directly, so a youniNumber in the JSON wins over anything the address would
                // give; without the key, the field keeps its current value, which may still be
                // null.
                youniNumber = jsonObject.getString(KEY_YOUNINUMBER);
            }
            if (jsonObject.has(KEY_GROUPYOUNINUMBERS)) {
                JSONArray groupYouniNumberArray = (JSONArray) jsonObject
                        .get(KEY_GROUPYOUNINUMBERS);
                int groupYouniNumbersLength = groupYouniNumberArray.length();
                groupYouniNumbers = new String[groupYouniNumbersLength];
                for (int i = 0; i < groupYouniNumbersLength; i++) {
                    groupYouniNumbers[i] = groupYouniNumberArray.getString(i);
                }
            }
            if (jsonObject.has(KEY_LOCALNUMBER)) {
                localNumber = jsonObject.getString(KEY_LOCALNUMBER);
            }
            if (jsonObject.has(KEY_GROUPLOCALNUMBERS)) {
                JSONArray groupLocalNumberArray = (JSONArray) jsonObject
                        .get(KEY_GROUPLOCALNUMBERS);
                int groupLocalNumbersLength = groupLocalNumberArray.length();
                groupLocalNumbers = new String[groupLocalNumbersLength];
                for (int i = 0; i < groupLocalNumbersLength; i++) {
                    groupLocalNumbers[i] = groupLocalNumberArray.getString(i);
                }
            }
            if (jsonObject.has(KEY_ATTACHMENTRECORD)) {
                String jsonATString = jsonObject
                        .getString(KEY_ATTACHMENTRECORD);
                // An empty string leaves the current attachment as it is.
                if (!TextUtils.isEmpty(jsonATString)) {
                    // A fresh record replaces the current one rather than merging into it.
                    attachment = new AttachmentRecord();
                    attachment.fromJson(jsonATString);
                }
            }
            if (jsonObject.has(KEY_ADDITIONALMSG)) {
                additionalMsg = jsonObject.getString(KEY_ADDITIONALMSG);
            }
            if (jsonObject.has(KEY_RESOURCE)) {
                resource = jsonObject.getString(KEY_RESOURCE);
            }
            if (jsonObject.has(KEY_TYPE)) {
                type = jsonObject.getString(KEY_TYPE);
            }
            if (jsonObject.has(KEY_MESSAGETYPE)) {
                messageType = jsonObject.getString(KEY_MESSAGETYPE);
            }
            if (jsonObject.has(KEY_MESSAGECOUNT)) {
                msgCount = jsonObject.getInt(KEY_MESSAGECOUNT);
            }
            if (jsonObject.has(KEY_SNIPPET)) {
                snippet = jsonObject.getString(KEY_SNIPPET);
            }
            if (jsonObject.has(KEY_ROOMJID)) {
                roomJid = jsonObject.getString(KEY_ROOMJID);
            }
            if (jsonObject.has(KEY_ISEMOTION)) {
                // Read as a real boolean, matching how toJson writes this one field.
                isEmotion = jsonObject.getBoolean(KEY_ISEMOTION);
            }
            if (jsonObject.has(KEY_EMOTIONID)) {
                emotionId = jsonObject.getString(KEY_EMOTIONID);
            }
            if (jsonObject.has(KEY_EMOTIONNAME)) {
                emotionName = jsonObject.getString(KEY_EMOTIONNAME);
            }
            if (jsonObject.has(KEY_EMOTIONTYPE)) {
                emotionType = jsonObject.getInt(KEY_EMOTIONTYPE);
            }
            if (jsonObject.has(KEY_EMOTIONURL)) {
                emotionUrl = jsonObject.getString(KEY_EMOTIONURL);
            }
            if (jsonObject.has(KEY_EMOTIONPKGID)) {
                emotionPkgId = jsonObject.getString(KEY_EMOTIONPKGID);
            }
            if (jsonObject.has(KEY_RECIPIENTS)) {
                recipients = jsonObject.getString(KEY_RECIPIENTS);
            }
            if (jsonObject.has(KEY_MESSAGE_EXTENSION_LIST)) {
                // getJSONArray throws when the value is not an array, which ends reading before
                // the extra flag.
                messageExtensions = MessageExtension
                        .fromJsonArray(jsonObject
                                .getJSONArray(KEY_MESSAGE_EXTENSION_LIST));
            }
            if (jsonObject.has(KEY_EXTRA)) {
                // optInt gives 0 when the value cannot be read as a number.
                extraFlag = jsonObject.optInt(KEY_EXTRA);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(String emotionId) {
        this.emotionId = emotionId;
    }

    public String getEmotionName() {
        return emotionName;
    }

    public void setEmotionName(String emotionName) {
        this.emotionName = emotionName;
    }

    public int getEmotionType() {
        return emotionType;
    }

    public void setEmotionType(int emotionType) {
        this.emotionType = emotionType;
    }

    public String getEmotionUrl() {
        return emotionUrl;
    }

    public String getEmotionPkgId() {
        return emotionPkgId;
    }

    public void setEmotionPkgId(String emotionPkgId) {
        this.emotionPkgId = emotionPkgId;
    }

    public boolean isEmotion() {
        return isEmotion;
    }

    public void setEmotion(boolean isEmotion) {
        this.isEmotion = isEmotion;
    }

    /**
     * Group messages with more than one youni number get a key built from the sorted numbers, so
     * the same members in any order give the same key. For example, numbers b and a give
     * "group=a,b". Others use the youni number, which may be null.
     */
    public String getAddressKey() {
        // group chat
        if (isGroup && groupYouniNumbers != null
                && groupYouniNumbers.length > 1) {
            // The key is cached on first use and not rebuilt if the group numbers change later.
            if (groupKey == null) {
                final int count = groupYouniNumbers.length;
                // A separate list is sorted, so groupYouniNumbers keeps its index order and stays
                // aligned with the addresses.
                final ArrayList<String> recipients = new ArrayList<String>(
                        count);
                for (int i = 0; i < count; i++) {
                    recipients.add(groupYouniNumbers[i]);
                }
                // sort and generate a key
                Collections.sort(recipients, new Comparator<Object>() {
                    @Override
                    public int compare(Object object1, Object object2) {
                        String o1 = (String) object1;
                        String o2 = (String) object2;
                        // Null entries sort first and are appended as the text "null".
                        if (o1 == null) {
                            return -1;
                        } else if (o2 == null) {
                            return 1;
                        } else {
                            return o1.compareTo(o2);
                        }
                    }
                });
                // This prefix is what isGroupKey tests for, so the two must change together.
                final StringBuilder sb = new StringBuilder("group=");
                for (int i = 0; i < count; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(recipients.get(i));
                }
                this.groupKey = sb.toString();
                return this.groupKey;

            } else {
                return this.groupKey;
            }
        }

        // single chat
        return youniNumber;
    }

    public static boolean isGroupKey(final String key) {
        // Tells group keys from single chat keys by the prefix that getAddressKey writes.
        return key != null && key.startsWith("group=");
    }

    /**
     * Subjects of non-group messages are left as they are; checkSubjectFlag tests for the same
     * value 3 that this adds.
     */
    public void normalizeSubject() {
        if (isGroup) {
            // Only group messages get this marker in the subject.
            subject = MessageExtension.addRecipient(subject, 3);
        }
    }

    public boolean checkSubjectFlag() {
        return MessageExtension.containsRecipient(subject, 3);
    }

    /**
     * A null messageType gives false.
     */
    public boolean isYouniOffline() {
        return "youni_offline".equals(messageType);
    }

    public void setYouniOffline(boolean isYouniOffline) {
        // Passing false sets messageType to null, clearing whatever type it held and not only the
        // offline marker. Example: with messageType "x", setYouniOffline(false) leaves it null.
        messageType = isYouniOffline ? "youni_offline"
                : null;
    }

    /**
     * Looks in memory first for an extension of the given type, then loads one from the database
     * when the subject marks that type as present; returns null when neither gives one.
     */
    public MessageExtension getOrLoadMessageExtension(final int type) {
        // in memory
        if (messageExtensions != null) {
            for (final MessageExtension me : messageExtensions) {
                // With several extensions of one type in the list, the first one added wins.
                if (me.type == type) {
                    return me;
                }
            }
        }
        // from db
        if (MessageExtension.containsRecipient(subject, type)) {
            // When the subject marks the type but the database has no row, nothing is cached, so
            // each call queries again.
            final MessageExtension me = MessageExtension
                    .findByMidAndType(
                            com.quararex.youni.AppContext.getInstance(), messageId,
                            type);
            if (me != null) {
                if (messageExtensions == null) {
                    messageExtensions = new ArrayList<MessageExtension>();
                }
                // The loaded extension is kept, so later calls find it in memory.
                messageExtensions.add(me);
                return me;
            }
        }
        return null;
    }

    /**
     * No check for an existing extension of the same type; getOrLoadMessageExtension then returns
     * the earliest one.
     */
    public void addMessageExtension(final MessageExtension me) {
        if (messageExtensions == null) {
            messageExtensions = new ArrayList<MessageExtension>();
        }
        messageExtensions.add(me);
    }

    public void markSubject(final int extensionOption) {
        subject = MessageExtension.addRecipient(subject, 4);
    }

    /**
     * Example: messageId 5 and threadId -199 pass the id checks, while threadId -200 alone makes
     * the result true.
     */
    public boolean isExcluded() {
        // True when this app is not the default SMS app, or the message is a group or room
        // message, or its id or thread id is in the ranges checked here: a negative message id, or
        // a thread id of -200 or less.
        return !SmsHelper.isDefaultSmsApp()
                || groupFlag
                || MucHelper.hasMucDomain(roomJid)
                || (address != null && (address.contains("root") || address
                        .contains(MucHelper.mucDomain))) || messageId < 0
                || threadId <= -200L;
    }

    public boolean isExtraFlag() {
        return extraFlag == 1;
    }

    public void setExtraFlag(boolean extraFlag) {
        this.extraFlag = extraFlag ? 1 : 0;
    }

    /**
     * Shared by setAddress and setFullNumber: whichever of them first passes a non-null number
     * sets both fields, and later calls leave them alone. Example: setAddress("A") then
     * setFullNumber("B") keeps the numbers derived from A.
     */
    private void resolveNumbers(final String unknownNumber) {
        // A null number changes nothing.
        if (unknownNumber == null) {
            return;
        }
        // The lookup runs even when both numbers are already set.
        final ContactFinder.ContactInfo2 info = ContactFinder.findContact(unknownNumber);
        if (youniNumber == null) {
            // An id of 0 counts as no match, as in setGroupAddresses.
            if (info != null && info.id != 0) {
                if (!TextUtils.isEmpty(info.sdid)) {
                    youniNumber = NumberFormatUtils.toYouniNumber(
                            info.sdid);
                } else {
                    // The own number is read on every call, while setGroupAddresses reads it once
                    // for all members.
                    youniNumber = PhoneNumberNormalizer.normalize(
                            unknownNumber, AccountUtils.getSelfPhoneNumber());
                }
            } else {
                youniNumber = PhoneNumberNormalizer.normalize(unknownNumber,
                        AccountUtils.getSelfPhoneNumber());
            }
        }
        if (localNumber == null) {
            if (info != null && info.id != 0) {
                localNumber = info.phoneNumber;
            } else {
                // Without a match, the number is stored as given and unnormalized, while
                // youniNumber holds the normalized form.
                localNumber = unknownNumber;
            }
        }
    }

    /** Set when the attachment record was reloaded after an upload (ChatHelper.deleteMessage). */
    private boolean attachmentRefreshed;

    /**
     * The flag is neither copied by copy() nor written to JSON.
     */
    public void setAttachmentRefreshed(boolean attachmentRefreshed) {
        this.attachmentRefreshed = attachmentRefreshed;
    }
}
