/*
 * Holds one conversation's list data in a Serializable object. resolveDisplayName looks up the
 * address through ContactFinder and sets displayName, signature, contactId, hasContact and
 * isRobot. It then rewrites the name for conversations with several people. It reads isMulti,
 * memberNames, recipients and isGroup, so these must be set before it is called.
 */
package com.quararex.youni.modules.contact2;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.NumberFormatUtils;

import java.io.Serializable;

/**
 * 会话信息
 */
public final class ConversationInfo implements Serializable {

	/**
	 * An explicit serialVersionUID stops class changes from altering the serialization id on their
	 * own.
	 */
	private static final long serialVersionUID = 8370129772120691736L;
	
	public String phoneNumber;
    /** 
     * 当前会话对象，可能是一个“手机号码”，也可能已联系人“ID”的形式表现
     */
	public String address;
    /** 当前会话对象联系人名称 */
	public String displayName;
    /** 当前会话对象“签名” */
	public String signature; 
    /** 当前会话联系人,“ID”形式表现 */
	public long contactId;
	public int threadId; 
	public String subject; 
	public String status; 
	public String lastMessage; 
	public String lastTime; 
	public boolean isMulti;
    /** 当前对话是否为群聊 */
	public boolean isGroup;
	public String[] recipients;
	public String memberNames;
	public String groupName;
	public String groupId;

	public String avatarUrl;
	public String extra;
	public int recipientCount;
	/** 是否存在通讯录 */
	public boolean hasContact;

	public boolean isRobot; //is youni robot contact

	public boolean unread;
	public boolean archived;
	public boolean draft;
	public boolean selected;
	public boolean pinned;
	public boolean muted;
	public boolean blocked;
	public boolean locked;
    public String remark;
    public String alias;
    public boolean starred;

	@Override
	public final String toString() {
		return displayName + "  " +
               address + "  " +
               subject + "  " +
               status + "  " +
               phoneNumber + "  " +
               avatarUrl + "  " +
               signature + "  " +
               lastMessage + "  " +
               hasContact + "  " +
               "muc" + isGroup + " cid:" + contactId;
	}

	/**
	 * @param address	手机号码
	 */
	public final void resolveDisplayName(Context context, String address) {
		// The raw address is stored, while the lookup uses its normalized form.
		this.address = address;
        ContactFinder.ContactInfo2 ct = ContactFinder.findContact(NumberFormatUtils.normalize(address));
        // The prefix check runs on the raw address, so every "krobot" address gets the robot name
        // from resources, whatever the lookup returned.
        if (address!= null && address.startsWith("krobot")) {
            hasContact = true;
            isRobot = true;
            displayName = context.getString(R.string.youni_robot);
            if (ct != null) {
            	signature = ct.signature;
            	contactId = ct.id;
            }
        }else if (ct != null) {
            contactId = ct.id;
            signature = ct.signature;
            if (ct.displayName == null || ct.displayName.isEmpty()){
            	if (ct.nickName != null && !ct.nickName.isEmpty())
            		displayName =  ct.nickName;
            	else 
            		displayName = address;
            }else{
            	displayName =  ct.displayName;
            }
            // A contact id of 0 counts as no contact. The negative robot ids from ContactFinder
            // still count as contacts.
            hasContact = !(contactId == 0);
            isRobot = ct.isRobot;
        } else {
        	displayName = address;
        	String preference = AppContext.getPreference("contacts_synced", "false");
        	// When no match is found, hasContact is the inverse of the "contacts_synced"
        	// preference, so it is true while contacts are not synced.
        	hasContact = !Boolean.parseBoolean(preference);
        	isRobot = false;
        }

        if (isMulti && memberNames != null) {
            // The count is the number of space-separated tokens, so memberNames "a b c" gives 3.
            displayName = context.getString(R.string.inbox_multi_name, displayName, memberNames.split(" ").length);
        }
        if (recipients != null) {
            int recLen = recipients.length;
            // With exactly two recipients, the name of the one that isn't the address is appended
            // as "name,other". If both differ from the address, the later one wins.
            if (recLen == 2){
            	String recn = "";
            	for (int j =0; j<recipients.length; j++){
            		if (recipients[j]!= null && !recipients[j].equals(address)){
            			recn = recipients[j];
            		}
            	}
            	// When no other recipient is found, recn stays "", and findContact returns null
            	// for an empty number, so recn stays "".
            	ContactFinder.ContactInfo2 info = ContactFinder.findContact(recn);
            	if (null != info){
            		if (null != info.displayName && !info.displayName.isEmpty()){
            			// In a group, a display name ending in this suffix is dropped, which sends
            			// the code to the multi-name format with a count of 2.
            			if (!isGroup || !info.displayName.endsWith("@groupchatmim"+"snda")){
            				recn = info.displayName;
            			}else{
            				recn = "";
            			}
            		}
            		else if (null != info.nickName && !info.nickName.isEmpty()){
            			recn = info.nickName;
            		}
            		
            	}else{
            		recn = "";
            	}
            	
            	// This step runs after the isMulti rewrite, so a name already built from
            	// memberNames can be extended or wrapped a second time.
            	if (!TextUtils.isEmpty(recn)){
            		this.displayName = this.displayName +","+ recn; 
            	}
            	else
            		this.displayName = context.getString(R.string.inbox_multi_name, this.displayName, recLen);
            }
            else
            	this.displayName = context.getString(R.string.inbox_multi_name, this.displayName, recLen);
        }
	}
}
