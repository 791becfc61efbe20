/*
 * Carries a plugin banner's id and text as a chat item with no click action, stored as JSON of
 * type 22 in a smaller form than the ad item, with no URL or action fields. It is shown as a
 * presence row with the arrow hidden and the click listener cleared. saveToThread keeps a single
 * thread row per address among rows tagged type 22 or 23. It updates the first match and deletes
 * the others, or inserts a row when none exist, and returns that row's id or 0.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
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
import com.quararex.youni.modules.plugin.AdBannerManager;
import com.quararex.youni.modules.plugin.AdBannerManager.BannerAd;
import com.quararex.youni.providers.Threads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * message data structure:
 * 
 	{"mt":22,
  		"content":"...",
  		"bid":1}
 * 
 *
 */
public final class PluginMessageItem implements ChatItem, ThreadSaver {

	/**
	 * Null until the two-argument constructor or fromJson sets it; the display and JSON methods
	 * read it without a check.
	 */
	private AdBannerManager.BannerAd pluginData;
	private String address;

	public PluginMessageItem() {
	}

	public PluginMessageItem(BannerAd pluginData, String address) {
		super();
		this.pluginData = pluginData;
		this.address = address;
	}

	@Override
	public String getText() {
		String prefix = AppContext.getInstance().getString(R.string.youni_center_message_prefix);
		return prefix + pluginData.content;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Only bid and content are written, so fromJson restores exactly these two fields.
			json.put("mt", 22);
			json.put("bid", this.pluginData.bid);
			json.put("content", this.pluginData.content);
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
	public View renderView(MessageListItem parent, MessageItem item,
			AvatarLoader loader) {
		View presence = parent.findViewById(R.id.msg_list_item_presence);
		if (presence != null)
			presence.setVisibility(View.VISIBLE);
		View inflated = parent.findViewById(R.id.presence_inflated);
		inflated.setVisibility(View.VISIBLE);
		// The listener is cleared and the arrow hidden because, unlike the ad item, this one has
		// no click action.
		inflated.setOnClickListener(null);
		inflated.findViewById(R.id.arrow).setVisibility(View.GONE);
		((TextView) inflated.findViewById(R.id.message_presence_text))
		.setText(this.pluginData.content);
		return inflated;
	}

	@Override
	public void putValues(ContentValues values) {
		values.put("address", address);
	}

	@Override
	public void fromJson(JSONObject json) {
		this.pluginData = new BannerAd();
		// Missing keys become 0 and an empty string rather than throwing.
		this.pluginData.bid = json.optInt("bid");
		this.pluginData.content = json.optString("content");
	}

	@Override
	public long saveToThread(Context context, ContentValues values) {
		// Returns 0 when the address is empty, the insert gives no usable id, or an exception is
		// caught.
		long tid = 0, id;
		if (!TextUtils.isEmpty(this.address)) {
			Cursor cs = null;
			try {
				// Matches 'youni_center' rows for this address, compared as phone numbers, whose
				// subject contains "mt":22 or "mt":23.
				cs = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, 
						new String[] {"_id"},
						"protocol='youni_center'" +
						" AND service_center='youni_center'" +
						" AND PHONE_NUMBERS_EQUAL(address, ?)" + 
						" AND (subject LIKE '%\"mt\":22%'" +
						" OR subject LIKE '%\"mt\":23%')", 
						new String[] { this.address }, null);
				// The first match gets the new values and all other matches are deleted. For
				// example, with matches 4 and 8 and 4 read first, row 4 is updated, row 8 removed,
				// and 4 returned.
				if (cs != null && cs.moveToNext()) {
					tid = (long) cs.getInt(0);
					context.getContentResolver().update(Threads.YmsColumns.CONTENT_URI, values, "_id=" + tid, null);
					context.getContentResolver().delete(Threads.YmsColumns.CONTENT_URI, 
							"protocol='youni_center'" +
							" AND service_center='youni_center'" +
							" AND PHONE_NUMBERS_EQUAL(address, ?)" + 
							" AND (subject LIKE '%\"mt\":22%'" +
							" OR subject LIKE '%\"mt\":23%')" + 
							" AND _id<>" + tid, 
							new String[] { this.address });
				} else {
					// The new id is parsed from the URI's last segment: a URI ending in /12 gives
					// 12, while a null URI, a null segment or "-1" leaves 0.
					Uri uri = context.getContentResolver().insert(Threads.YmsColumns.CONTENT_URI, values);
					id = tid = 0;
					if (uri != null) {
						String path = uri.getLastPathSegment();
						if (path != null && !"-1".equals(path)) {
							id = Long.parseLong(path);
						}
					}
					tid = id;
				}
			} catch (Exception e) {
				// Errors, including a non-numeric segment passed to parseLong, are only logged.
				e.printStackTrace();
			} finally {
				// Closing here covers both the normal path and the exception path.
				if (cs != null) {
					cs.close();
				}
			}
		}
		return tid;
	}
}
