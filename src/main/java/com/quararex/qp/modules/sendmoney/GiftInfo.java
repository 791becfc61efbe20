/*
 * Holds one gift row from the gift content provider and sorts by its ordering value. The static
 * block runs once, when the class is first loaded. It deletes all gift rows if the older version1
 * key is present, and it installs the bundled gifts when the version2 flag is not yet set.
 * fromCursor reads rows by column position, so a query has to use GIFT_COLUMNS as its projection.
 */
package com.quararex.qp.modules.sendmoney;

import android.database.Cursor;
import android.util.Log;

import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.modules.sendmoney.MoneyProviderContract.GiftColumns;
import com.quararex.youni.AppContext;

import java.io.Serializable;

public final class GiftInfo implements Serializable, Comparable {
	private static final long serialVersionUID = 7525964832182472381L;
	
	static {
		String key = "key_gift_initialied_version1";
		if (QpPrefs.contains(key, AppContext.getInstance())) {
			AppContext.getInstance().getContentResolver().delete(
					GiftColumns.CONTENT_URI, null, null);
			QpPrefs.remove(key);
		}
		key = "key_gift_initialied_version2";
		if (!QpPrefs.getBoolean(key, false, AppContext.getInstance())) {
			Log.i("GiftInfo", "initialize the local gifts");
			GiftUtil.installBundledGifts();
			AppContext.getInstance();
			// The flag is written only after the install, so if installBundledGifts throws, the
			// install runs again when the class next loads.
			QpPrefs.putBoolean(key, true);
		}
	}

	public long giftId = -1;
	public String price;
	public String iconFile;
	public String name;
	public int sendTimes;
	public long lastSendTime;
	public long updateTime;
	public int ordering;
	public boolean enabled;
	public String prefix;
	public String suffix;
	public String thumbFile;
	public int expandData;
	
	@Override
	public int compareTo(Object another) {
		GiftInfo gift = (GiftInfo) another;
		// Ascending by ordering: 2 compared with 5 gives -3, so the lower ordering comes first.
		return ordering - gift.ordering;
	}

	/**
	 * Indexes follow GIFT_COLUMNS, and index 0 (_id) is skipped. expand_data1 sits at 12 and
	 * gift_thumb_file at 13, and enabled is true only for a stored value of 1.
	 */
	public static GiftInfo fromCursor(Cursor c) {
		GiftInfo info = new GiftInfo();
		info.giftId = c.getLong(1);
		info.price = c.getString(2);
		info.iconFile = c.getString(3);
		info.name = c.getString(4);
		info.sendTimes = c.getInt(5);
		info.lastSendTime = c.getLong(6);
		info.updateTime = c.getLong(7);
		info.ordering = c.getInt(8);
		info.enabled = c.getInt(9) == 1;
		info.prefix = c.getString(10);
		info.suffix = c.getString(11);
		info.thumbFile = c.getString(13);
		info.expandData = c.getInt(12);
		return info;
	}

    /**
     * fromCursor depends on this order, so reordering or inserting entries shifts every field it
     * reads.
     */
    public static String[] GIFT_COLUMNS = { "_id",
			"gift_id", "gift_price",
			"gift_icon_file", "gift_name",
			"send_times", "last_send_time",
			"update_time", "gift_ordering",
			"gift_enabled", "gift_prefix", "gift_suffix",
			"expand_data1", "gift_thumb_file" };
}
