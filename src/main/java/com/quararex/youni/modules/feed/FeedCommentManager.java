/*
 * Keeps feed items that live as SMS inbox rows (protocol and service_center both "youni_feed",
 * with JSON in the subject column) in step with the server's comment and like counts. syncComments
 * reads every such row and sends their feed ids to ApiRequests.fetchCommentCount.
 * commentCountCallback then rewrites the subject JSON of each row whose packed count or liked flag
 * changed. publishComment sends a type-1 request; likeCallback handles the reply, patching one row
 * through updateFeedState and recording the reply through saveReplyToInbox. Counts are stored
 * packed as commentCount << 16 plus the praise count, on both sides of every comparison.
 */
package com.quararex.youni.modules.feed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.CommentCountResponse;
import com.quararex.youni.net.CommentResponse;
import com.quararex.youni.net.FeedCommentRequest;
import com.quararex.youni.net.FeedCommentsRequest;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCommentManager {
	private static final String logTag = FeedCommentManager.class.getSimpleName();
	/**
	 * Held weakly so a pending HTTP callback does not keep the activity alive; the callbacks show
	 * toasts only while get() still returns it.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * In-memory time of the last pull attempt, -1 before any. It limits syncComments to one pull
	 * per 5 seconds per instance, even when a failed request leaves the stored pull time
	 * unwritten.
	 */
	long lastPullTime = -1l;
	public FeedCommentManager(Activity activity) {
		this.activityRef = new WeakReference<Activity>(activity);
	}
	/**
	 * Pulls only when both guards pass: more than 180000 ms (3 minutes) since the pull time saved
	 * by commentCountCallback, and more than 5000 ms since lastPullTime. The three maps travel as
	 * request params so the callback can compare against what was stored.
	 */
	public final void syncComments(final Context context, boolean force) {
		long lastSyncTime = ActivityStack.getUiPreferences(context).getLong("feed_comment_pull_key", -1);
		// Math.abs keeps the gap positive if the saved time lies ahead of the clock. With the -1
		// default the gap is huge, so a first sync always passes this test.
		long syncTimeDelta = Math.abs(System.currentTimeMillis() - lastSyncTime);		
		if ((syncTimeDelta > 180 * 1000) && ((System.currentTimeMillis()-lastPullTime) > 5000)){
			lastPullTime = System.currentTimeMillis();
			Context appContext = context.getApplicationContext();
			List<String> feedIds = new ArrayList<String>();
			Map<String, Integer> commentCounts = new HashMap<String, Integer>();
			Map<String, Boolean> likedStates = new HashMap<String, Boolean>();
			Map<String, Integer> smsIds = new HashMap<String, Integer>();
			Cursor c = null;
			try {
				// Rows come newest first. If two rows carry the same feedId, the list holds that
				// id twice, but the maps keep the values of the later-read, older row.
				c = appContext.getContentResolver().query(
						Uri.parse("content://sms/inbox"), new String[]{"_id", "subject"}, "protocol=? AND service_center=?", 
						new String[]{"youni_feed", "youni_feed"}, "date desc");
				while (c != null && c.moveToNext()) {
					Integer sms_id = c.getInt(0);
					String feedJsonStr = c.getString(1);
					// A row whose subject is not valid JSON or lacks feedId is skipped. A missing
					// commentCount or liked defaults to 0 or false.
					try {
						JSONObject feedJson = new JSONObject(feedJsonStr);
						String feedId = feedJson.getString("feedId");
						int commentCount = 0;
						boolean liked = false;
						if (feedJson.has("commentCount")) {
							commentCount = feedJson.getInt("commentCount");
						}
						if (feedJson.has("liked")) {
							liked = feedJson.getBoolean("liked");
						}
						feedIds.add(feedId);
						commentCounts.put(feedId, commentCount);
						likedStates.put(feedId, liked);
						smsIds.put(feedId, sms_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}				
			} finally {
				if (c != null) {
					c.close();
				}
			}
			// No request is sent when there are no feed rows.
			if (feedIds.size() > 0) {
				FeedCommentsRequest req = new FeedCommentsRequest();
				req.setFeedIds(feedIds);
				ApiRequests.fetchCommentCount(req, commentCountCallback, new Object[]{smsIds, commentCounts, likedStates}, appContext);
			}
		}
	}
	
	/**
	 * Saves the pull time only once a counts array arrives. It then keeps only the feeds whose
	 * packed count or liked flag differs from what syncComments read, and rewrites those rows'
	 * subject JSON.
	 */
	HttpCallback<FeedCommentsRequest, CommentCountResponse> commentCountCallback = new HttpCallback<FeedCommentsRequest, CommentCountResponse>() {

		@Override
		public final void onResponse(
				HttpRequest<FeedCommentsRequest> request,
				HttpResponse<CommentCountResponse> response) {
			CommentCountResponse sCommentResponse = response.getMessage();
			if (sCommentResponse != null) {
				JSONArray sCommentCounts = sCommentResponse.getCommentCounts();
				if (sCommentCounts != null) {
					SharedPreferences mSharedPreferences = ActivityStack.getUiPreferences(AppContext.getInstance()); 
					mSharedPreferences.edit().putLong("feed_comment_pull_key", System.currentTimeMillis()).commit();
					Object[] params = request.getParams();
					Map<String, Integer> smsIds = null;
					Map<String, Integer> commentCounts = null;
					Map<String, Boolean> likedStates = null;
					// The params are the Object[] built in syncComments. If their shape differs,
					// the maps stay null and the comparison step below is skipped.
					if (params != null && params.length == 3 && params[0] instanceof Map<?, ?> && params[1] instanceof Map<?, ?>
							&& params[2] instanceof Map<?, ?>) {
						smsIds = (Map<String, Integer>) params[0];
						commentCounts = (Map<String, Integer>) params[1];
						likedStates = (Map<String, Boolean>) params[2];
					}
					Map<String, Integer> newCommentCounts = new HashMap<String, Integer>();
					Map<String, Boolean> newCommentLikedStates = new HashMap<String, Boolean>();
					int count = sCommentCounts.length();
					for (int i = 0; i < count; i++) {
						try {
							// A missing field throws JSONException, which is logged. Because the
							// count is put before praised is read, an entry lacking praised still
							// lands in newCommentCounts but not in newCommentLikedStates.
							JSONObject comment = (JSONObject) sCommentCounts.get(i);
							String feedId = (String) comment.get("feedId");
							int commentCount = (Integer) comment.get("commentCount");
							int likeCount = (Integer) comment.get("praiseCount");
							// Packs both counts into one int. For example, commentCount 3 and
							// praiseCount 5 give (3 << 16) + 5 = 196613, the same form the subject
							// JSON stores.
							newCommentCounts.put(feedId, (commentCount << 16) + likeCount);
							boolean liked = comment.getBoolean("praised");
							newCommentLikedStates.put(feedId, liked);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (commentCounts != null) {
						Iterator<Entry<String, Integer>> commentIterator = newCommentCounts.entrySet().iterator();
						while (commentIterator.hasNext()) {
							Entry<String, Integer> commentEntry = commentIterator.next();
							String feedId = commentEntry.getKey();
							Integer oldCommentCount = commentCounts.get(feedId);
							Boolean liked = likedStates.get(feedId);
							// A feed the server returned that no local row mentioned stays in the
							// maps. Only feeds that match on both packed count and liked flag are
							// dropped, together with their sms id, so no write happens for them.
							if ((oldCommentCount == null && liked == null)) 
								continue;
							Integer newCountInteger = newCommentCounts.get(feedId);
							Boolean newLiked = newCommentLikedStates.get(feedId);
							if (oldCommentCount != null && newCountInteger != null && oldCommentCount.intValue() == newCountInteger.intValue() &&
									liked != null && newLiked != null && liked.booleanValue() == newLiked.booleanValue()) {
								commentIterator.remove();
								newCommentLikedStates.remove(feedId);
								smsIds.remove(feedId);
							}
						}
					}
					// Builds a quoted id list: if ids 12 and 15 are still wanted, the result is
					// _id IN ('12','15'). Ids whose feed got no server data are removed from
					// smsIds here. If nothing is left, smsIdSelectionFirst stays true and the
					// query below is skipped.
					StringBuilder smsIdSelection = new StringBuilder();
					boolean smsIdSelectionFirst = true;
					if (!smsIds.isEmpty()) {
						smsIdSelection.append("_id").append(" IN ");
						smsIdSelection.append('(');
						Iterator<Entry<String, Integer>> smsIterator = smsIds.entrySet().iterator();
						while (smsIterator.hasNext()) {
							Entry<String, Integer> smsEntry = smsIterator.next();
							String feedId = smsEntry.getKey();
							if (!newCommentCounts.containsKey(feedId) && !newCommentLikedStates.containsKey(feedId)) {
								smsIterator.remove();
								continue;
							}
							int id = smsIds.get(feedId);
							if (smsIdSelectionFirst) {
								smsIdSelection.append('\'').append(id).append('\'');
								smsIdSelectionFirst = false;
							} else {
								smsIdSelection.append(',');
								smsIdSelection.append('\'').append(id).append('\'');
							}
						}
						smsIdSelection.append(')');
					}
					if (!smsIdSelectionFirst) {
						Cursor c = null;
						try {
							// Re-reads the chosen rows with the same feed filter, so the patch is
							// applied to the current subject rather than the copy read in
							// syncComments.
							c = AppContext.getInstance().getContentResolver().query(
									Uri.parse("content://sms/inbox"), new String[]{
											"_id", "subject"
									}, smsIdSelection.toString() + " AND protocol=? AND service_center=?",
									new String[]{
										"youni_feed", "youni_feed"	
							}, "date desc");
							if (c != null) {
								ContentValues cv = new ContentValues();
								while (c.moveToNext()) {
									cv.clear();
									Integer sms_id = c.getInt(0);
									String feedJsonStr = c.getString(1);
									try {
										JSONObject feedJson = new JSONObject(feedJsonStr);
										String feedId = feedJson.getString("feedId");
										Integer commentCount = null;
										Boolean liked = null;
										if (feedJson.has("commentCount")) {
											commentCount = feedJson.getInt("commentCount");
										}
										if (feedJson.has("liked")) {
											liked = feedJson.getBoolean("liked");
										}
										Integer newCommentCountInteger = newCommentCounts.get(feedId);
										Boolean newLiked = newCommentLikedStates.get(feedId);
										// Marks that either field changed, so each row is written
										// once with both changes.
										boolean legacy = false;
										if (newCommentCountInteger != null && (commentCount == null || 
												newCommentCountInteger.intValue() != commentCount.intValue())) {
											feedJson.put("commentCount", newCommentCountInteger);
											legacy = true;
										} 
										if (newLiked != null && (liked == null ||
												newLiked.booleanValue() != liked.booleanValue())) {
											legacy = true;
											feedJson.put("liked", newLiked);											
										}
										if (legacy) {
											cv.put("subject", feedJson.toString());
											AppContext.getInstance().getContentResolver().update(Uri.withAppendedPath(
													Uri.parse("content://sms/inbox/"), sms_id + "")
													, cv, null, null);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						} finally {
							if (c != null) {
								c.close();
							}
						}
					}
				}
			}
		}

		// Errors are ignored and the saved pull time is not updated, so only the 5-second guard
		// holds back the next attempt.
		@Override
		public final void onError(Exception e, String message) {
		}
	};
	/**
	 * Returns true at once; the outcome arrives later in likeCallback. It sends type 1 and passes
	 * sms_id, feedId and 1 as params, so its responses take the like branch there.
	 */
	public final boolean publishComment(final String sms_id, final String feedId) {
		FeedCommentRequest req = new FeedCommentRequest();
		req.setFeedId(feedId);
		req.setType(1);
		ApiRequests.fetchComments(req, likeCallback, new Object[]{sms_id, feedId, 1}, AppContext.getInstance());
		return true;
	}	
	
	/**
	 * Reads sms_id, feedId and type back from the params. isLike is true only when all three are
	 * present with the expected types and type is 1.
	 */
	HttpCallback<FeedCommentRequest, CommentResponse> likeCallback = new HttpCallback<FeedCommentRequest, CommentResponse>() {

		@Override
		public final void onResponse(HttpRequest<FeedCommentRequest> request,
				HttpResponse<CommentResponse> response) {
			Activity activity = activityRef.get();
			Object[] params = request.getParams();
			boolean isLike = false;
			String sms_id = null, feedId = null; 
			if (params != null && params.length == 3 && 
					params[0] instanceof String && params[1] instanceof String && params[2] instanceof Integer) {
				sms_id = (String) params[0];
				feedId = (String) params[1];
				Integer type = (Integer) params[2];
				if (type != null && sms_id != null && feedId != null) {
					isLike = (type.intValue() == 1) ? true : false;
				}
			}
			FeedCommentRequest req = request.getMessage();
			CommentResponse cr = response.getMessage();
			// With no parsed message, a body length of exactly 6 selects the network-error strings
			// and any other length selects the generic error strings. Toasts appear only if the
			// activity is still alive.
			if (cr == null) {
				if (activity != null) {
					int len = response.getBodyLength();
					if (len == 6) {
						if (isLike) {
							Toast.makeText(activity, R.string.publish_feed_like_network_error, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, R.string.publish_feed_comment_network_error, Toast.LENGTH_SHORT).show();
						}
					} else {
						if (isLike) {
							Toast.makeText(activity, R.string.publish_feed_like_error, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, R.string.publish_feed_comment_error, Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {	
				if (cr != null) {
					int result = cr.getResultCode();
					JSONObject post = cr.getResponse();
					// On result 0, reads the new counts from the response body, packs them,
					// patches the row and then inserts the reply. If a field is missing, the
					// fields read before it keep their values and the rest keep their 0 or false
					// defaults, which are still written.
					if (result == 0) {
						int newCommentCount = 0, praiseCount = 0;
						boolean like = false;
						try {
							newCommentCount = post.getInt("commentCount");
							praiseCount = post.getInt("praiseCount");
							like = post.getBoolean("praised");
						} catch (JSONException e) {
							e.printStackTrace();
						}						
						if (isLike) {
							updateFeedState(sms_id, feedId, (newCommentCount << 16) + praiseCount, like);
						} else {
							updateFeedState(sms_id, feedId, (newCommentCount << 16) + praiseCount, like);
						}
						saveReplyToInbox(req, cr);
					} else if (result == -10003001) {
						if (activity != null) {
							if (isLike) {
								Toast.makeText(activity, R.string.publish_feed_like_deleted, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity, R.string.publish_feed_comment_deleted, Toast.LENGTH_SHORT).show();
							}
						}
					} else if (result == -10003002) {
						if (isLike) {
							updateFeedState(sms_id, feedId, -1, true);
						}
					} else if (activity != null) {
						if (isLike) {
							Toast.makeText(activity, R.string.publish_feed_like_fail, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, R.string.publish_feed_comment_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}			
			}
		}

		@Override
		public final void onError(Exception e, String message) {			
		}
	};	
	/**
	 * Inserts one row into the comments table, built from the request and the response. A request
	 * type of 1 is stored as 1 and every other type as 0; the date is the server timestamp.
	 */
	public static void saveReplyToInbox(FeedCommentRequest req, CommentResponse response) {
		ContentValues cv = new ContentValues();
        cv.put("ziyanziyu_server_id", req.getFeedId());
        cv.put("server_id", response.getCommentId());
        cv.put("body", req.getContent());
        cv.put("phone_number", AccountUtils.getSelfPhoneNumber());
        cv.put("reply_to", req.getToNode());
        if (req.getType() == 1) {
        	cv.put("type", 1);
        } else {
        	cv.put("type", 0);
        }
        cv.put("date", response.getTimestamp());
        AppContext.getInstance().getContentResolver().insert(YouniContracts.CommentsTable.uri, cv);
	}
	
	/**
	 * Patches the subject JSON of the row with this _id, but only if its feedId matches. An absent
	 * liked counts as false, so it is written only when like is true; an absent commentCount
	 * counts as 0. A commentCount of -1 leaves the count untouched. Example: with stored liked
	 * false and count 196613, a call with like true and count 196614 writes both in one update.
	 */
	public static void updateFeedState(String sms_id, String feedId, int commentCount, boolean like) {
		Cursor c = null;
		try {
			c = AppContext.getInstance().getContentResolver().query(
					Uri.parse("content://sms/inbox"), new String[]{"_id", "subject"}, 
					"_id=? AND protocol=? AND service_center=?", new String[]{sms_id, "youni_feed", "youni_feed"}, "date desc");
			if (c != null) {
				ContentValues cv = new ContentValues();
				while (c.moveToNext()) {
					Integer id = c.getInt(0);
					String feedJsonStr = c.getString(1);
					try {
						JSONObject feedJson = new JSONObject(feedJsonStr);
						String fid = feedJson.getString("feedId");
						if (fid.equals(feedId)) {
							Boolean preLiked = null;
							Integer preCommentCount = null;
							if (feedJson.has("liked")) {
								preLiked = feedJson.getBoolean("liked");
							}
							if (feedJson.has("commentCount")) {
								preCommentCount = feedJson.getInt("commentCount");
							}
							boolean legacy = false;
							if ((preLiked == null && like) || 
									(preLiked != null && preLiked.booleanValue() != like)) {
								feedJson.put("liked", like);
								legacy = true;
							}
							if (commentCount != -1 && ((preCommentCount == null && commentCount != 0) || 
									(preCommentCount != null && commentCount != preCommentCount))) {
								feedJson.put("commentCount", commentCount);
								legacy = true;
							}
							if (legacy) {
								cv.put("subject", feedJson.toString());
								AppContext.getInstance().getContentResolver().update(Uri.withAppendedPath(
										Uri.parse("content://sms/inbox/"), id + "")
										, cv, null, null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}										
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
