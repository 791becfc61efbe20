package com.quararex.youni.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads, for each month ("yyyy-mm"), the numbers the user sent most SMS to that month, most
 * first.
 */
public final class StatsDataLoader {

	/** How many numbers a month lists. */
	private static final int MAX_CONTACTS = 3;

	private StatsDataLoader() {
	}

	public static HashMap<String, ArrayList<String>> load(Context context, String[] months) {
		final HashMap<String, HashMap<String, Integer>> counts = new HashMap<String, HashMap<String, Integer>>();
		for (String month : months) {
			counts.put(month, new HashMap<String, Integer>());
		}
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms/sent"),
				new String[] { "address", "date" }, null, null, null);
		if (c != null) {
			try {
				Time t = new Time();
				while (c.moveToNext()) {
					String address = c.getString(0);
					t.set(c.getLong(1));
					HashMap<String, Integer> month = counts.get(t.format("%Y-%m"));
					if (address != null && month != null) {
						Integer n = month.get(address);
						month.put(address, n == null ? 1 : n + 1);
					}
				}
			} finally {
				c.close();
			}
		}
		HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
		for (Map.Entry<String, HashMap<String, Integer>> entry : counts.entrySet()) {
			final HashMap<String, Integer> month = entry.getValue();
			ArrayList<String> addresses = new ArrayList<String>(month.keySet());
			Collections.sort(addresses, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return month.get(b) - month.get(a);
				}
			});
			result.put(entry.getKey(), new ArrayList<String>(addresses.subList(0,
					Math.min(MAX_CONTACTS, addresses.size()))));
		}
		return result;
	}
}
