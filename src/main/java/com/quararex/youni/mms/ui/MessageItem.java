/*
 * Turns one stored SMS, MMS or app message into the display state a chat list reads: address,
 * formatted time and divider date, body text, delivery and read-report status, SIM slot, protocol,
 * attachment, and money or reward data. The cursor constructor branches on the type string. For
 * SMS it reads the columns directly; for MMS it loads the PDU through PduPersister. The
 * MessageObject constructor copies its fields from that object. Both SMS paths call
 * parseSubjectInfo and then resolveContent, which needs boxId, address, serviceCenter, subject and
 * date already set because it rewrites body, subject and protocol from them. After construction
 * the UI reads getters and changes only the playback, transfer, cached-text, display-body and
 * download state.
 */
package com.quararex.youni.mms.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.sd.android.mms.model.MmsSession;
import com.sd.android.mms.model.MmsSlide;
import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.qp.modules.sendmoney.MoneyMsgRecord;
import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.qp.modules.reward.RewardMessage;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentInfo;
import com.quararex.youni.attachment.AttachmentThumbnailLoader;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.data.GroupRecipients;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.data.MessageSender;
import com.quararex.youni.sms.util.SmsHelper;
import com.quararex.youni.modules.chat.ChatListCallback;
import com.quararex.youni.modules.chat.RainbowHelper;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.TimeFormatter;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public final class MessageItem {
	final Context context;
    final long msgId;
    final String type;	// mms, sms
    String status;
    boolean readReport;
	/**
	 * Chosen per path: from the SMS status column, from the MMS delivery report, NONE for MMS
	 * notifications, and RECEIVED for items built from a MessageObject.
	 */
	DeliveryStatus deliveryStatus;
	boolean hasLocation = false;
	String locationAddress;
	String dividerDate;
	String timestamp;
    public String address;
    String contact;
    String body;
    /**
     * Body after the NUL-delimited segment is removed but before the recipient split, location cut
     * and attachment or money parsing. It therefore keeps text those later steps strip.
     */
    String originalBody;
    public String protocol;
    public String serviceCenter;
    long date;
    public boolean isGroup;
    String[] groupAddresses;
    public int groupMsgStatus; // group message status
    boolean isMediaPlaying = false;
    /**
     * -1 means no transfer progress has been reported; only setTransferPercentage changes it.
     */
    int transferPercentage = -1;
    
    // dual sim slot
    int simId = -1;

    boolean isArchived = false;
    
    /**
     * Never computed here; callers store formatted text through the setter, and skipBodyCache
     * tells them when not to.
     */
    CharSequence cachedFormattedMessage;
    private boolean isLargeText;
    private String displayBody;

    public boolean isComputedMoneyRelated = false;
    public MoneyMsgRecord moneyMsgRecord;
    public RewardMessage rewardMsgData;
    
    /**
     * Set only on the MMS slideshow path; getAttachmentType falls back to it when no
     * attachmentInfo was parsed.
     */
    private int mmsAttachmentType = -1;
    
    /**
     * Builds the sentinel returned by createEmpty: no context or type, ids of -1 and isEmpty set
     * to true.
     */
    private MessageItem() {
        context = null;
        type = null;
        msgId = -1;
        boxId = -1;
        isEmpty = true;
    }

    /**
     * Builds an SMS-typed item from an already loaded MessageObject. The archived argument is
     * stored and decides whether a parsed attachment is marked with abnormal status 16.
     */
    public MessageItem(Context context, MessageObject message, boolean archived) {
        isArchived = archived;
        this.context = context;
        msgId = message.getMessageId();
        type = "sms";
        status = message.getStatus();
        readReport = false;
        deliveryStatus = DeliveryStatus.RECEIVED;
        // Box 4 is the fallback when the type string is missing or does not parse as an integer.
        // Parse errors are swallowed, so a bad value still yields an item.
        int box = 4;
        try {
            String boxType = message.getType();
            if (boxType != null && "null" != boxType) {
                box = Integer.parseInt(boxType);
            }
        } catch (Exception e) {
        }
        // boxId must be set before resolveContent, which splits recipients out of the body only
        // for box 1.
        boxId = box;
        simId = message.getSimId();
        date = message.getDate();
        timestamp = formatTime(date);
        dividerDate = TimeFormatter.formatDividerDate(date, context);
        address = message.getAddress();
        // Runs before resolveContent so the extension types and the stripped subject are in place
        // when the attachment info copies subject.
        parseSubjectInfo(message.getSubject());
        body = message.getBody();
        originalBody = message.getBody();
        timestamp = formatTime(message.getDate().longValue());
        protocol = message.getMessageType();
        resolveContent();
        // attachmentInfo stays null unless resolveContent parsed a tag whose type is not -1.
        if (!archived && attachmentInfo != null) {
            attachmentInfo.abnormalStatus = 16;
        }
    }

    public static MessageItem createEmpty() {
        return new MessageItem();
    }
    
    /**
     * Reads one list-cursor row through the adapter's column indices. Type must be "sms" or "mms";
     * any other value throws MmsException. For MMS it also loads the PDU, so each such row does
     * storage work.
     */
    public MessageItem(Context context, String type, Cursor cursor, MessageListAdapter.ColumnIndices columnsIndex) 
    throws com.google.android.mms.MmsException {
    	simId = -1;
    	final String SUB_CID_IS_TEXT = "utf-8";
        // Read the cursor columns according to the type of the message.
        this.context = context;
        
        
        msgId = cursor.getLong(columnsIndex.idIndex);
        status = cursor.getString(columnsIndex.statusIndex);
        
        if ("sms".equals(type)) {
        	readReport = false;
        	// The status column is read again as a number and bucketed: -1 gives NONE, 128 and
        	// above FAILED, 64 to 127 PENDING, and anything else RECEIVED. For example, 32 gives
        	// RECEIVED and 64 gives PENDING.
        	long msgStatus = cursor.getLong(columnsIndex.statusIndex);
        	if (msgStatus == -1) {
        		deliveryStatus = DeliveryStatus.NONE;
        	} else if (msgStatus >= 128) {
                deliveryStatus = DeliveryStatus.FAILED;
            } else if (msgStatus >= 64) {
                deliveryStatus = DeliveryStatus.PENDING;
            } else {
                deliveryStatus = DeliveryStatus.RECEIVED;
            }
        	
        	// The URI is built from msgId alone, so later updates such as startDownload target
        	// this SMS provider row.
        	messageUri = SmsHelper.getSmsUri(msgId);
        	boxId = cursor.getInt(columnsIndex.typeIndex);
        	address = cursor.getString(columnsIndex.addressIndex);
        	// Addresses with the "@youni" suffix are converted by MucHelper before parsing
        	// continues, so isGroupChat and the protocol lookup see the converted form.
        	if (address != null && address.endsWith("@youni")) {
        		address = MucHelper.fromMucJid(address);
        	}
        	
        	parseSubjectInfo(cursor.getString(columnsIndex.subjectIndex));
        	
        	body = cursor.getString(columnsIndex.bodyIndex);
        	serviceCenter = cursor.getString(columnsIndex.serviceCenterIndex);
            date = cursor.getLong(columnsIndex.dateIndex);
            timestamp = formatTime(date);
            dividerDate = TimeFormatter.formatDividerDate(date, context);
            
            
            // A protocol column is read only for negative ids; for other rows protocol stays null
            // and resolveContent derives it.
            if (msgId < 0) {
            	protocol = cursor.getString(columnsIndex.protocolIndex);
            }
            
            resolveContent();

            // A negative index means the cursor has no such column. A failing read or slot lookup
            // leaves simId at -1 instead of aborting the row.
            if(columnsIndex.primaryKeyIndex >= 0){
            	try{
            		final int system_simId = cursor.getInt(columnsIndex.primaryKeyIndex);
            		// map the system sim id to a slot index
                	simId = DualSimManager.getInstance(AppContext.getInstance()).getSlotIndexOf(system_simId);
            	}catch(Exception e){
            		simId = -1;
            	}
            }
            
            // On devices that need a separate query, this overrides the cursor value with the SIM
            // id of the message reloaded by id, or -1 if none is found.
            if (DualSimManager.getInstance(context).needsSeparateSimIdQuery()){
            	MessageObject message = com.quararex.youni.data.MessageSender.getInstance().loadCleanMessage(Long.toString(msgId));
            	if(message != null){
            		simId = message.getSimId();
            	}else{
            		simId = -1;
            	}
            }
            // getColumnIndex returns -1 for absent columns, so the group fields below are filled
            // only for cursors that carry these aggregated columns.
            int msg_ids_column = cursor.getColumnIndex("msg_ids");
            int msg_types_column = cursor.getColumnIndex("msg_types");
    		int msg_counts_column = cursor.getColumnIndex("msg_counts");
    		
    		if (msg_counts_column != -1) {
    			msgCounts = cursor.getInt(msg_counts_column);
    		}
    		
    		if (msg_ids_column != -1 && msg_types_column != -1) {
    			msgIds = cursor.getString(msg_ids_column);
    			msgTypes = cursor.getString(msg_types_column);
    			// Each comma-separated entry is compared against 2 and 5. An empty string splits
    			// into one empty entry, which counts as neither.
    			String[] mtArray = msgTypes.split(",");
    			int mtSize = mtArray.length;
    			
    			int success = 0;
    			int fail = 0;
    			for (String s : mtArray) {
    				if (s.equalsIgnoreCase(String.valueOf(2))) {
    					success++;
    				} else if (s.equalsIgnoreCase(String.valueOf(5))) {
    					fail++;
    				}
    			}
    			
    			// All entries 2 gives 2, all entries 2 or 5 gives 5, and anything else gives 4.
    			// For example, "2,2,5" has 2 successes and 1 failure out of 3, so the result is 5,
    			// while "2,4" gives 4.
    			if (success == mtSize) {
    				groupMsgStatus = 2;
    			} else if (success + fail == mtSize) {
    				groupMsgStatus = 5;
    			} else {
    				groupMsgStatus = 4;
    			}
    		}
        } else if ("mms".equals(type)) {
        	// MMS rows take box, PDU message type and subject from their own columns. Protocol is
        	// fixed to "mms", and resolveContent is never called on this path.
        	messageUri = ContentUris.withAppendedId(android.provider.Telephony.Mms.CONTENT_URI, msgId);
        	boxId = cursor.getInt(columnsIndex.msgBoxIndex);
			messageType = cursor.getInt(columnsIndex.mmsTypeIndex);
        	protocol = "mms";
        	
        	subject = cursor.getString(columnsIndex.subIndex);
        	if (!TextUtils.isEmpty(subject)) {
				byte[] sub = null;
        		// PduPersister.getBytes supplies the raw bytes. On the single device matched
        		// below, they are replaced by the UTF-8 encoding of the stored string.
        		sub = PduPersister.getBytes(subject);
        		
        		// this device stores the subject as utf-8
        		if(Build.BRAND.equalsIgnoreCase("samsung") && 
        				Build.MODEL.equalsIgnoreCase("GT-I9300") && 
        				Build.PRODUCT.equalsIgnoreCase("m0zs"))
        		{
        			try {
						sub = subject.getBytes(SUB_CID_IS_TEXT);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
        		}

				// The charset column tells EncodedStringValue how to decode those bytes back into
				// text.
				int sub_cs = cursor.getInt(columnsIndex.subCsIndex);
				subject = new EncodedStringValue(sub_cs, sub).getString();
        	}
        	
        	// Only a null subject gets the default; an empty subject skips decoding and stays
        	// empty.
        	if (null == subject) {
        		subject = context.getString(R.string.mms_subject_default);
        	}
        	
        	// For MMS, status holds the box column as text, replacing the value read at the top.
        	status = cursor.getString(columnsIndex.msgBoxIndex);
                        
            // Same slot mapping as the SMS path, using the MMS SIM column.
            if(columnsIndex.secondaryKeyIndex >= 0){
            	try{
            		int system_simId = cursor.getInt(columnsIndex.secondaryKeyIndex);
            		// map the system sim id to a slot index
                	simId = DualSimManager.getInstance(AppContext.getInstance()).getSlotIndexOf(system_simId);
            	}catch(Exception e){
            		simId = -1;
            	}
            }
        	
            PduPersister persister = PduPersister.getPduPersister(context);
            
            
            
            // The PDU is loaded here for the notification case and loaded again below for every
            // other message type.
            GenericPdu pdu = persister.load(messageUri);
            
            // Type 130 is decoded from the NotificationInd PDU: sender, body, size and date. The
            // PDU date is in seconds, so it is multiplied by 1000 to get milliseconds.
            if (130 == messageType) {
            	deliveryStatus = DeliveryStatus.NONE;
            	NotificationInd nInd = (NotificationInd) pdu;
            	
            	resolveRecipient(nInd.getFrom());
            	
            	// For a notification, the body is the content location from the PDU, and
            	// messageSize is the size that PDU announces.
            	body = new String(nInd.getContentLocation());
            	messageSize = (int)nInd.getMessageSize();
            	date = nInd.getExpiry() * 1000L;
            	timestamp = formatTime(date);
            	dividerDate = TimeFormatter.formatDividerDate(date, context);
            } else {
	        	// The object is cast to RetrieveConf for type 132 and to SendReq for every other
	        	// non-notification type. A PDU of another class throws ClassCastException.
	        	MultimediaMessagePdu retrieveConf = (MultimediaMessagePdu) persister.load(messageUri);
                slideshow = MmsSession.createFromBody(context, retrieveConf.getBody());
                // The attachment type is derived from the whole slideshow before the body is taken
                // from its first slide.
                mmsAttachmentType = MmsUtils.getSlideshowType(slideshow);
            	
            	if (132 == messageType) {
            		RetrieveConf retrieveConf2 = (RetrieveConf) retrieveConf;
                	resolveRecipient(retrieveConf2.getFrom());
                	// PDU dates are in seconds; 1,700,000,000 becomes 1,700,000,000,000 ms.
                	date = retrieveConf2.getDate() * 1000L;
            	} else {
            		SendReq sendReq = (SendReq) retrieveConf;
            		// Outgoing MMS get the localized "self" string as both address and contact.
            		// The report checks below compare against that same string to detect outgoing
            		// messages.
            		address = context.getString(R.string.messagelist_sender_self);
            		contact = address;
            		date = sendReq.getDate() * 1000L;
            	}
            
            	// A delivery report value of 128 triggers an MmsReportStatus query by id, and a
            	// result of 129 or 134 gives RECEIVED. Any other value, a non-numeric column or an
            	// incoming message gives NONE.
            	String dr = cursor.getString(columnsIndex.deliveryReportIndex);
            	if (dr != null && address.equals(context.getString(R.string.messagelist_sender_self))) {
            		try {
	            		int drValue = Integer.parseInt(dr);
	            		if (drValue == 128) {
	            			int status = MmsReportStatus.query(msgId);
	            			if (status == 129 
	            					|| status == 134) {
	            				deliveryStatus = DeliveryStatus.RECEIVED;
	            			} else {
	            				deliveryStatus = DeliveryStatus.NONE;
	            			}
	            		} else {
	            			deliveryStatus = DeliveryStatus.NONE;
	            		}
            		} catch (NumberFormatException e) {
            			deliveryStatus = DeliveryStatus.NONE;
            		}
            	} else {
            		deliveryStatus = DeliveryStatus.NONE;
            	}

            	// readReport is true only for an outgoing message whose read-report column parses
            	// as 128; null or non-numeric values give false.
            	String rr = cursor.getString(columnsIndex.readReportIndex);
            	if (rr != null && address.equals(context.getString(R.string.messagelist_sender_self))) {
            		try {
	            		int rrValue = Integer.parseInt(rr);
	            		readReport = (rrValue == 128);
            		} catch (NumberFormatException e) {
            			readReport = false;
            		}
            	} else {
            		readReport = false;
            	}

            	// Only slide 0's text becomes the body, and DRM-protected text is replaced by a
            	// localized placeholder. Without text on that slide the body stays null, and
            	// getBody returns "".
            	MmsSlide part = slideshow.getSlide(0);
            	if (part != null && part.hasText()) {
            		if (part.getText().isDrmProtected()) {
            			body = context.getString(R.string.drm_protected_text);
            		} else {
            			body = part.getText().getText();
            		}
            	}
            	messageSize = slideshow.getTotalMessageSize();
            }
            
            // Recomputed here because date is set only inside the branches above; for
            // notifications this repeats the same values.
            timestamp = formatTime(date);
            dividerDate = TimeFormatter.formatDividerDate(date, context);
        
        } else {
        	// Throwing here means no item is returned for an unrecognized type.
        	throw new com.google.android.mms.MmsException("Unknown type of the message: " + type);
        }

        // type is final and assigned last, after the chosen branch has set its fields.
        this.type = type;
        
        
        
    }
    
    /**
     * Normalizes the body and derives flags in a fixed order: NUL segment removal, recipient
     * split, trailing line cleanup, location cut, card flag, attachment tag, protocol lookup,
     * money and reward parsing, and finally the large-text check. Steps that empty the body make
     * the large-text test false.
     */
    private void resolveContent() {
    	if (!TextUtils.isEmpty(body)) {
    		// drop the part between the first two NUL characters
    		String newBody = body;
    		// Removes everything from the first NUL through the second. For example, "ab\0xy\0cd"
    		// becomes "abcd"; a body with only one NUL is left unchanged.
    		int firstIndex = newBody.indexOf(0);
    		if (firstIndex >= 0) {
    			int secendIndex = newBody.indexOf(0, firstIndex+1);
    			if (secendIndex >= 0) {
    				newBody = newBody.substring(0, firstIndex) + newBody.substring(secendIndex + 1);
    			}
    		}
    		
    		originalBody = newBody;
    		
    		// When the split returns exactly two parts, the first stays as text and the second is
    		// kept as recipientsShortUrl.
    		if (boxId == 1) { // received message
				String[] params = GroupRecipients.splitRecipientsFromBody(newBody);
				if (params != null && params.length == 2) {
					newBody = params[0];
					recipientsShortUrl = params[1];
				}
    		}

    		// strip the trailing line break of krobot_001 messages
    		if (null != address && address.equals("krobot_001")) {
    			if (newBody.endsWith("\n")) {
    				newBody = newBody.substring(0, newBody.length() - 1);
    			}
    		}
    		
    		// location message:
    		// default emotion text + [map url]
    		String defaultPulse = EmotionManager.getDefaultEmotionText();
    		// The cut needs three markers: the default emotion text, a bracketed maps link, and a
    		// closing bracket.
    		if (newBody.indexOf(defaultPulse) != -1
    				&& newBody.contains("[http://maps.google.com/maps")
    				&& newBody.contains("]")) {
    			int startIndex = newBody.indexOf("[http://maps.google.com/maps") + 1;
    			int endIndex = newBody.substring(startIndex).indexOf("]") + startIndex;
    			if (endIndex > startIndex) {
    				// cut out the [map url] part
    				String title = newBody.substring(startIndex, endIndex);
    				// The pre-decrement steps back onto "[" so the brackets are removed together
    				// with the link.
    				newBody = newBody.substring(0, --startIndex) + newBody.substring(endIndex + 1);
    				hasLocation = true;
    				locationAddress = title;
    			}
    		}
    		
    		//搞定名片消息
    		if(!TextUtils.isEmpty(newBody)){
    			// Only isCard is set here; cardName, cardPhone and cardCompany are not filled
    			// anywhere in this class.
    			if(newBody.startsWith("youni名片")){
    				isCard = true;
    			}
    		}
    		
    		body = newBody;
    	}
  
    	// A body without an attachment tag still gets an empty AttachmentInfo, and its type then
    	// decides below whether it is kept.
    	AttachmentInfo info = AttachmentHelper.parseAttachmentTag(body);
    	if (info == null) info = new AttachmentInfo();
    	info.messageId = msgId;
    	info.boxType = boxId;
    	info.subject = subject;

    	info.refreshStatus(context);

    	// When a type is set, the tag's text and subject replace body and subject, and the info is
    	// kept for the attachment getters.
    	if (info.type != -1 && info != null) {
    		body = info.text;
    		subject = info.subject;
        	attachmentInfo = info;
        	// The service-center values "+666666" and "+7777777" set the uploading (1) or
        	// upload-failed (2) status and the "youni" protocol. Neither applies if refreshStatus
        	// left abnormal status 7, which is kept.
        	if (serviceCenter != null) {
        		if (serviceCenter.equals("+666666")) {
        			if (info.abnormalStatus != 7) {
		        		info.status = context.getString(R.string.attachment_status_uploading);
		        		info.abnormalStatus = 1;
		        		protocol = "youni";
        			}
        		} else if (serviceCenter.equals("+7777777")) {
        			if (info.abnormalStatus != 7) {
		        		info.status = context.getString(R.string.attachment_status_upload_failed);
		        		info.abnormalStatus = 2;
		        		protocol = "youni";
        			}
        		}
        	}
    	}
    	// Lookup order when no protocol was read: service center "youni_center", then the two
    	// upload values, then the app SMS API keyed by date, then the context as ChatListCallback
    	// or a reload by id, and finally "sms".
    	if (TextUtils.isEmpty(protocol)) {
    		if (serviceCenter != null && "youni_center".equals(serviceCenter)) {
    			protocol = "youni_center";
    		} else if (serviceCenter != null 
    				&& ("+666666".equals(serviceCenter) || "+7777777".equals(serviceCenter))) {
    			protocol = "youni";
    		} else {
    			// The application context is cast to AppContext, so the item can only be built
    			// inside this application.
    			protocol = ((AppContext) context.getApplicationContext()).getSmsApi().getMessage(date);
    			if (protocol == null) {
    				// The callback is checked on the context passed in. If it does not implement
    				// ChatListCallback, the message is reloaded through MessageSender instead.
    				if (context instanceof ChatListCallback) {
    					protocol = ((ChatListCallback) context).getMessageProtocol(msgId);
    				} else {
    					MessageObject message = MessageSender.getInstance().
		        		loadCleanMessage(Long.toString(msgId));
    					protocol = (message != null) ? message.getMessageType() : null;
    				}
				}
    			
    			if (protocol == null) protocol = "sms";
    		}
    	}
    	
    	if (!TextUtils.isEmpty(body)) {
    		// A body recognized as a money message is emptied, and the record keeps a back
    		// reference to this item.
    		MoneyMsgRecord moneyMsg = MoneyMsgStore.parseMoneyMessage(context, body, msgId);
    		if (moneyMsg != null) {
    			body = "";
    			moneyMsg.message = this;
    			moneyMsgRecord = moneyMsg;
    		}
    	}
    	
    	
    	//解析reward
    	if(this.hasExtension4(4)){
    		// Extension 4 in the subject prefix empties the body and attaches a new RewardMessage,
    		// none of whose fields are filled here.
    		body = "";
			RewardMessage rewardMessage = new RewardMessage();
    		rewardMsgData = rewardMessage;
    	}
    	
    	// Bodies over 140 characters are flagged only when isArchived() is false, the protocol is
    	// not one of the listed five, and the address is not a group chat. A 141-character body
    	// qualifies; one of 140 does not.
    	int MAX_LENGTH = 140;
		if (body != null && body.length() > MAX_LENGTH 
				&& (! isArchived())
				&& (! "youni_center".equals(protocol))
				&& (! "find_friend".equals(protocol))
				&& (! "youni_feed".equals(protocol))
				&& (! "youni_comment".equals(protocol))
				&& (! "card_exchange".equals(protocol))
				&& (! isGroupChat())
				) {
			// displayBody starts as the full body; setDisplayBody can replace it later.
			isLargeText = true;
			displayBody = body;
		}
    }
    
    public final String getAddress() {
        return address;
    }

    private static String X = "JB-YouNi-MessageItem";
    
    public final int getBoxId() {
        return boxId;
    }
    /**
     * Final and assigned once on each constructor path. resolveContent, canResend, isSentBySelf
     * and isArchived all branch on it.
     */
    public final int boxId;
	
    public final String getLocationAddress() {
    	return locationAddress;
    }
    
    /**
     * Never returns null, so MMS without text and bodies cleared by money or reward parsing read
     * as "".
     */
    public final String getBody() {
        return body == null ? "" : body;
    }
    
    public final String getOriginalBody() {
    	return originalBody;
    }
    
    public final void setOriginalBody (String newBody) {
    	originalBody = newBody;
    }
    
    public final long getMsgId() {
    	return msgId;
    }

    public final int getMessageType() {
        return messageType;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String value) {
        subject = value;
    }

    /**
     * Formats hours and minutes in the default time zone, and stores the new formatter in
     * dateFormat, replacing the field's initial pattern.
     */
    private String formatTime(long longtime) {
    	dateFormat = new SimpleDateFormat("HH:mm");
		Date d=new Date(longtime);
		return dateFormat.format(d);
    }
    
    /**
     * A null sender yields the localized anonymous string in both address and contact; otherwise
     * the contact name is looked up from the decoded address.
     */
    private void resolveRecipient(EncodedStringValue recipient) {
    	if (recipient != null) {
    		address = recipient.getString();
		contact = ContactNameResolver.getInstance().getDisplayName(context, address);
    	} else {
    		address = context.getString(R.string.anonymous_recipient);
    		contact = address;
    	}
    }
    
    /**
     * MMS qualifies when errorType is 10 or more, and SMS when it sits in box 5. No constructor
     * here sets errorType, so it starts at 0.
     */
    public final boolean canResend() {
        final boolean is_mms_send_failed = isMms() && errorType >= 10,
                      is_sms_send_failed = isSms() && boxId == 5;
        return is_mms_send_failed || is_sms_send_failed;
    }

    public final void setCachedFormattedMessage(CharSequence value) {
        cachedFormattedMessage = value;
    }

    public final CharSequence getCachedFormattedMessage() {
        return cachedFormattedMessage;
    }
    
    int messageType;
    String subject;
    MmsSession slideshow;
    int messageSize;
    int errorType;
    int threadType;

    Uri messageUri;

    /**
     * This class assigns NONE, FAILED, PENDING and RECEIVED; INFO is never assigned here.
     */
    public static enum DeliveryStatus {
        NONE,
        INFO,
        FAILED,
        PENDING,
        RECEIVED
    }

    
    /**
     * Raw comma-separated lists from the aggregated group columns; msgTypes decides
     * groupMsgStatus.
     */
    public String msgIds;
    public String msgTypes;
    int msgCounts;
    
    public final boolean isYouniFeed() {
        return (!TextUtils.isEmpty(protocol) && "youni_feed".equals(protocol));
    }
    
    public final boolean isYouniComment() {
        return (!TextUtils.isEmpty(protocol) && "youni_comment".equals(protocol));
    }
    
    public final boolean isMms() {
        return "mms".equals(type);
    }
    
    public final boolean isSms() {
        return "sms".equals(type);
    }
    
    // sent through the app (any protocol other than sms and mms)
    public final boolean isYouniMessage() {
        return !TextUtils.isEmpty(protocol) && !"sms".equals(protocol) && !"mms".equals(protocol);
    }
    
    // every box but the inbox holds messages of this user
    public final boolean isSentBySelf() {
        return boxId != 1;
    }
    
    public final boolean hasRecipients() {
        return groupAddresses != null && groupAddresses.length > 0;
    }
    
    // a large text is shown through displayBody, which changes, so its formatted body is not cached
    public final boolean skipBodyCache() {
        return isLargeText;
    }
    
    // the unread mark has been added to the cached body
    boolean isBodyDecorated = false;
    // a youni_to_sms message that went out as SMS without the user asking
    boolean isAutoConverted = false;
    
    // group chat address
    public final boolean isGroupChat() {
    	// A null address gives false; otherwise MucHelper decides from the address, which the
    	// cursor path has already converted from the "@youni" form.
    	return address != null ? MucHelper.isMucDefault(address) : false;
    }
    
    boolean isLastSend = false;
    boolean isLastMessage = false;
    
    public final boolean isMediaPlaying() {
		return isMediaPlaying;
	}
    
    public final void startMediaPlaying() {
		isMediaPlaying = true;
	}
	
	public final void stopMediaPlaying() {
		isMediaPlaying = false;
	}
	
    public final void setTransferPercentage(int value) {
    	transferPercentage = value;
    }
    
    public final int getTransferPercentage() {
    	return transferPercentage;
    }
    
    public final long getDate() {
    	return date;
    }
    
    public final int getSimId() {
    	return simId;
    }
    
    public final boolean hasLocation() {
    	return hasLocation;
    }
    
    public boolean isCard;
    
    public String cardName;
    public String cardPhone;
    public String cardCompany;
    
	/**
	 * Replaced by an "HH:mm" formatter each time formatTime runs.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
	private Calendar yearCalendar = Calendar.getInstance();
    private Calendar todayCalendar = Calendar.getInstance();
    
	private boolean isEmpty = false;
	
	public long getMessageId() {
		return msgId;
	}

	/**
	 * Includes address, contact and body, so any log that prints it carries message content.
	 */
	@Override
	public final String toString() {
		return "MessageItem [mType=" + type + ", mMsgId=" + msgId + ", mBoxId=" + boxId + ", mDeliveryStatus=" + deliveryStatus
				+ ", mReadReport=" + readReport + ", mLocation=" + hasLocation + ", mLocationAddress=" + locationAddress
				+ ", mDividerDate=" + dividerDate + ", mTimestamp=" + timestamp	+ ", mAddress=" + address + ", mContact=" + contact
				+ ", mBody=" + body + ", mOriginalBody=" + originalBody	+ ", mProtocol=" + protocol + ", mServiceCenter=" + serviceCenter
				+ ", mStatus=" + status + ", mDate=" + date	+ ", isGroup=" + isGroup	+ ", mGroupAddresses=" + Arrays.toString(groupAddresses)
				+ ", mCachedFormattedMessage=" + cachedFormattedMessage + ", mIsLargeText=" + isLargeText
				+ ", mDisplayBody=" + displayBody + ", mMessageUri=" + messageUri	+ ", mMessageType=" + messageType + ", mSubject=" + subject
				+ ", mSlideshow=" + slideshow + ", mMessageSize=" + messageSize	+ ", mErrorType=" + errorType
				+ ", mThreadType=" + threadType + ", mIsMediaPlaying=" + isMediaPlaying	+ ", mTransferPercentage=" + transferPercentage
				+ ", mSimId=" + simId	+ ", mArchived=" + isArchived	+ ", mComputedMoneyRelated=" + isComputedMoneyRelated
				+ ", mMsgIds=" + msgIds	+ ", mMsgTypes=" + msgTypes	+ ", mMsgCounts=" + msgCounts	+ ", mGroupMsgStatus=" + groupMsgStatus
				+ ", mExtensionTypes=" + Arrays.toString(extensionTypes)	+ ", mOriginalSubject=" + originalSubject + ", mRecipientsShortUrl=" + recipientsShortUrl
				+ ", mAttachmentInfo=" + attachmentInfo	+ ", mMmsAttachmentType=" + mmsAttachmentType 
				+ ", isLastSend=" + isLastSend + ", isLastMessage=" + isLastMessage
				+ ", isCard=" + isCard + ", mCardName=" + cardName + ", mCardPhone=" + cardPhone + ", mCardCompany=" + cardCompany
				+ ", df=" + dateFormat
				+ ", toyear=" + yearCalendar
				+ ", today=" + todayCalendar
				+ ", isEmpty=" + isEmpty
				+ ", mMoneyMsgRecord=" + moneyMsgRecord
				+ ", mRewardMsgData=" + rewardMsgData
				+ "]";
	}
	
	/**
	 * Filled by parseSubjectInfo from the subject prefix. It is null when no prefix was found,
	 * which makes every hasExtension check false.
	 */
	public int[] extensionTypes;
	public String originalSubject;
	public String recipientsShortUrl;
	public AttachmentInfo attachmentInfo;
	
	/**
	 * originalSubject always keeps the raw value. subject and extensionTypes change only when
	 * splitPrefix finds a prefix, so otherwise subject keeps its previous value.
	 */
	private void parseSubjectInfo(String subject) {
		originalSubject = subject;

		String[] parts = MessageExtension.splitPrefix(originalSubject);

		if (parts != null) {
			this.subject = parts[1];

			extensionTypes = MessageExtension.parseIntList(parts[0]);
		}
	}
	
	/**
	 * Linear scan of the extension list for the value 1; hasExtension3 and hasExtension4 follow
	 * the same pattern for 3 and 4.
	 */
	public final boolean hasExtension1() {
    	if (extensionTypes == null) {
    		return false;
    	}
    	
    	for (int i : extensionTypes) {
    		if (1 == i) {
    			return true;
    		}
    	}
    	
    	return false;
    }
	
	public final boolean hasExtension3() {
    	if (extensionTypes == null) {
    		return false;
    	}
    	
    	for (int i : extensionTypes) {
    		if (3 == i) {
    			return true;
    		}
    	}
    	
    	return false;
    }
	
	private final boolean hasExtension4(int key) {
    	if (extensionTypes == null) {
    		return false;
    	}
    	
    	for (int i : extensionTypes) {
    		if (4 == i) {
    			return true;
    		}
    	}
    	
    	return false;
    }
	
	/**
	 * Needs mounted external storage; otherwise it only shows a toast. It sets the subject marker
	 * and the downloading status (3) in memory, then writes the subject to the provider.
	 */
	public final void startDownload() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			subject = "111111"; // downloading
        	
        	// Update attachment status
        	if (attachmentInfo != null) {
        		attachmentInfo.status = context.getString(R.string.attachment_status_downloading);
        		attachmentInfo.abnormalStatus = 3;
        	}
        	
        	// Update the stored subject
        	if (msgId != -1) {
        		ContentValues values = new ContentValues();
        		// Written to the SMS provider row for msgId, with the prefix from originalSubject
        		// rebuilt in front of the new subject.
        		values.put("subject", MessageExtension.prependPrefix(originalSubject, subject));
        		context.getContentResolver().update(SmsHelper.getSmsUri(msgId), values, null, null);
        	}
		} else {
			Toast.makeText(context, R.string.sdcard_not_working, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A parsed attachment tag wins; otherwise it returns the MMS slideshow type if one was
	 * computed, else -1.
	 */
	public final int getAttachmentType() {
		if (attachmentInfo == null) {
			if (mmsAttachmentType >= 0) {
				return mmsAttachmentType;
			} else {
				return -1;
			}
		} else {
			return attachmentInfo.type;
		}
	}
	
	public final int getAttachmentStatus() {
		return (attachmentInfo == null) ? -1 : attachmentInfo.abnormalStatus;
	}
	
	public final String getAttachmentLabel() {
		return (attachmentInfo == null) ? null : attachmentInfo.shortUrl;
	}
	
	public final long getAttachmentSize() {
		return (attachmentInfo == null) ? -1 : attachmentInfo.fileSize;
	}
	
	public final int getAttachmentProgress() {
		return (attachmentInfo == null) ? -1 : attachmentInfo.playDuration;
	}
	
	public final AttachmentThumbnailLoader getAttachmentData() {
		return (attachmentInfo == null) ? null : attachmentInfo.imageModel;
	}
	
	/**
	 * Only inbox messages from an address starting with "krobot" can count, and RainbowHelper
	 * decides from the subject. The archived constructor argument is not consulted.
	 */
	public final boolean isArchived() {
		if (boxId == 1
				&& address != null 
				&& address.startsWith("krobot")) {
			return RainbowHelper.isRainbowAnswer(subject);
		} else {
			return false;
		}
	}

	public final boolean isLargeText() {
		return isLargeText;
	}

	/**
	 * Falls back to getBody, so it never returns null.
	 */
	public final String getDisplayBody() {
		return displayBody != null ? displayBody : getBody();
	}
	
	public final void setDisplayBody(String value) {
		displayBody = value;
	}
}
