/*
 * Static helpers for the mini page feature: JSON conversion of profile fields held as
 * ProfileEntry, requests to the mini page server for profiles, groups and tokens, and upload of
 * the tag, circle, group and profile changes pending in MiniPageContactHelper. Fetched data goes
 * either into the UI preferences (default names, default groups, own profile) or into
 * MiniPageContactHelper merge calls. Uploads read change sets from MiniPageContactHelper, and each
 * reply goes to a callback that resets that helper's pending status on result code 0. Every
 * request is a form-encoded HttpRequest to a signed URL run on an HttpAsyncTask, so results arrive
 * later through HttpCallback and never by return value.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.ActionResponse;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.BaseUrlRequest;
import com.quararex.youni.net.DataPostRequest;
import com.quararex.youni.net.DataPushRequest;
import com.quararex.youni.net.DataSendRequest;
import com.quararex.youni.net.DefaultGroupsResponse;
import com.quararex.youni.net.FriendPageRequest;
import com.quararex.youni.net.GroupJsonRequest;
import com.quararex.youni.net.MutualFriendsResponse;
import com.quararex.youni.net.NameDecryptResponse;
import com.quararex.youni.net.OperationResponse;
import com.quararex.youni.net.PhoneRequest;
import com.quararex.youni.net.PhoneStatusRequest;
import com.quararex.youni.net.ProfileDetailResponse;
import com.quararex.youni.net.ResultCodeResponse2;
import com.quararex.youni.net.StatusResponse;
import com.quararex.youni.net.TagRequest;
import com.quararex.youni.net.TokenRequest;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.NumberFormatUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniPageManager {

	private static final String LOG_TAG = MiniPageManager.class.getSimpleName();

	/**
	 * Joins args with separator s between elements. Example: {"a","b","c"} with "∫" gives "a∫b∫c".
	 * A null or empty array gives "". A null element is written as "null".
	 */
	public static String joinStrings(String[] args, String s) {
		if (args != null && args.length != 0) {
			StringBuilder sb = new StringBuilder();
			int size = args.length - 1;
			int i = 0;
			while (i < size) {
				sb.append(String.valueOf(args[i]));
				sb.append(s);
				i++;
			}
			if (size >= 0) {
				sb.append(args[size]);
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Formats epoch milliseconds as yyyy-MM-dd in the default time zone, building a new
	 * SimpleDateFormat on each call because that class is not thread-safe.
	 */
	public static String formatDate(long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(calendar.getTime());
	}

	public static boolean isValidEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		}
		String pattern = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
		Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		return p.matcher(email).matches();
	}

	/**
	 * Prefixes the current time in milliseconds according to index: 1 gives sys_p__, 2 gives
	 * sys_circles__, 3 gives sys_tags__, 4 gives sys_groups__, and any other value gives key__.
	 * Example: index 3 at time 1000 gives "sys_tags__1000". Two calls with the same index in the
	 * same millisecond return the same key.
	 */
	public static String buildCacheKey(int index) {
		long time = System.currentTimeMillis();
		String key = "key__" + time;
		if (index == 1) {
			key = "sys_p__" + time;
		} else if (index == 2) {
			key = "sys_circles__" + time;
		} else if (index == 3) {
			key = "sys_tags__" + time;
		} else if (index == 4) {
			key = "sys_groups__" + time;
		}
		return key;
	}

	/**
	 * Uses the stored default field names, or a built-in array of three field groups keyed
	 * sys_p_000 to sys_p_011 if none were stored. Every occurrence of the
	 * minipage_location_address text is swapped for minipage_location_city, and the result is
	 * parsed into key-sorted groups.
	 */
	public static ArrayList<ProfileEntry[]> getDefaultProfileFields(Context context) {
		String jsonString = ActivityStack.getUiPreferences(context).getString("minipage_my_profile_info_default_names_2", "[{\"sys_p_000\":[\"性别\"]},{\"sys_p_001\":[\"生日\"],\"sys_p_002\":[\"现居城市\"],\"sys_p_003\":[\"单位\"],\"sys_p_004\":[\"大学\"],\"sys_p_005\":[\"高中\"]},{\"sys_p_006\":[\"邮箱\"],\"sys_p_007\":[\"QQ\"],\"sys_p_008\":[\"新浪微博\"],\"sys_p_009\":[\"兴趣\"],\"sys_p_010\":[\"宗教\"],\"sys_p_011\":[\"家乡\"]}]");
		if (jsonString.contains(context.getResources().getString(R.string.minipage_location_address))) {
			jsonString = jsonString.replace(context.getResources().getString(R.string.minipage_location_address), context.getResources().getString(R.string.minipage_location_city));
		}
		return parseProfileFieldGroups(jsonString);
	}

	/**
	 * Each object in the JSON array becomes one ProfileEntry group. Each key becomes an entry
	 * whose value1 to value3 are the first three items of that key's array. Example:
	 * [{"b":["x"],"a":["y","z"]}] gives one group [a(y,z), b(x)]. Non-object items are skipped.
	 * Null or empty input gives an empty list. Any exception, such as a key whose value is not an
	 * array, ends parsing and returns the groups completed so far.
	 */
	public static ArrayList<ProfileEntry[]> parseProfileFieldGroups(String json) {
		ArrayList<ProfileEntry[]> fields = new ArrayList<ProfileEntry[]>();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray profile2 = new JSONArray(json);
				for (int i = 0; i < profile2.length(); i++) {
					JSONObject object = profile2.optJSONObject(i);
					if (object != null) {
						ProfileEntry[] group = new ProfileEntry[object.length()];
						int j = 0;
						Iterator<?> keys = object.keys();
						while (keys.hasNext()) {
							Object obKey = keys.next();
							String key = obKey.toString();
							JSONArray array = object.optJSONArray(key);
							ProfileEntry pe = new ProfileEntry();
							pe.key = key;
							if (array.length() > 0)
								pe.value1 = array.optString(0) == null ? "" : array.optString(0);
							if (array.length() > 1)
								pe.value2 = array.optString(1) == null ? "" : array.optString(1);
							if (array.length() > 2)
								pe.value3 = array.optString(2) == null ? "" : array.optString(2);
							group[j++] = pe;
						}
						// Sorting by key gives the order that mergeSortedFields expects of both
						// its inputs.
						Arrays.sort(group);
						fields.add(group);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fields;
	}

	/**
	 * Merges two key-sorted arrays into one sorted array. When both hold a key, only item2's entry
	 * is kept, so item2 overrides item1. Example: keys [a,c] and [b,c] give a, b, c, with c taken
	 * from item2. Null arrays or null keys throw.
	 */
	public static ProfileEntry[] mergeSortedFields(ProfileEntry[] item1, ProfileEntry[] item2) {
		ProfileEntry[] item3 = new ProfileEntry[item1.length + item2.length];
		int index1 = 0;
		int index2 = 0;
		int index3 = 0;
		while (index1 < item1.length && index2 < item2.length) {
			int compare = item1[index1].key.compareTo(item2[index2].key);
			if (compare == 0) {
				item3[index3++] = item2[index2++];
				index1++;
			} else if (compare < 0) {
				item3[index3++] = item1[index1++];
			} else {
				item3[index3++] = item2[index2++];
			}
		}
		while (index1 < item1.length) {
			item3[index3++] = item1[index1++];
		}
		while (index2 < item2.length) {
			item3[index3++] = item2[index2++];
		}
		// item3 was sized for the case with no shared keys; index3 is the real count, so the copy
		// trims the unused tail.
		ProfileEntry[] result = new ProfileEntry[index3];
		for (int i = 0; i < index3; i++) {
			result[i] = item3[i];
		}
		return result;
	}

	/**
	 * Builds one JSON object mapping each key to its three-item array by round-tripping every
	 * entry through toJsonString and copying its single key. A later entry with the same key
	 * replaces an earlier one. An entry that raises JSONException is printed and skipped.
	 */
	public static String profileFieldsToJson(ProfileEntry[] fields) {
		JSONObject obj = new JSONObject();
		for (int i = 0; i < fields.length; i++) {
			try {
				JSONObject field = new JSONObject(fields[i].toJsonString());
				Iterator<?> keys = field.keys();
				Object key = keys.next();
				Object value = field.get(key.toString());
				obj.put(key.toString(), value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj.toString();
	}

	/**
	 * A profile field: key is the field id such as sys_p_001, and value1 to value3 hold up to
	 * three strings from that field's JSON array. Ordering compares keys only, so sorting needs
	 * non-null keys, and comparing with a non-ProfileEntry throws ClassCastException.
	 */
	public static final class ProfileEntry implements Comparable<Object> {
		@Override
		public final int compareTo(Object another) {
			ProfileEntry o = (ProfileEntry) another;
			return key.compareTo(o.key);
		}

		public String key;
		public String value1;
		public String value2;
		public String value3;

		/**
		 * Produces {key:[value1,value2,value3]} with four-space indentation, writing null values
		 * as "". If building fails, "{}" is returned.
		 */
		public final String toJsonString() {
			String json = "{}";
			try {
				JSONObject obj = new JSONObject();
				JSONArray array = new JSONArray();
				array.put(value1 == null ? "" : value1);
				array.put(value2 == null ? "" : value2);
				array.put(value3 == null ? "" : value3);
				obj.put(key, array);
				json = obj.toString(4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		/**
		 * Reads a single-key object back into an entry. With several keys, each overwrites the
		 * previous key, so the key comes from the last one iterated. Unlike
		 * parseProfileFieldGroups, missing values stay null. Malformed JSON returns whatever was
		 * filled before the exception, possibly an empty entry.
		 */
		public static ProfileEntry fromJson(String json) {
			ProfileEntry pe = new ProfileEntry();
			try {
				JSONObject obj = new JSONObject(json);
				Iterator<?> keys = obj.keys();
				while (keys.hasNext()) {
					Object obKey = keys.next();
					pe.key = obKey.toString();
					JSONArray array = obj.getJSONArray(pe.key);
					if (array.length() > 0)
						pe.value1 = array.optString(0);
					if (array.length() > 1)
						pe.value2 = array.optString(1);
					if (array.length() > 2)
						pe.value3 = array.optString(2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return pe;
		}
	}

	/**
	 * Builds {"p":phone,"pf":[{"id":key,"n":value1,"v":value2},...],"u":1}. A null value2 becomes
	 * "", but a null value1 drops "n", because JSONObject.put with a null value removes the key.
	 * Returns "" if building fails.
	 */
	public static String buildUpdateProfileJson(String phone, ProfileEntry[] fields, boolean update) {
		String json = "";
		try {
			JSONArray pf = new JSONArray();
			for (int i = 0; i < fields.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("id", fields[i].key);
				obj.put("n", fields[i].value1);
				obj.put("v", fields[i].value2 == null ? "" : fields[i].value2);
				pf.put(obj);
			}
			JSONObject obj = new JSONObject();
			obj.put("p", phone);
			obj.put("pf", pf);
			obj.put("u", 1);
			json = obj.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return json;
	}

	/**
	 * Receives the string fetchSessionToken reads from a reply with result code 0.
	 */
	public interface TokenListener {
		void onToken(String token);
	}

	/**
	 * Always writes the built-in four default groups. Then, only while default field names have
	 * never been stored, requests them from the server through DefaultNamesFetchCallback. If the
	 * server returns empty names nothing is stored, so every later call requests them again.
	 */
	public static void initDefaultData(final Context context) {
		String groups = "[{\"id\":\"sys_g_001\",\"n\":\"家人\"},{\"id\":\"sys_g_002\",\"n\":\"朋友\"},{\"id\":\"sys_g_003\",\"n\":\"同事\"},{\"id\":\"sys_g_004\",\"n\":\"同学\"}]";
		ActivityStack.getUiPreferences(context).edit().putString("minipage_default_groups", groups).commit();

		if (ActivityStack.getUiPreferences(context).getString("minipage_my_profile_info_default_names_2", null) == null) {
			// Runs after DefaultNamesFetchCallback has stored the reply. It writes the built-in
			// groups again, replacing any groups that reply just stored.
			Runnable callback = new Runnable() {
				@Override
				public void run() {
					String groups = "[{\"id\":\"sys_g_001\",\"n\":\"家人\"},{\"id\":\"sys_g_002\",\"n\":\"朋友\"},{\"id\":\"sys_g_003\",\"n\":\"同事\"},{\"id\":\"sys_g_004\",\"n\":\"同学\"}]";
					ActivityStack.getUiPreferences(context).edit().putString("minipage_default_groups", groups).commit();
					// fetchGroups writes this flag once it has saved groups. While the flag is
					// absent, each successful default-names fetch also triggers a group fetch.
					if (ActivityStack.getUiPreferences(context).getString("minipage_groups_initialized", null) == null) {
						fetchGroups(context, AccountUtils.getSelfPhoneNumber());
					}
				}
			};
			DefaultNamesFetchCallback httpCallback = new DefaultNamesFetchCallback(context, callback);
			ApiRequests.fetchFixedInfos(new TagRequest(), httpCallback, null, context);
		}
	}

	/**
	 * Requests the profile for the phone number normalised by NumberFormatUtils.
	 * ProfileFetchCallback merges the fields into that contact's extras when onlyGender is false.
	 * When onlyGender is true, it stores the JSON as the user's own profile instead.
	 */
	public static void fetchMiniPage(Context context, String thePhone, boolean onlyGender, Runnable callback) {
		ProfileFetchCallback httpCallback = new ProfileFetchCallback(thePhone, onlyGender, context, callback);
		ApiRequests.fetchUserProfile(new PhoneStatusRequest(NumberFormatUtils.formatPhone(thePhone)), httpCallback, null, context);
	}

	/**
	 * Posts thePhone to get_minipage and, on result code 0, merges the reply into that contact's
	 * local data. Profile cards and fields become contact extras, the tag string becomes a tag
	 * list, circles sync relationship groups, and the contact timestamp is updated. Birthday
	 * (sys_p_001), company (sys_p_003) and email (sys_p_006) are filled from the address book when
	 * the reply lacks them and a matching raw contact exists.
	 */
	public static void fetchContactProfile(final Context context, final String thePhone, final boolean onlyGender, final Runnable callback) {

		HttpCallback<PhoneRequest, ProfileDetailResponse> httpCallback = new HttpCallback<PhoneRequest, ProfileDetailResponse>() {

			@Override
			public void onResponse(HttpRequest<PhoneRequest> request, HttpResponse<ProfileDetailResponse> response) {
				int statusCode = response.getStatusCode();
				ProfileDetailResponse b2pd = response.getMessage();

				if (b2pd != null && b2pd.getResultCode() == 0) {
					String jsonString = b2pd.getResultJson();
					// This TagEntry identifies the contact for every merge call below.
					TagEntry scontact = new TagEntry(thePhone, null);
					String tag;
					ArrayList<TagGroup> circles;
					ProfileEntry[] groups;
					Cursor cursor = null;
					if (true) {
						ProfileEntry[] tags = b2pd.getProfileCards();
						if (tags != null) {
							ArrayList<ProfileRecord> cps = new ArrayList<ProfileRecord>();
							for (int i = 0; i < tags.length; i++) {
								ProfileEntry pef = tags[i];
								ProfileRecord cp = new ProfileRecord();
								// Cards map key to name, value1 to title and value3 to icon;
								// value2 is not carried over.
								cp.name = pef.key;
								cp.title = pef.value1;
								cp.icon = pef.value3;
								cps.add(cp);
							}
							MiniPageContactHelper.mergeContactExtras(scontact, cps);
						}
						tag = b2pd.getTag();
						if (tag != null) {
							// Tags arrive joined with ∫, the separator joinStrings uses when
							// uploading them. For example "a∫b" gives [a, b].
							String[] tagArray = tag.split("∫");
							ArrayList<String> tagList = new ArrayList<String>();
							for (int i = 0; i < tagArray.length; i++) {
								tagList.add(tagArray[i]);
							}
							MiniPageContactHelper.mergeScontactExtra(scontact, tagList);
						}
						circles = b2pd.getCircles();
						if (circles != null) {
							MiniPageContactHelper.syncRelationshipGroups(scontact, circles);
						}
						MiniPageContactHelper.updateScontactTimestamp(scontact);
					}
					groups = b2pd.getProfiles();
					ArrayList<ProfileRecord> profiles = new ArrayList<ProfileRecord>();
					if (groups != null) {
						for (int i = 0; i < groups.length; i++) {
							ProfileEntry pef = groups[i];
							ProfileRecord cp = new ProfileRecord();
							cp.name = pef.key;
							cp.title = pef.value1;
							// Profile fields keep value2 as summary, unlike the cards above, which
							// take the icon from value3.
							cp.summary = pef.value2;
							profiles.add(cp);
						}
					}
					// The first Data row whose data1 satisfies the provider's PHONE_NUMBERS_EQUAL
					// with thePhone gives the raw contact id. contactId stays 0 when nothing
					// matches or the query throws.
					int contactId = 0;
					Cursor rawContactCursor = null;
					try {
						String[] projection = new String[] { "raw_contact_id" };
						rawContactCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, "PHONE_NUMBERS_EQUAL(data1, ?)", new String[] { thePhone }, null);
						if (rawContactCursor != null) {
							if (rawContactCursor.moveToFirst()) {
								contactId = rawContactCursor.getInt(0);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (rawContactCursor != null) {
							rawContactCursor.close();
						}
					}
					// Address-book fallbacks are tried only for an existing local contact. Each is
					// added only when profiles.contains finds no record with that field id.
					if (contactId > 0) {
						ProfileRecord profile = new ProfileRecord();
						profile.name = "sys_p_001";
						if (!profiles.contains(profile)) {
							try {
								String[] projection = new String[] { "data1" };
								// data2='3' is Event.TYPE_BIRTHDAY, so data1 of the first birthday
								// row becomes the value.
								String selection = "mimetype='vnd.android.cursor.item/contact_event' AND data2='3' AND raw_contact_id=" + contactId;
								cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
								if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
									profile.title = "生日";
									// Address-book values go into icon with a fixed title, while
									// server fields above use summary.
									profile.icon = cursor.getString(0);
									profiles.add(profile);
								}
								rawContactCursor.close();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
									cursor = null;
								}
							}
						}
						profile = new ProfileRecord();
						profile.name = "sys_p_003";
						if (!profiles.contains(profile)) {
							try {
								String[] projection = new String[] { "data1" };
								// data2='1' is Organization.TYPE_WORK; data1 holds the company
								// name.
								String selection = "mimetype='vnd.android.cursor.item/organization' AND data2='1' AND raw_contact_id=" + contactId;
								cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
								if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
									profile.title = "单位";
									profile.icon = cursor.getString(0);
									profiles.add(profile);
								}
								rawContactCursor.close();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
									cursor = null;
								}
							}
						}
						profile = new ProfileRecord();
						profile.name = "sys_p_006";
						if (!profiles.contains(profile)) {
							try {
								String[] projection = new String[] { "data1" };
								// data2='2' is Email.TYPE_WORK; data1 holds the address.
								String selection = "mimetype='vnd.android.cursor.item/email_v2' AND data2='2' AND raw_contact_id=" + contactId;
								cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
								if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
									profile.title = "邮箱";
									profile.icon = cursor.getString(0);
									profiles.add(profile);
								}
								rawContactCursor.close();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
									cursor = null;
								}
							}
						}
					}
					// The merge is skipped when neither the reply nor the address book supplied
					// any field.
					if (profiles.size() > 0) {
						MiniPageContactHelper.mergeContactExtras(scontact, profiles);
					}
					// The callback runs after all merges, and only on result code 0; errors never
					// call it.
					if (callback != null) {
						callback.run();
					}
				}
			}

			@Override
			public void onError(Exception e, String s) {
				e.printStackTrace();
			}
		};

		PhoneRequest ppr = new PhoneRequest(thePhone);
		// The signed parameters go in the URL, while thePhone travels as a UTF-8 form body built
		// by buildQuery. A null query sends no body.
		String url = "http://api.minipage.example/mp/get_minipage.do?" + ApiRequests.getSignedParams();
		HttpRequest<PhoneRequest> request = new HttpRequest<PhoneRequest>(url);
		request.setParams(null);
		request.setMessage(ppr);
		request.setContentType("application/x-www-form-urlencoded");
		String query = ppr.buildQuery();
		if (query != null) {
			try {
				request.setBody(query.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// The task delivers the reply to httpCallback later, so this method returns before any
		// merging happens.
		HttpAsyncTask<PhoneRequest, ProfileDetailResponse> task = new HttpAsyncTask<PhoneRequest, ProfileDetailResponse>(context);
		task.setListener(httpCallback);
		task.execute(request);
	}

	/**
	 * Adjusts the second value of the sys_p_001 field in freshly fetched profile JSON, using the
	 * profile stored earlier. It applies when the new value is missing or at most five characters
	 * long and the stored value is longer than five. The stored value's first five characters are
	 * then kept, with the new value appended if present. Example: stored "ABCDEFG" and new "XY"
	 * give "ABCDEXY". Otherwise json comes back unchanged, including when nothing was stored or
	 * parsing fails.
	 */
	static String updateProfileCity(Context context, String json) {
		try {
			String myProfileBase = ActivityStack.getUiPreferences(context).getString("minipage_my_profile_info", "");
			if (!TextUtils.isEmpty(myProfileBase)) {
				JSONArray tagsUpdate = new JSONArray(json);
				String city = null;
				JSONArray updateArray = null;
				for (int i = 0; i < tagsUpdate.length(); i++) {
					JSONObject profileCard = tagsUpdate.getJSONObject(i);
					// Only the first object containing sys_p_001 is examined; the loop stops there
					// even when that array is too short.
					if (profileCard.has("sys_p_001")) {
						updateArray = profileCard.optJSONArray("sys_p_001");
						if (updateArray != null && updateArray.length() > 1) {
							city = updateArray.getString(1);
						}
						break;
					}
				}
				if (city == null || city.length() <= 5) {
					JSONArray fullArray = new JSONArray(myProfileBase);
					String fullCity = null;
					for (int i = 0; i < fullArray.length(); i++) {
						JSONObject profileCard = fullArray.getJSONObject(i);
						if (profileCard.has("sys_p_001")) {
							JSONArray fullCityArray = profileCard.optJSONArray("sys_p_001");
							if (fullCityArray != null && fullCityArray.length() > 1) {
								fullCity = fullCityArray.getString(1);
							}
							break;
						}
					}
					if (fullCity != null && fullCity.length() > 5) {
						fullCity = fullCity.substring(0, 5);
						if (city != null) {
							fullCity += city;
						}
						// Without a sys_p_001 array in the new JSON there is nothing to write
						// into, so json is left as received.
						if (updateArray != null) {
							if (updateArray != null && updateArray.length() > 1) {
								updateArray.put(1, fullCity);
							}
							json = tagsUpdate.toString();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Posts data for phone to update_profile. The callback runs on every reply and on error,
	 * before the result code is checked, so it signals completion, not success. Result code 0 also
	 * resets the pending contact-extra changes.
	 */
	public static void updateProfileField(final Context context, final String phone, final String data, final Runnable callback) {
		HttpCallback<DataPushRequest, OperationResponse> httpCallback = new HttpCallback<DataPushRequest, OperationResponse>() {
			@Override
			public void onResponse(HttpRequest<DataPushRequest> request, HttpResponse<OperationResponse> response) {
				int statusCode = response.getStatusCode();
				if (callback != null) {
					callback.run();
				}
				OperationResponse rr = response.getMessage();
				if (rr != null && rr.getResultCode() == 0) {
					MiniPageContactHelper.resetContactExtraStatus();
				}
			}

			@Override
			public void onError(Exception e, String s) {
				e.printStackTrace();
				if (callback != null) {
					callback.run();
				}
			}
		};
		DataPushRequest pr = new DataPushRequest(phone);
		pr.setData(data);
		String url = "http://api.minipage.example/mp/update_profile.do?" + ApiRequests.getSignedParams();
		HttpRequest<DataPushRequest> request = new HttpRequest<DataPushRequest>(url);
		request.setParams(null);
		request.setMessage(pr);
		request.setContentType("application/x-www-form-urlencoded");
		String query = pr.buildQuery();
		if (query != null) {
			try {
				request.setBody(query.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		HttpAsyncTask<DataPushRequest, OperationResponse> task = new HttpAsyncTask<DataPushRequest, OperationResponse>(context);
		task.setListener(httpCallback);
		task.execute(request);
	}

	/**
	 * Fetches the user's groups, saves each through MiniPageContactHelper.saveGroup, then sets
	 * minipage_groups_initialized.
	 */
	public static void fetchGroups(final Context context, final String phone) {
		HttpCallback<BaseUrlRequest, DefaultGroupsResponse> httpCallback = new HttpCallback<BaseUrlRequest, DefaultGroupsResponse>() {
			@Override
			public void onResponse(HttpRequest<BaseUrlRequest> request, HttpResponse<DefaultGroupsResponse> response) {
				int statusCode = response.getStatusCode();
				DefaultGroupsResponse rr = response.getMessage();
				if (rr != null && rr.getResultCode() == 0) {
					String jsonString = rr.getJson();
					ProfileEntry[] groups = rr.getGroups();
					// With no groups in the reply, the default groups JSON from preferences is
					// saved as empty groups instead. If that preference is missing, nothing is
					// saved and the flag stays unset.
					if (groups == null || groups.length == 0) {
						String str = ActivityStack.getUiPreferences(context).getString("minipage_default_groups", null);
						if (str != null) {
							try {
								JSONArray gs = new JSONArray(str);
								for (int i = 0; i < gs.length(); i++) {
									JSONObject gr = gs.optJSONObject(i);
									TagGroup tag = new TagGroup();
									tag.title = gr.optString("id");
									tag.label = gr.optString("n");
									tag.entries = new ArrayList<TagEntry>();
									MiniPageContactHelper.saveGroup(tag, false);
								}
								// The flag is written only after every default group was saved; a
								// JSONException leaves it unset.
								ActivityStack.getUiPreferences(context).edit().putString("minipage_groups_initialized", "1").commit();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						// Each server group becomes a TagGroup with key as title and value1 as
						// label. value2 is split on ∫ into TagEntry keys, so "p1∫p2" gives two
						// entries.
						for (int i = 0; i < groups.length; i++) {
							ProfileEntry pef = groups[i];
							TagGroup tag = new TagGroup();
							tag.title = pef.key;
							tag.label = pef.value1;
							String[] tagsA = pef.value2.split("∫");
							tag.entries = new ArrayList<TagEntry>();
							for (int j = 0; j < tagsA.length; j++) {
								String key = tagsA[j];
								TagEntry te = new TagEntry(key, "");
								tag.entries.add(te);
							}
							MiniPageContactHelper.saveGroup(tag, false);
						}
						ActivityStack.getUiPreferences(context).edit().putString("minipage_groups_initialized", "1").commit();
					}
				}
			}

			@Override
			public void onError(Exception e, String s) {
				e.printStackTrace();
			}
		};
		BaseUrlRequest pr = new BaseUrlRequest(phone);
		String url = "http://api.minipage.example/mp/get_groups.do?" + ApiRequests.getSignedParams();
		HttpRequest<BaseUrlRequest> request = new HttpRequest<BaseUrlRequest>(url);
		request.setParams(null);
		request.setMessage(pr);
		request.setContentType("application/x-www-form-urlencoded");
		String query = pr.buildQuery();
		if (query != null) {
			try {
				request.setBody(query.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		HttpAsyncTask<BaseUrlRequest, DefaultGroupsResponse> task = new HttpAsyncTask<BaseUrlRequest, DefaultGroupsResponse>(context);
		task.setListener(httpCallback);
		task.execute(request);
	}

	/**
	 * Posts the tag JSON to update_tags. Result code 0 resets the pending scontact extra status;
	 * errors and other codes leave it.
	 */
	private static void updateTags(final Context context, final String phone, final String data) {
		HttpCallback<DataSendRequest, ActionResponse> httpCallback = new HttpCallback<DataSendRequest, ActionResponse>() {
			@Override
			public void onResponse(HttpRequest<DataSendRequest> request, HttpResponse<ActionResponse> response) {
				int statusCode = response.getStatusCode();
				ActionResponse rr = response.getMessage();
				if (rr != null && rr.getResultCode() == 0) {
					MiniPageContactHelper.resetScontactExtraStatus();
				}
			}

			@Override
			public void onError(Exception e, String s) {
				e.printStackTrace();
			}
		};
		DataSendRequest ds = new DataSendRequest(phone);
		ds.setData(data);
		String url = "http://api.minipage.example/mp/update_tags.do?" + ApiRequests.getSignedParams();
		HttpRequest<DataSendRequest> request = new HttpRequest<DataSendRequest>(url);
		request.setParams(null);
		request.setMessage(ds);
		request.setContentType("application/x-www-form-urlencoded");
		String query = ds.buildQuery();
		if (query != null) {
			try {
				request.setBody(query.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		HttpAsyncTask<DataSendRequest, ActionResponse> task = new HttpAsyncTask<DataSendRequest, ActionResponse>(context);
		task.setListener(httpCallback);
		task.execute(request);
	}

	/**
	 * Does nothing unless MiniPageContactHelper reports pending changes. Then it starts four
	 * separate requests for tags, circles, groups and profile fields. They complete independently,
	 * and each callback resets only its own kind of change.
	 */
	public static void uploadLocalChanges(Context context) {
		boolean hasChanges = MiniPageContactHelper.hasPendingChanges();
		if (hasChanges) {
			try {
				JSONArray tagsUpdate = new JSONArray();
				HashMap<String, ArrayList<String>> sets = MiniPageContactHelper.loadAllScontactExtras();
				if (sets != null && !sets.isEmpty()) {
					Set<Entry<String, ArrayList<String>>> tagSet = sets.entrySet();
					// Each contact becomes {"p":phone,"t":"tag1∫tag2"}, with that contact's list
					// joined by joinStrings.
					for (Entry<String, ArrayList<String>> ss : tagSet) {
						String username = ss.getKey();
						ArrayList<String> tagDeleteList = ss.getValue();
						String[] tagsStr = new String[tagDeleteList.size()];
						tagDeleteList.toArray(tagsStr);
						JSONObject obj = new JSONObject();
						obj.put("p", username);
						obj.put("t", joinStrings(tagsStr, "∫"));
						tagsUpdate.put(obj);
					}
					if (tagsUpdate.length() > 0) {
						updateTags(context, AccountUtils.getSelfPhoneNumber(), tagsUpdate.toString());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// These three uploads sit outside the try, so a JSONException while building tags
			// skips only the tag upload.
			uploadCircleChanges(context);
			uploadGroupChanges(context);
			uploadProfileChanges(context);
		}
	}

	/**
	 * For each contact with changes, set_data records become {"id":name,"n":title,"v":icon}.
	 * delete_data records become the same id with empty n and v, which is how a deletion is sent.
	 * Contacts left with no records are dropped. No request is made when none remain; otherwise
	 * all contacts go in one updateProfileField call with no callback.
	 */
	private static void uploadProfileChanges(Context context) {
		try {
			JSONArray tagsUpdate = new JSONArray();
			HashMap<String, HashMap<String, ArrayList<ProfileRecord>>> sets = MiniPageContactHelper.getContactExtraChangeSets();
			if (sets != null && !sets.isEmpty()) {
				Set<Entry<String, HashMap<String, ArrayList<ProfileRecord>>>> tagSet = sets.entrySet();
				for (Entry<String, HashMap<String, ArrayList<ProfileRecord>>> ss : tagSet) {
					JSONArray data = new JSONArray();
					String peer = ss.getKey();
					HashMap<String, ArrayList<ProfileRecord>> extras = ss.getValue();
					ArrayList<ProfileRecord> tagAddList = extras.get("set_data");
					ArrayList<ProfileRecord> tagDeleteList = extras.get("delete_data");
					if (tagAddList != null) {
						for (int i = 0; i < tagAddList.size(); i++) {
							ProfileRecord tagAdd = tagAddList.get(i);
							JSONObject pf = new JSONObject();
							pf.put("id", tagAdd.name);
							pf.put("n", tagAdd.title);
							pf.put("v", tagAdd.icon == null ? "" : tagAdd.icon);
							data.put(pf);
						}
					}
					if (tagDeleteList != null) {
						for (int i = 0; i < tagDeleteList.size(); i++) {
							ProfileRecord tagDelete = tagDeleteList.get(i);
							JSONObject pf = new JSONObject();
							pf.put("id", tagDelete.name);
							pf.put("n", "");
							pf.put("v", "");
							data.put(pf);
						}
					}
					if (data.length() > 0) {
						JSONObject obj = new JSONObject();
						obj.put("p", peer);
						obj.put("pf", data);
						tagsUpdate.put(obj);
					}
				}
				if (tagsUpdate.length() > 0) {
					updateProfileField(context, AccountUtils.getSelfPhoneNumber(), tagsUpdate.toString(), null);
				} else {
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one request to update_circle listing, per contact,
	 * {"p":phone,"c":{"modifies":[...],"deletes":[ids]}}, and CircleUploadCallback handles the
	 * reply. Empty lists are omitted, and a contact with neither list is skipped.
	 */
	private static void uploadCircleChanges(Context context) {
		try {
			JSONArray users = new JSONArray();
			HashMap<String, HashMap<String, ArrayList<TagGroup>>> sets = MiniPageContactHelper.getRelationshipChangeSets();
			if (sets != null && !sets.isEmpty()) {
				Set<Entry<String, HashMap<String, ArrayList<TagGroup>>>> tagSet = sets.entrySet();
				for (Entry<String, HashMap<String, ArrayList<TagGroup>>> ss : tagSet) {
					JSONObject o = new JSONObject();
					String peer = ss.getKey();
					HashMap<String, ArrayList<TagGroup>> extras = ss.getValue();
					ArrayList<TagGroup> tagAddList = extras.get("set_data");
					ArrayList<TagGroup> tagDeleteList = extras.get("delete_data");
					if (tagAddList != null) {
						JSONArray modifies = new JSONArray();
						for (int i = 0; i < tagAddList.size(); i++) {
							TagGroup tagAdd = tagAddList.get(i);
							JSONObject pf = new JSONObject();
							pf.put("id", tagAdd.title);
							pf.put("n", tagAdd.label);
							pf.put("v", tagAdd.entries);
							ArrayList<TagEntry> entries = tagAdd.entries;
							String[] emails = new String[entries.size()];
							for (int j = 0; j < entries.size(); j++) {
								emails[j] = entries.get(j).getKey();
							}
							// The "v" entry set from the entries list above is replaced here by
							// their keys joined with ∫, so entries k1 and k2 give "k1∫k2".
							pf.put("v", joinStrings(emails, "∫"));
							modifies.put(pf);
						}
						if (modifies.length() > 0) {
							o.put("modifies", modifies);
						}
					}
					if (tagDeleteList != null) {
						JSONArray deletes = new JSONArray();
						for (int i = 0, s = tagDeleteList.size(); i < s; i++) {
							deletes.put(tagDeleteList.get(i).title);
						}
						if (deletes.length() > 0) {
							o.put("deletes", deletes);
						}
					}
					if (o.length() > 0) {
						JSONObject obj = new JSONObject();
						obj.put("p", peer);
						obj.put("c", o);
						users.put(obj);
					}
				}
				if (users.length() > 0) {
					String phone = AccountUtils.getSelfPhoneNumber();
					String json = users.toString();
					CircleUploadCallback httpCallback = new CircleUploadCallback();
					DataPostRequest dp = new DataPostRequest(phone);
					dp.setData(json);
					String url = "http://api.minipage.example/mp/update_circle.do?" + ApiRequests.getSignedParams();
					HttpRequest<DataPostRequest> request = new HttpRequest<DataPostRequest>(url);
					request.setParams(null);
					request.setMessage(dp);
					request.setContentType("application/x-www-form-urlencoded");
					String query = dp.buildQuery();
					if (query != null) {
						try {
							request.setBody(query.getBytes("utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					HttpAsyncTask<DataPostRequest, ResultCodeResponse2> task = new HttpAsyncTask<DataPostRequest, ResultCodeResponse2>(context);
					task.setListener(httpCallback);
					task.execute(request);
				} else {
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like the circle upload, but for the user's own groups and without a per-contact wrapper. One
	 * {"modifies","deletes"} object goes to update_groups and is handled by GroupUploadCallback.
	 * Nothing is sent when both lists are missing or empty.
	 */
	private static void uploadGroupChanges(Context context) {
		try {
			JSONObject o = new JSONObject();
			HashMap<String, ArrayList<TagGroup>> groups = MiniPageContactHelper.getGroupChangeSets();
			if (groups != null && !groups.isEmpty()) {
				ArrayList<TagGroup> tagAddList = groups.get("set_data");
				ArrayList<TagGroup> tagDeleteList = groups.get("delete_data");
				if (tagAddList != null) {
					int s = tagAddList.size();
					JSONArray modifies = new JSONArray();
					for (int i = 0; i < s; i++) {
						TagGroup tagAdd = tagAddList.get(i);
						JSONObject pf = new JSONObject();
						pf.put("id", tagAdd.title);
						pf.put("n", tagAdd.label);
						ArrayList<TagEntry> entries = tagAdd.entries;
						String[] emails = new String[entries.size()];
						for (int j = 0; j < entries.size(); j++) {
							emails[j] = entries.get(j).getKey();
						}
						pf.put("v", joinStrings(emails, "∫"));
						modifies.put(pf);
					}
					if (modifies.length() > 0) {
						o.put("modifies", modifies);
					}
				}
				if (tagDeleteList != null) {
					JSONArray deletes = new JSONArray();
					for (int i = 0, s = tagDeleteList.size(); i < s; i++) {
						deletes.put(tagDeleteList.get(i).title);
					}
					if (deletes.length() > 0) {
						o.put("deletes", deletes);
					}
				}
				if (o.length() > 0) {
					String phone = AccountUtils.getSelfPhoneNumber();
					String json = o.toString();
					GroupUploadCallback httpCallback = new GroupUploadCallback();
					GroupJsonRequest dp = new GroupJsonRequest(phone);
					dp.setGroupJson(json);
					String url = "http://api.minipage.example/mp/update_groups.do?" + ApiRequests.getSignedParams();
					HttpRequest<GroupJsonRequest> request = new HttpRequest<GroupJsonRequest>(url);
					request.setParams(null);
					request.setMessage(dp);
					request.setContentType("application/x-www-form-urlencoded");
					String query = dp.buildQuery();
					if (query != null) {
						try {
							request.setBody(query.getBytes("utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					HttpAsyncTask<GroupJsonRequest, StatusResponse> task = new HttpAsyncTask<GroupJsonRequest, StatusResponse>(context);
					task.setListener(httpCallback);
					task.execute(request);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts phone to gn.do and passes the reply's name field to listener as the token, only on
	 * result code 0. Errors and other codes never call the listener, so callers get no failure
	 * signal.
	 */
	public static void fetchSessionToken(final Context context, final String phone, final TokenListener listener) {
		HttpCallback<TokenRequest, NameDecryptResponse> httpCallback = new HttpCallback<TokenRequest, NameDecryptResponse>() {
			@Override
			public void onResponse(HttpRequest<TokenRequest> request, HttpResponse<NameDecryptResponse> response) {
				int statusCode = response.getStatusCode();
				NameDecryptResponse rr = response.getMessage();
				if (rr != null && rr.getResultCode() == 0) {
					String token = rr.getName();
					if (listener != null) {
						listener.onToken(token);
					}
				}
			}

			@Override
			public void onError(Exception e, String s) {
				e.printStackTrace();
			}
		};
		TokenRequest pr = new TokenRequest(phone);
		// token=true is appended after the signed parameters rather than sent in the form body.
		String url = "http://api.minipage.example/misc/gn.do?" + ApiRequests.getSignedParams() + "&token=true";
		HttpRequest<TokenRequest> request = new HttpRequest<TokenRequest>(url);
		request.setParams(null);
		request.setMessage(pr);
		request.setContentType("application/x-www-form-urlencoded");
		String query = pr.buildQuery();
		if (query != null) {
			try {
				request.setBody(query.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		HttpAsyncTask<TokenRequest, NameDecryptResponse> task = new HttpAsyncTask<TokenRequest, NameDecryptResponse>(context);
		task.setListener(httpCallback);
		task.execute(request);
	}

	/**
	 * Asks for the mutual friends of thePhone and selfPhone, always on page 1 with up to count
	 * entries, and delivers the reply straight to the caller's httpCallback.
	 */
	public static void queryMiniPage(Context context, String thePhone, String selfPhone, int minipageType, int count, HttpCallback<FriendPageRequest, MutualFriendsResponse> httpCallback) {

		FriendPageRequest pr = new FriendPageRequest(thePhone);
		pr.setFriendPhone(selfPhone);
		pr.setPage(1);
		pr.setCount(count);
		ApiRequests.fetchMutualFriends(pr, httpCallback, null, context);
	}

	/**
	 * Reads the second value of the first sys_p_000 field in a profile JSON array. The male string
	 * resource maps to 1 and the female one to 2. Anything else, empty input, a missing field or
	 * malformed JSON gives 0.
	 */
	public static int getGenderCode(Context context, String profileJson) {
		try {
			if (!TextUtils.isEmpty(profileJson)) {
				JSONArray profileArray = new JSONArray(profileJson);
				for (int i = 0; i < profileArray.length(); i++) {
					JSONObject profileCard = profileArray.getJSONObject(i);
					if (profileCard.has("sys_p_000")) {
						JSONArray fullArray = profileCard.optJSONArray("sys_p_000");
						if (fullArray != null && fullArray.length() > 1) {
							String sex = fullArray.getString(1);
							if (sex != null && sex.equals(context.getResources().getString(R.string.minipage_sex_male)))
								return 1;
							else if (sex != null && sex.equals(context.getResources().getString(R.string.minipage_sex_female)))
								return 2;
						}
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
