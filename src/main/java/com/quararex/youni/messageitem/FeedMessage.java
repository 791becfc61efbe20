/*
 * Models a profile-change feed notification (avatar, signature or nickname) shown as a chat item
 * that cannot be sent. It comes from a contact, or from a fixed robot address when built locally
 * for the user's own signature. The XMessage constructor reads the feed fields and looks up the
 * contact's display name by phone number. It marks the sender unknown when no contact matches, or
 * when a signature feed arrives while the sign_alarm preference is 1. getText builds the display
 * line from feedType, and updateContactSignature writes a new signature into the contacts table
 * and broadcasts a change. saveToThread collapses the matching feed thread rows for an address
 * into one.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedMessage implements ChatItem, ThreadSaver {
	/**
	 * All three prefixes are read through AppContext.getInstance() in the static block at the end
	 * of the class, which runs once when the class is first loaded.
	 */
	public static final String SignaturePrefix;
	public static final String SignaturePrefixEn;
	public static final String SignaturePrefixZh;
	
	static final String[] CONTACT_PROJECTION = { "contact_id", "phone_number", "display_name"};
	/**
	 * Uses the provider's PHONE_NUMBERS_EQUAL function instead of plain equality, so numbers
	 * written in different formats can still match.
	 */
	final String phoneSelection = "PHONE_NUMBERS_EQUAL(phone_number,?)";
	public String feedContent;
	public String feedId;
	public String feedNode;
	private String feedType;
	public long feedTime;
	private String content;
	private String displayName;
	private String nodeSignature;
	private String phone;
	/**
	 * toString returns the lower-case wire value; feedType is mapped back with
	 * valueOf(feedType.toUpperCase()), so any other value makes valueOf throw
	 * IllegalArgumentException and a null feedType throws NullPointerException.
	 */
	private enum FeedAction {
		AVATAR("avatar"), SIGNATURE("signature"), NICKNAME("nickname");
		
		private String value;
		
		private FeedAction(String value) {
			this.value = value;
		}
		
		@Override
		public final String toString() {
			return value;
		}			
	}
	private boolean unknownContact;
	private Context context;
	
	public FeedMessage() {
		unknownContact = false;
		isSystemSender = false;
	}
	
	/**
	 * Builds a signature feed for the user's own number; isSystemSender ends up true, so
	 * getAddress reports the robot address instead of feedNode.
	 */
	public FeedMessage(Context context, String feedId, String contentText, long timestamp){
		unknownContact = false;
		isSystemSender = false;
		this.context = context;
		this.feedId = feedId;
		this.feedContent = contentText;
		this.feedNode = AccountUtils.getSelfPhoneNumber();
		isSystemSender = true;
		this.feedTime = timestamp;
		this.feedType = FeedAction.SIGNATURE.toString();
	}
	
	public FeedMessage(Context context, XMessage xMessage) {
		unknownContact = false;
		isSystemSender = false;
		this.context = context;
		feedNode = xMessage.getValue("feedNode");
		// A feedTimestamp that is not a decimal long makes parseLong throw NumberFormatException
		// and aborts construction.
		feedTime = Long.parseLong(xMessage.getValue("feedTimestamp"));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					YouniContracts.ContactsTable.contactsUri, CONTACT_PROJECTION,
					phoneSelection, new String[] { feedNode }, null);
			if (cursor != null) {
				// Only the first matching contact's display name is used; no match or a null
				// cursor marks the sender unknown and leaves displayName null.
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					displayName = cursor.getString(cursor.getColumnIndex("display_name"));
				}else{
					this.unknownContact = true;
				}
			}else{
				this.unknownContact = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		nodeSignature = xMessage.getBody();
		content = xMessage.getValue("content");
		feedType = xMessage.getValue("feedType");
		// With sign_alarm set to 1, signature feeds are also flagged as unknown-contact; the
		// stored preference must parse as an int.
		if(FeedAction.SIGNATURE.toString().equalsIgnoreCase(feedType) && 1 == Integer.parseInt(AppContext.getPreference("sign_alarm", "0")) ){
			this.unknownContact = true;
		}
		
		feedContent = xMessage.getValue("feedContent");
		feedId = xMessage.getValue("feedId");
		String msg = "mContent = " + content + " mFeedType = " + feedType + " mFeedContent = " + feedContent + " mFeedNode = " + feedNode;
		DebugLog.log();
	}
	
	public final String getAddress() {
		// For example, an item from the local signature constructor returns the robot address,
		// while one built from an XMessage returns its feedNode.
		return this.isSystemSender ? "zrobot_100" : feedNode;
	}

	public final String getFeedId() {
		return feedId;
	}

	public final long getTime() {
		// A feed time of 0 or -1 counts as unset and is replaced by the current clock, so the
		// returned value can differ between calls.
		if (feedTime == -1 || feedTime == 0) {
			return System.currentTimeMillis();
		}
		return feedTime;
	}
	
	@Override
	public final String getText() {
		// AVATAR and NICKNAME format displayName, which is null for unknown contacts and for items
		// built by the local signature constructor.
		switch (FeedAction.valueOf(feedType.toUpperCase())) {
		case AVATAR: {
			return context.getString(R.string.feed_change_avatar, displayName);
		}
		case SIGNATURE: {
			// Uses the first non-empty value of feedContent, nodeSignature and content; for
			// example, empty feedContent with a body of "hi" yields the prefix followed by hi.
			if (!TextUtils.isEmpty(feedContent)) {
				return SignaturePrefix + feedContent;
			}
			
			if (!TextUtils.isEmpty(nodeSignature)) {
				return SignaturePrefix + nodeSignature;
			}
			return SignaturePrefix + content;				
		}
		case NICKNAME:
			return context.getString(R.string.feed_change_nickname, displayName, feedContent);
		default:
			break;
		}
		return this.content;
	}

	@Override
	public final JSONObject toJson() {		
		JSONObject object = new JSONObject();
		try {
			// The type code 4 matches the "mt":4 pattern that saveToThread searches for in thread
			// subjects.
			object.put("mt", 4);
			object.put("phone", phone);
			object.put("body", content);
			object.put("feedId", feedId);
			object.put("feedNode", feedNode);
			object.put("feedType", feedType);
			object.put("feedContent", feedContent);
			object.put("feedTime", feedTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public final boolean isSendable() {
		return false;
	}
	
	@Override
	public final View renderView(MessageListItem item, MessageItem msgItem, AvatarLoader loader) {
		View container = item.findViewById(R.id.msg_list_item_feed_yncm);

		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}

		View view = item.findViewById(R.id.feed_yncm_inflated);
		view.setVisibility(View.VISIBLE);
		view.setBackgroundResource(R.drawable.bg_tip_yncm_unabled);
		TextView titleView = (TextView) view.findViewById(R.id.message_feed_content);
		// The text comes from the stored message body, not from this item's fields, after
		// formatFeedText strips any feed or signature prefix.
		titleView.setText(formatFeedText(msgItem.getBody()));
		
		return view;
	}

	@Override
	public final void fromJson(JSONObject object) {
	}
	
	public final void updateContactSignature(){
		// Only SIGNATURE touches the contacts table; the broadcast at the end goes out for every
		// feed type, and also when no signature text was found and the update was skipped.
		FeedAction action = FeedAction.valueOf(feedType.toUpperCase());
		switch (action) {
		case SIGNATURE: {
			ContentValues values = new ContentValues();
			if (!TextUtils.isEmpty(feedContent)) {
				values.put("signature", feedContent);
			}else if (!TextUtils.isEmpty(nodeSignature)) {
				values.put("signature", nodeSignature);
			}else if (!TextUtils.isEmpty(content)) {
				values.put("signature", content);
			}
			else {
				break;
			}
			AppContext.getInstance().getContentResolver().update(
					YouniContracts.ContactsTable.contactsUri,
					values,
					phoneSelection,
					new String[] { feedNode });
			DebugLog.logDebug();
		}
			break;
		}
		AppContext.getInstance().sendBroadcast(new Intent("com.quararex.youni.action.CONTACTS_CHANGED"));
	}

	@Override
	public final void putValues(ContentValues values) {
		values.put("address", getAddress());
	}
	
	@Override
	public final long saveToThread(Context context, ContentValues values) {
		long thread_id = 0;
		String nodeNumber = getAddress();
		// An empty address skips all provider work and returns 0.
		if (!TextUtils.isEmpty(nodeNumber)) {
			Uri snTmsUri = Threads.YmsColumns.CONTENT_URI;
			Cursor l_cur = null;
			try {

				l_cur = context
						.getContentResolver()
						.query(snTmsUri,
								new String[] { "_id" },
								"protocol='youni_center' AND service_center='youni_center' AND PHONE_NUMBERS_EQUAL(address, ?) AND subject LIKE '%\"mt\":4%'",
								new String[] { nodeNumber }, null);
				// An existing feed thread for this address is reused: its row is overwritten with
				// values and every other matching row is deleted, so one row remains.
				if (l_cur != null && l_cur.moveToNext()) {
					thread_id = l_cur.getInt(0);

					// update last message
					context.getContentResolver().update(snTmsUri, values,
							"_id=" + thread_id, null);

					// delete old info
					context.getContentResolver()
							.delete(snTmsUri,
									"protocol='youni_center' AND service_center='youni_center' AND PHONE_NUMBERS_EQUAL(address, ?) AND subject LIKE '%\"mt\":4%' AND _id<>"
											+ thread_id,
									new String[] { nodeNumber });
				} else {
					// With no existing row a new one is inserted, and its id comes from the last
					// path segment of the returned Uri; a null Uri, a null segment or "-1" leaves
					// the result at 0.
					Uri uri = context.getContentResolver().insert(
							snTmsUri, values);
					if (uri != null) {
						String sStr = uri.getLastPathSegment();
						if (sStr != null) {
							if (!"-1".equals(sStr)) {
								thread_id = Long.parseLong(sStr);
							}
						}
					}
				}

			} catch (Exception e) {
				// Any provider or parse failure is printed, and the method returns whatever id was
				// reached before it, or 0 if none.
				e.printStackTrace();
			} finally {
				if (l_cur != null) {
					l_cur.close();
				}
			}
		}

		return thread_id;
	}

	/**
	 * Strips at most one leading marker, checked in the order [FEED], Chinese prefix, English
	 * prefix, then trims; for example, "[FEED] hello " becomes "hello" before emotion spans are
	 * added. A null argument throws NullPointerException.
	 */
	public static CharSequence formatFeedText(String context) {
		if (context.startsWith("[FEED]")) {
            context = context.substring("[FEED]".length());
        } else if (context.startsWith(SignaturePrefixZh)) {
            context = context.substring(SignaturePrefixZh.length());
        } else if (context.startsWith(SignaturePrefixEn)) {
            context = context.substring(SignaturePrefixEn.length());
        }

		context = context.trim();
        
		return EmotionManager.addEmotionSpansScaled(context, false, false);
	}

	/**
	 * Set by the constructors and read by getAddress to choose between the robot address and
	 * feedNode.
	 */
	boolean isSystemSender;
	
	static {
		SignaturePrefix = AppContext.getInstance().getResources().getString(
				R.string.youni_signature_prefix);
		SignaturePrefixEn = AppContext.getInstance().getResources().getString(
				R.string.youni_signature_prefix_en);
		SignaturePrefixZh = AppContext.getInstance().getResources().getString(
				R.string.youni_signature_prefix_zh);
	}
}
