/*
 * Wraps a banner ad as a chat item that is never sent, stored as JSON of message type 22, shown as
 * a presence row with a visible arrow, and opened through PluginAdHandler when tapped. toJson and
 * fromJson carry the same seven ad fields, so an item rebuilt from JSON renders and clicks like
 * the one that was saved. saveToThread keeps one thread row per address among rows tagged type 22
 * or 23: it updates the first match and deletes the rest, or inserts a row when none exists.
 */
package com.quararex.youni.messageitem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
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
import com.quararex.youni.modules.plugin.PluginAdHandler;
import com.quararex.youni.providers.Threads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * message data structure:
 * 
 	{"mt":22,
 	"bid":1,
 	"adUrl":"...",
 	"urlType":2,
 	"url":"...",
 	"content":"...",
 	"displayMode":"incard"}
 * 
 *
 */
public final class AdPluginMessageItem implements ClickableItem, ChatItem, ThreadSaver {

	/**
	 * Ad payload, null after the no-argument constructor until fromJson fills it; getText, toJson,
	 * renderView and onClick read it without a null check.
	 */
	private AdBannerManager.BannerAd pluginData;
	/**
	 * Address written by putValues and matched in saveToThread; fromJson does not set it, so it
	 * stays null on items built from JSON.
	 */
	private String address;

	public AdPluginMessageItem() {
	}

	public AdPluginMessageItem(BannerAd pluginData, String address) {
		super();
		this.pluginData = pluginData;
		this.address = address;
	}

	@Override
	public String getText() {
		// The localized prefix goes before the ad content, the same summary form the other notice
		// items here use.
		String prefix = AppContext.getInstance().getString(R.string.youni_center_message_prefix);
		return prefix + pluginData.content;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Type 22 is one of the two numbers saveToThread looks for in the thread subject.
			json.put("mt", 22);
			json.put("bid", this.pluginData.bid);
			json.put("adUrl", this.pluginData.adUrl);
			json.put("urlType", this.pluginData.urlType);
			json.put("url", this.pluginData.url);
			json.put("content", this.pluginData.content);
			json.put("displayMode", this.pluginData.displayMode);
			json.put("actionParams", this.pluginData.actionParams);
		} catch (JSONException e) {
			// A failed put is only logged, and the partly filled object is still returned.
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
		// The presence container may be missing from the row, hence the null check; the inflated
		// view below is used without one.
		View presence = parent.findViewById(R.id.msg_list_item_presence);
		if (presence != null)
			presence.setVisibility(View.VISIBLE);
		View inflated = parent.findViewById(R.id.presence_inflated);
		inflated.setVisibility(View.VISIBLE);
		// The arrow is shown because tapping opens the ad through onClick, while the notice items
		// without a click action hide it.
		inflated.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		((TextView) inflated.findViewById(R.id.message_presence_text))
		.setText(this.pluginData.content);
		return inflated;
	}

	@Override
	public void putValues(ContentValues values) {
		// Adds only the address column, which saveToThread later matches against existing rows.
		values.put("address", address);
	}

	@Override
	public void fromJson(JSONObject json) {
		// A fresh BannerAd replaces any earlier payload; optInt and optString give 0 or an empty
		// string for missing keys, so absent fields never throw.
		this.pluginData = new BannerAd();
		this.pluginData.bid = json.optInt("bid");
		this.pluginData.adUrl = json.optString("adUrl");
		this.pluginData.urlType = json.optInt("urlType");
		this.pluginData.url = json.optString("url");
		this.pluginData.content = json.optString("content");
		this.pluginData.displayMode = json.optString("displayMode");
		this.pluginData.actionParams = json.optString("actionParams");
	}

	@Override
	public void onClick(View widget, Handler handler) {
		// A new handler is built on each tap from the tapped view's context; the Handler argument
		// is not used.
		PluginAdHandler adHandler = new PluginAdHandler(widget.getContext());
		adHandler.onClick(this.pluginData);
	}

	@Override
	public long saveToThread(Context context, ContentValues values) {
		// tid stays 0 when the address is empty, the insert gives no usable id, or any step
		// throws, so 0 means no thread id was obtained.
		long tid = 0, id;
		if (!TextUtils.isEmpty(this.address)) {
			Cursor cs = null;
			try {
				// Selects rows whose protocol and service center are both 'youni_center', whose
				// address equals this one as a phone number, and whose subject contains "mt":22 or
				// "mt":23.
				cs = context.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, 
						new String[] {"_id"},
						"protocol='youni_center'" +
						" AND service_center='youni_center'" +
						" AND PHONE_NUMBERS_EQUAL(address, ?)" + 
						" AND (subject LIKE '%\"mt\":22%'" +
						" OR subject LIKE '%\"mt\":23%')", 
						new String[] { this.address }, null);
				// Only the first row is kept: it takes the new values and every other match is
				// deleted. For example, with matches 5 and 9 and 5 read first, row 5 is updated,
				// row 9 removed, and 5 returned.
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
					// With no match a new row is inserted, and its id is taken from the last path
					// segment of the returned URI: a URI ending in /17 gives 17, while a null URI,
					// a null segment or "-1" leaves 0.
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
				// Any failure, including a non-numeric path segment, is logged, and the method
				// returns whatever tid holds at that point.
				e.printStackTrace();
			} finally {
				// The cursor is closed on every path, including after an exception.
				if (cs != null) {
					cs.close();
				}
			}
		}
		return tid;
	}
}
