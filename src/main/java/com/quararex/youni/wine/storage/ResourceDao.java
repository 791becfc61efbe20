/*
 * Maps WineResource objects to and from rows of the wine resource content provider, plus one
 * lookup in the sales table. Writes build a ContentValues through a chain of put helpers: basic
 * columns first, then media segments that overwrite the title and URL columns, then tags, rewards,
 * user lists, payment, a flag bit mask and up to three inline comment slots. bulkInsertResources
 * tags each row with a caller key so replaceResources can delete a key's rows and insert a fresh
 * list, while saveResource updates an existing row matched by resource_id. Multi-valued fields are
 * flattened into "@"-joined strings.
 */
package com.quararex.youni.wine.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quararex.qp.modules.transaction.SaleItem;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.providers.TransMySalesContracts;
import com.quararex.youni.providers.WineResourceContracts;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;

import java.util.ArrayList;

public final class ResourceDao {
	// Packs the boolean states into one bit mask: 1 liked, 2 forwarded, 4 can forward, 8 direction strange
	private static void putFlags(ContentValues values, WineResource resource) {
		// Example: a resource that is liked and can be forwarded stores 1 | 4 = 5.
		int i = 0;
		if (resource.isLiked)
			i = 1;
		if (resource.isForwarded)
			i |= 2;
		if (resource.canForward)
			i |= 4;
		if (resource.isDirectionStrange)
			i |= 8;
		values.put("liked", Integer.valueOf(i));
	}

	// Stores at most the first three comments
	private static void putComments(ContentValues values, WineResource resource) {
		// Capped at three because only three comment column groups exist.
		int i = resource.comments.size();
		if (i > 3)
			i = 3;
		for (int j = 0;; j++) {
			if (j >= i)
				return;
			WineComment comment = resource.comments.get(j);
			// Slot j fills the columns prefixed comment(j+1); with fewer than three comments the
			// later slots are left unset.
			switch (j) {
			default:
				break;
			case 0:
				values.put("comment1_id", comment.commentId);
				values.put("comment1_sdid", comment.sdid);
				values.put("comment1_content", comment.content);
				values.put("comment1_date", Long.valueOf(comment.timestamp));
				values.put("comment1_user_name", comment.getDisplayName());
				values.put("comment1_user_photo_url", comment.userPicUrl);
				// Stored as toSdid and toUserName joined by "@"; a null toSdid becomes the text
				// "null", while the to_user_name column receives parameter instead.
				values.put("comment1_to_sdid",
						new StringBuilder(String.valueOf(comment.toSdid)).append("@")
								.append(comment.toUserName).toString());
				values.put("comment1_to_user_name", comment.parameter);
				values.put("comment1_type", Integer.valueOf(comment.type));
				break;
			case 1:
				values.put("comment2_id", comment.commentId);
				values.put("comment2_sdid", comment.sdid);
				values.put("comment2_content", comment.content);
				values.put("comment2_date", Long.valueOf(comment.timestamp));
				values.put("comment2_user_name", comment.getDisplayName());
				values.put("comment2_user_photo_url", comment.userPicUrl);
				values.put("comment2_to_sdid",
						new StringBuilder(String.valueOf(comment.toSdid)).append("@")
								.append(comment.toUserName).toString());
				values.put("comment2_to_user_name", comment.parameter);
				values.put("comment2_type", Integer.valueOf(comment.type));
				break;
			case 2:
				values.put("comment3_id", comment.commentId);
				values.put("comment3_sdid", comment.sdid);
				values.put("comment3_content", comment.content);
				values.put("comment3_date", Long.valueOf(comment.timestamp));
				values.put("comment3_user_name", comment.getDisplayName());
				values.put("comment3_user_photo_url", comment.userPicUrl);
				values.put("comment3_to_sdid",
						new StringBuilder(String.valueOf(comment.toSdid)).append("@")
								.append(comment.toUserName).toString());
				values.put("comment3_to_user_name", comment.parameter);
				values.put("comment3_type", Integer.valueOf(comment.type));
			}
		}
	}

	/**
	 * Adds the current account, with its nickname, to forwardUsers rather than likers, then
	 * persists the whole resource through saveResource's update.
	 */
	public static void addSelfLiker(Context context, WineResource resource) {
		WineUser self = new WineUser(AccountUtils.getNumAccount());
		self.nickname = PersonInfoManager.getNickName(true);
		resource.forwardUsers.add(self);
		saveResource(context, resource);
	}

	/**
	 * Writes the placeholder "empty" for null or empty text so every media keeps a slot and
	 * positions after splitting on "@" stay aligned.
	 */
	private static void appendOrEmpty(StringBuilder builder, String text) {
		if (TextUtils.isEmpty(text)) {
			builder.append("empty");
			return;
		}
		builder.append(text);
	}

	/**
	 * Returns the provider cursor unclosed, newest post first; the caller must close it.
	 */
	public static Cursor queryResourcesByKey(Context context, String key) {
		Uri uri = WineResourceContracts.WineResourceTable.uri;
		String[] projection = WineResourceContracts.WineResourceTable.projection;
		return context.getContentResolver().query(uri, projection, "key=?", new String[] { String.valueOf(key) },
				"resource_post_time DESC");
	}

	/**
	 * Returns the first row by latest update time, or null when the cursor is null or has no rows;
	 * the cursor is closed before returning.
	 */
	public static WineResource queryResource(Context context, String resourceId) {
		WineResource resource = null;
		Cursor cursor = context.getContentResolver().query(WineResourceContracts.WineResourceTable.uri,
				WineResourceContracts.WineResourceTable.projection,
				"resource_id = ?", new String[] { resourceId }, "resource_update_time DESC");
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
		} else {
			try {
				if (cursor.moveToFirst())
					resource = new WineResource(cursor);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return resource;
	}

	// Stored as "sdid : nickname" entries joined with "@"
	private static void putForwardUsers(ContentValues values, ArrayList<WineUser> users) {
		int i = users.size();
		// An empty list writes nothing, so an update leaves the stored forwarded column unchanged.
		// Two users give "s1 : n1@s2 : n2".
		if (i > 0) {
			StringBuilder builder = new StringBuilder();
			WineUser firstUser = users.get(0);
			builder.append(firstUser.sdid);
			builder.append(" : ");
			builder.append(firstUser.nickname);
			for (int j = 1; j < i; j++) {
				builder.append("@");
				WineUser user = users.get(j);
				builder.append(user.sdid);
				builder.append(" : ");
				builder.append(user.nickname);
			}
			values.put("forwarded", builder.toString());
		}
	}

	/**
	 * Same "sdid : nickname" entries joined with "@" as putForwardUsers, written to
	 * liker_data_string; an empty list writes nothing.
	 */
	private static void putLikers(ContentValues values, ArrayList<WineUser> users) {
		if (users.size() > 0) {
			StringBuffer buffer = new StringBuffer();
			WineUser firstUser = users.get(0);
			buffer.append(firstUser.sdid);
			buffer.append(" : ");
			buffer.append(firstUser.nickname);
			for (int i = 1;; i++) {
				if (i >= users.size()) {
					values.put("liker_data_string", buffer.toString());
					return;
				}
				buffer.append("@");
				WineUser user = users.get(i);
				buffer.append(user.sdid);
				buffer.append(" : ");
				buffer.append(user.nickname);
			}
		}
	}

	/**
	 * validTimeline is stored as decimal text in expand_data4.
	 */
	private static void putRewards(ContentValues values, WineResource resource) {
		values.put("rewards_total", Float.valueOf(resource.rewardTotalPrice));
		values.put("forward_reward_total", resource.rewardOutput);
		values.put("expand_data4", Integer.toString(resource.validTimeline));
	}

	private static void putPayment(ContentValues values, WineResource resource) {
		values.put("price", Float.valueOf(resource.price));
		values.put("store_count", Integer.valueOf(resource.storeCount));
		values.put("pay_time", Long.valueOf(resource.payTime));
	}

	/**
	 * Must run before putSegments, which replaces title and the two URL columns whenever medias is
	 * non-empty.
	 */
	private static void putBasicFields(ContentValues values, WineResource resource) {
		values.put("type", Integer.valueOf(resource.type));
		values.put("resource_sdid", resource.createrSdid);
		values.put("title", resource.title);
		values.put("content_text", resource.content);
		values.put("content_resource_url", resource.contentUrl);
		values.put("content_thumbnail_url", resource.thumbnailUrl);
		values.put("resource_post_time", Long.valueOf(resource.postTime));
		values.put("resource_update_time", Long.valueOf(resource.updateTime));
		values.put("recent_comment_time", Long.valueOf(resource.recentCommentTime));
		values.put("like_count", Integer.valueOf(resource.likeCount));
		values.put("comment_count", Integer.valueOf(resource.commentCount));
		values.put("forward_count", Integer.valueOf(resource.forwardCount));
		values.put("rewards_count", Integer.valueOf(resource.rewardsCount));
		values.put("resource_user_name", resource.getCreaterName());
		values.put("resource_user_photo_url", resource.createrPhotoUrl);
		values.put("position", resource.position);
		values.put("post_sdid", resource.forwarderSdid);
		values.put("post_user_name", resource.forwarderName);
		values.put("post_user_photo_url", resource.forwarderPicUrl);
		values.put("expand_data1", resource.getExtension());
		// expand_data2 is written only when a download award exists, so a save without one leaves
		// any stored value in place.
		if (resource.hasDownloadAward())
			values.put("expand_data2", resource.downloadAward.toJsonString());
	}

	/**
	 * Inserts a one-item batch under key without deleting the rows already stored for that key.
	 */
	public static void replaceResource(Context context, String key, WineResource resource) {
		ArrayList<WineResource> resources = new ArrayList<WineResource>();
		resources.add(resource);
		bulkInsertResources(context, key, resources);
	}

	/**
	 * Deletes every row stored under key, then inserts the new list; a null context or list does
	 * nothing at all, including no delete.
	 */
	public static void replaceResources(Context context, String key, ArrayList<WineResource> resources) {
		if ((context == null) || (resources == null))
			return;
		context.getContentResolver().delete(WineResourceContracts.WineResourceTable.uri, "key=?",
				new String[] { String.valueOf(key) });
		bulkInsertResources(context, key, resources);
	}

	/**
	 * Builds one ContentValues per resource in list order and hands them to the provider in a
	 * single bulkInsert; an empty list sends an empty array.
	 */
	public static void bulkInsertResources(Context context, String key, ArrayList<WineResource> resources) {
		if ((context == null) || (resources == null))
			return;
		ContentResolver resolver = context.getContentResolver();
		int i = resources.size();
		ContentValues[] valuesArray = new ContentValues[i];
		for (int j = 0;; j++) {
			if (j >= i) {
				resolver.bulkInsert(WineResourceContracts.WineResourceTable.uri, valuesArray);
				return;
			}
			ContentValues values = new ContentValues();
			WineResource resource = resources.get(j);
			// Only inserts set resource_id and key; saveResource relies on them already being
			// stored.
			values.put("resource_id", resource.resourceId);
			values.put("key", key);
			putBasicFields(values, resource);
			putSegments(values, resource.medias);
			putTags(values, resource.tags);
			putRewards(values, resource);
			putLikers(values, resource.likers);
			putForwardUsers(values, resource.forwardUsers);
			putPayment(values, resource);
			putFlags(values, resource);
			putComments(values, resource);
			valuesArray[j] = values;
		}
	}

	// Each column holds the per-media values joined with "@"; missing values are written as "empty"
	public static void putSegments(ContentValues values, ArrayList<WineMedia> medias) {
		if ((medias == null) || (medias.size() == 0))
			return;
		int i = medias.size();
		if (i > 0) {
			StringBuilder builder = new StringBuilder();
			appendOrEmpty(builder, medias.get(0).title);
			for (int j = 1; j < i; j++) {
				builder.append("@");
				appendOrEmpty(builder, medias.get(j).title);
			}
			values.put("title", builder.toString());
			// One builder is reused: each section starts at the recorded length and substring
			// takes only that section. Titles "a" and null give "a@empty".
			int k = builder.length();
			appendOrEmpty(builder, medias.get(0).contentResourceUrl);
			for (int m = 1; m < i; m++) {
				builder.append("@");
				appendOrEmpty(builder, medias.get(m).contentResourceUrl);
			}
			values.put("content_resource_url", builder.substring(k));
			int n = builder.length();
			appendOrEmpty(builder, medias.get(0).contentThumbnailUrl);
			for (int i1 = 1; i1 < i; i1++) {
				builder.append("@");
				appendOrEmpty(builder, medias.get(i1).contentThumbnailUrl);
			}
			values.put("content_thumbnail_url", builder.substring(n));
			int i2 = builder.length();
			appendOrEmpty(builder, medias.get(0).getParameter());
			for (int i3 = 1; i3 < i; i3++) {
				builder.append("@");
				appendOrEmpty(builder, medias.get(i3).getParameter());
			}
			values.put("parameter", builder.substring(i2));
		}
	}

	/**
	 * Appends a space after every tag, so {"red","dry"} gives "red dry "; null tags leave the
	 * column unset and an empty array stores an empty string.
	 */
	private static void putTags(ContentValues values, String[] tags) {
		if (tags != null) {
			int i = tags.length;
			String joined = "";
			for (int j = 0;; j++) {
				if (j >= i) {
					values.put("resource_tags", joined);
					return;
				}
				joined = new StringBuilder(String.valueOf(joined)).append(tags[j]).append(" ").toString();
			}
		}
	}

	/**
	 * Updates the row matched by resource_id using the same helpers as insertion; any column whose
	 * helper writes nothing keeps its stored value.
	 */
	public static void saveResource(Context context, WineResource resource) {
		if (context == null)
			return;
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		putBasicFields(values, resource);
		putSegments(values, resource.medias);
		putTags(values, resource.tags);
		putRewards(values, resource);
		putLikers(values, resource.likers);
		putForwardUsers(values, resource.forwardUsers);
		putPayment(values, resource);
		putFlags(values, resource);
		putComments(values, resource);
		resolver.update(WineResourceContracts.WineResourceTable.uri, values, "resource_id=?",
				new String[] { resource.resourceId });
	}

	/**
	 * Same pattern as queryResource against the sales table: the newest row by update time becomes
	 * a SaleItem, otherwise null.
	 */
	public static SaleItem queryTransaction(Context context, String resourceId) {
		SaleItem saleItem = null;
		Cursor cursor = context.getContentResolver().query(TransMySalesContracts.TransMySalesTable.uri,
				TransMySalesContracts.TransMySalesTable.projection, "resource_id = ?",
				new String[] { resourceId }, "resource_update_time DESC");
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
		} else {
			try {
				if (cursor.moveToFirst())
					saleItem = new SaleItem(cursor);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return saleItem;
	}
}
