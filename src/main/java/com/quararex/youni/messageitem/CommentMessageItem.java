/*
 * Builds a comment notice from an XMessage's string fields, looks up the commenter's display name
 * in the contacts table, and turns the body into text that counts the comment's position.
 * parseCommentPosition pulls two single-digit numbers out of a '[COMMENT]...(x,y)' body, and
 * getText adds one to the first or the second depending on commentType. The item is not sendable,
 * returns no view of its own, and is filed under a fixed address. toJson writes type 4 with the
 * comment and feed fields, but fromJson reads nothing back.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.AvatarLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListItem;
import com.quararex.youni.network.XMessage;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.ViewUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommentMessageItem implements ChatItem {

	/**
	 * Host context kept for the resource lookup in getText.
	 */
	private Context context;
	/**
	 * phone is not set in this class, so toJson writes whatever a caller assigned, null by
	 * default; body holds the raw content that getText parses.
	 */
	public String phone, body;
	public String commentNode;
	public String commentToNode;
	public String commentContent;
	public int commentType;
	public String feedNode;
	public long feedTimestamp;
	public long commentTimestamp;
	public String feedContent;
	public String commentId;
	public String feedId;
	public String senderName;
	/**
	 * True when the feed owner's normalized number equals this account's; the constructor always
	 * overwrites the default.
	 */
	public boolean isSelf = true;
	/**
	 * Set from the 'sign_alarm' preference, and only the value 1 turns it on.
	 */
	private boolean signAlarm = false;

	/**
	 * Matches a whole string of '[COMMENT]', word characters, then '(digit,digit)', such as
	 * '[COMMENT]abc(3,5)'; each number is one digit, so a count of 10 or more does not match.
	 */
	static Pattern COMMENT_PATTERN = Pattern.compile("^\\[COMMENT\\]\\w*\\(\\d,\\d\\)$");
	static Pattern COMMENT_PATTERN_2 = Pattern.compile("^\\[COMMENT\\]\\w*\\(\\d,\\d\\)$");
	static Pattern COMMENT_PATTERN_3 = Pattern.compile("^\\[COMMENT\\]\\w*\\(\\d,\\d\\)$");

	static final String[] CONTACT_PROJECTION = new String[] {
        "contact_id",
        "phone_number",
        "display_name"
	};

	/**
	 * Matches contact rows by phone-number equality instead of exact text, so formatting
	 * differences in the number do not prevent a match.
	 */
	final String phoneSelection = "PHONE_NUMBERS_EQUAL(phone_number,?)";

	/**
	 * feedTimestamp, commentTimestamp and commentType go through parseLong or parseInt, so a
	 * non-numeric value throws NumberFormatException out of the constructor.
	 */
	public CommentMessageItem(Context hostContext, XMessage data) {
		this.context = hostContext;
		this.commentNode = data.getValue("commentNode");
		this.commentToNode = data.getValue("commentToNode");
		this.feedNode = data.getValue("feedNode");
		this.feedContent = data.getValue("feedContent");
		this.feedTimestamp = Long.parseLong(data.getValue("feedTimestamp"));
		this.commentTimestamp = Long.parseLong(data.getValue("commentTimestamp"));
		// isSelf is decided by comparing the normalized numbers of the feed owner and this
		// account.
		if (ViewUtils.normalizeNumber(this.feedNode).equals(
				ViewUtils.normalizeNumber(AccountUtils.getSelfPhoneNumber()))) {
			this.isSelf = true;
		} else {
			this.isSelf = false;
		}
		Cursor cursor = null;
		try {
			// Looks up the commenter by number; senderName stays null when no contact row matches.
			cursor = hostContext
            .getContentResolver().query(YouniContracts.ContactsTable.contactsUri,
                    CONTACT_PROJECTION, phoneSelection,
                    new String[]{this.commentNode}, null);
            if (null != cursor && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int displayNameColumnId = cursor
                            .getColumnIndex("display_name");
                    this.senderName = cursor.getString(displayNameColumnId);
                }
            }
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		this.body = data.getValue("content");
		this.commentContent = data.getValue("commentContent");
		this.commentType = Integer.parseInt(data.getValue("commentType"));
		// parseInt throws if the stored preference is not a number.
		if (1 == Integer.parseInt(AppContext.getPreference("sign_alarm", "0"))) {
			this.signAlarm = true;
		}
		this.commentId = data.getValue("commentId");
		this.feedId = data.getValue("feedId");

		String logMessage = "mContent = " + this.body + " mCommentType = " + this.commentType + " mCommentContent = " + this.commentContent +
				" mCommentNode = " + this.commentNode + " mCommentToNode = " + this.commentToNode +
				" mCommentId = " + this.commentId + " mFeedNode = " + this.feedNode + " mFeedId = " + this.feedId;
		DebugLog.trace();
	}

	public boolean isSignAlarm() {
		return this.signAlarm;
	}

	/**
	 * Returns {0, 0} when content is empty or does not match; otherwise it returns the two numbers
	 * between the last '(' and ')', so '[COMMENT]x(2,4)' gives {2, 4}.
	 */
	public static int[] parseCommentPosition(String content) {
		int x = 0, y = 0;
		if (!TextUtils.isEmpty(content) && COMMENT_PATTERN.matcher(content).find()) {
			int start = content.lastIndexOf('(');
			int middle = content.lastIndexOf(',');
			int end = content.lastIndexOf(")");
			x = Integer.parseInt(content.substring(start + 1, middle));
			y = Integer.parseInt(content.substring(middle + 1, end));
		}
		return new int[] { x, y };
	}

	@Override
	public String getText() {
		// counts start from the ones in the body
		int[] position = parseCommentPosition(this.body);
		// Type 0 adds one to the first count and any other type adds one to the second: for body
		// '[COMMENT]x(2,4)', type 0 gives 3 and 4, and type 1 gives 2 and 5.
		int x = position[0] + (commentType == 0 ? 1 : 0);
		int y = position[1] + (commentType == 0 ? 0 : 1);
		// The '[COMMENT]' marker is put back in front of the formatted text.
		return "[COMMENT]" + context.getResources().getString(R.string.comment_body_format_text, x, y);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Type 4 marks comment items; feedContent, senderName and signAlarm are not written.
			json.put("mt", 4);
			json.put("phone", this.phone);
			json.put("body", this.body);
			json.put("commentType", this.commentType);
			json.put("commentContent", this.commentContent);
			json.put("commentNode", this.commentNode);
			json.put("commentToNode", this.commentToNode);
			json.put("commentId", this.commentId);
			json.put("feedId", this.feedId);
			json.put("feedNode", this.feedNode);
			json.put("feedTimestamp", this.feedTimestamp);
			json.put("commentTimestamp", this.commentTimestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public boolean isSendable() {
		return false;
	}

	@Override
	public void putValues(ContentValues values) {
		// Every comment item is filed under the same fixed address, whoever commented.
		values.put("address", "zrobot_100");
	}

	/**
	 * Leaves every field as it is; nothing is restored from the JSON.
	 */
	@Override
	public void fromJson(JSONObject json) {
	}

	@Override
	public View renderView(MessageListItem parent, MessageItem item,
			AvatarLoader loader) {
		// No view is built for this item, so null is returned.
		return null;
	}

}
