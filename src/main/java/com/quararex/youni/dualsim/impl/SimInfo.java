package com.quararex.youni.dualsim.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One SIM card known to the phone, read from the telephony siminfo provider of MTK phones: its
 * sim id (the row id) and the slot it sits in, -1 when it is out.
 */
public class SimInfo {
	public long mSimId;
	public int mSlot = -1;

	/** Every card of the provider; empty when the phone has no such provider. */
	public static List<SimInfo> getAllSIMList(Context context) {
		List<SimInfo> sims = new ArrayList<SimInfo>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.parse("content://telephony/siminfo"),
					new String[] { "_id", "slot" }, null, null, null);
			while (c != null && c.moveToNext()) {
				SimInfo sim = new SimInfo();
				sim.mSimId = c.getLong(0);
				sim.mSlot = c.getInt(1);
				sims.add(sim);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sims;
	}
}
