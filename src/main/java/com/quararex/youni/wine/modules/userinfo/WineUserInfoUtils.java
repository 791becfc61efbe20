/*
 * Loads the timelines shown on the user info page and looks up a contact's phone number. For the
 * user's own page, each timeline is read from local storage by its key and built into WineResource
 * objects row by row; for another user, the list already held on the fragment is returned.
 * findPhoneBySdid queries the contacts provider by sdid.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.storage.ResourceDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * {@link WineUserInfoPageFragment}使用的辅助方法
 * 
 * */
public final class WineUserInfoUtils {
	// 判断是情况，如果是当前用户，则读取数据库，如果不是则直接返回时间线的数据
	public static List<WineResource> getCreateTimeline(WineUserInfoPageFragment userInfo) {
		if (userInfo.isSelf) {
			Cursor cursor = ResourceDao.queryResourcesByKey(userInfo.getActivity(), "key_create_timeline");
			List<WineResource> resources = new ArrayList<WineResource>();
			// A null cursor gives null rather than an empty list, so callers must handle both null
			// and empty results.
			if (null == cursor) {
				return null;
			}
			// The cursor is closed in finally whether or not building a WineResource from a row
			// fails.
			try {
				while (cursor.moveToNext()) {
					resources.add(new WineResource(cursor));
				}
				return resources;

			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		} else {
			// For another user this returns the fragment's own list object, not a copy.
			return userInfo.createTimeline;
		}
	}

	// 判断是情况，如果是当前用户，则读取数据库，如果不是则直接返回时间线的数据
	public static List<WineResource> getFavoriteTimeline(WineUserInfoPageFragment userInfo) {
		// Same pattern as the created timeline, reading the favorite key.
		if (userInfo.isSelf) {
			Cursor cursor = ResourceDao.queryResourcesByKey(userInfo.getActivity(),
					"key_favorite_timeline");
			List<WineResource> resources = new ArrayList<WineResource>();
			if (null == cursor) {
				return null;
			}
			try {
				while (cursor.moveToNext()) {
					resources.add(new WineResource(cursor));
				}
				return resources;
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		} else {
			return userInfo.favoriteTimeline;
		}
	}

	// 判断是情况，如果是当前用户，则读取数据库，如果不是则直接返回时间线的数据
	public static List<WineResource> getMyselfTimeline(WineUserInfoPageFragment userInfo) {
		// Same pattern again, reading the own-content key.
		if (userInfo.isSelf) {
			Cursor cursor = ResourceDao.queryResourcesByKey(userInfo.getActivity(),
					"key_myself_timeline");
			List<WineResource> resources = new ArrayList<WineResource>();
			if (null == cursor)
				return null;
			try {
				while (cursor.moveToNext()) {
					resources.add(new WineResource(cursor));
				}
				return resources;
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		} else {
			return userInfo.myselfTimeline;
		}
	}

	/**
	 * 查询sdid对应的手机号码
	 * @param context
	 * @param sdid
	 * @return 手机号码
	 */
	public static String findPhoneBySdid(Context context, String sdid) {
		long id = 0;
		String phoneNumber = null;
		if (context != null && sdid != null) {
			ContentResolver resolver = context.getContentResolver();
			Cursor c = null;
			try {
				c = resolver.query(YouniContracts.ContactsTable.contactsUri,
						new String[] { "phone_number", "contact_id" }, "sdid = ?", new String[] { sdid }, null);
				// Only the first matching row is used, with column 0 as the phone and column 1 as
				// the contact id.
				if (c.moveToNext()) {
					phoneNumber = c.getString(0);
					id = c.getLong(1);
				}
			} catch (Exception e) {
				// Any failure during the query is printed, and the method falls through to return
				// null.
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// The phone is returned only when a contact id above zero was read; with no match, a null
		// argument or an id of 0, the result is null.
		if (id > 0)
			return phoneNumber;

		return null;
	}
}
