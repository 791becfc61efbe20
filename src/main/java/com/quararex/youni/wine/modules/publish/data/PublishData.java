/*
 * Holds one pending post (text, price, stock count, forwarding options, location, group recruit
 * info, and either images or one video) and converts it between four forms. Those forms are a row
 * in the pending-publish provider table, a Parcel, a WineResource request object and a JSON
 * request body. A draft is built with the four-argument constructor plus setImages or setVideo and
 * the optional setters, then stored with saveToDb. Later, loadFromCursor rebuilds it from a row
 * queried with columns, and the update and delete methods address that row through rowId.
 * publishTimes counts attempts stored in the table, and isRetryable allows fewer than three.
 */
package com.quararex.youni.wine.modules.publish.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.providers.WinePublishPendingContracts.WinePublishPendingTable;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.publish.ImageCompressor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublishData implements Parcelable{
	/**
	 * loadFromCursor reads by position, so the cursor must be queried with exactly this
	 * projection, and its order must stay in step with the COLIDX_ constants below.
	 */
	public static final String[] columns = new String[] {
		"_id",
		"type",
		"media_content",
		"content",
		"price",
		"store_count",
		"forward_reward",
		"forward_limited",
		"publish_timestamp",
		"publish_times",
		"z_file_md5",
		"expand_data1",
		"expand_data2",
	};
	
	private static final int COLIDX_ROW_ID = 0; 
	private static final int COLIDX_TYPE = 1;
	private static final int COLIDX_MEDIA_CONTENT = 2;
	private static final int COLIDX_CONTENT = 3; 
	private static final int COLIDX_PRICE = 4; 
	private static final int COLIDX_STORE_COUNT = 5; 
	private static final int COLIDX_FORWARD_REWARD = 6; 
	private static final int COLIDX_FORWARD_LIMITED = 7; 
	private static final int COLIDX_PUBLISH_TIMESTAMP = 8; 
	private static final int COLIDX_PUBLISH_TIMES = 9; 
	private static final int COLIDX_FILE_MD5 = 10;
	private static final int COLIDX_EXPAND_DATA1 = 11;
	private static final int COLIDX_EXPAND_DATA2 = 12;
	
	public static final Parcelable.Creator<PublishData> CREATOR
	= new Parcelable.Creator<PublishData>() {
		@Override
		public PublishData createFromParcel(Parcel in) {
			return new PublishData(in);
		}

		@Override
		public PublishData[] newArray(int size) {
			return new PublishData[size];
		}
	};

	
	/**
	 * Set only by loadFromCursor or unparceling; a fresh draft keeps 0, so the update and delete
	 * methods on it target "_id= 0".
	 */
	private int rowId;
	// 0: 未设置, 1: 图片, 2: 视频
	private int publishType = 0;
	
	/**
	 * Null until setImages, setVideo or loadFromCursor fills it; unparceling always leaves a
	 * non-null list.
	 */
	private ArrayList<MediaData> mediaList;
	
	private String content;
	private String price;
	/**
	 * A negative value is sent as Integer.MAX_VALUE by toPublishRequest.
	 */
	private int storeCount;
	
	private long publishTimestamp;
	private int publishTimes;
	
	private ForwardRewardData forwardReward;
	
	// 是否禁止转发
	private boolean forwardLimited;
	
	private LocationData location;
	/**
	 * Not stored in the table, the parcel or the JSON body.
	 */
	public boolean hidden = false;
	
	private MucRecruitData mucRecruit;
 
	public void setMucRecruit(MucRecruitData data){
		mucRecruit = data;
	}
	
	public MucRecruitData getMucRecruit(){
		return mucRecruit;
	}
	
	public void setLocation(LocationData data) {
		location = data;
	}
	
	public LocationData getLocation() {
		return location;
	}
	
	public boolean hasLocation() {
		return location != null;
	}
	
	/**
	 * 设置转发红包信息
	 */
	public ForwardRewardData createForwardReward(String voucher, String voucherAccount, String orderNo, String voucherName, boolean isOnlyForFriend) {
		ForwardRewardData data = new ForwardRewardData();
		data.perForwardPrice = voucher;
		data.voucherId = voucherAccount;
		data.orderNo = orderNo;
		data.displayPrice = voucherName;
		data.rewardPlus = isOnlyForFriend;
		forwardReward = data;
		return forwardReward;
	}
	
	public int getRowId() {
		return rowId;
	}
	
	public int getPublishType() {
		return publishType;
	}
	
	public String getContent() {
		return content;
	}
	
	public boolean hasPrice() {
		// "12.5" and "0.0" count as a price, while null, "", "0" and "abc" do not; only the exact
		// string "0" is rejected before parsing.
		if (!TextUtils.isEmpty(price) && !"0".equals(price)) {
			try {
				Float.parseFloat(price);
				return true;
			}
			catch (NumberFormatException ex) {
			}
		}
		
		return false;
	}
	
	public long getPublishTimestamp() {
		return publishTimestamp;
	}
	
	public boolean isRetryable() {
		// Attempts 0, 1 and 2 may retry, 3 or more may not; the count comes only from the row read
		// by loadFromCursor.
		return publishTimes < 3;
	}
	
	public ArrayList<MediaData> getMediaList() {
		return mediaList;
	}
	
	/**
	 * Only calls readImageSizes on each ImageData entry; video entries are skipped and nothing is
	 * freed here.
	 */
	public void recycleImages() {
		if (mediaList == null)
			return;
		
		for (int i = 0, size = mediaList.size(); i < size; ++i) {
			MediaData item = mediaList.get(i);
			if (item instanceof ImageData) {
				ImageData imageItem = (ImageData) item;
				imageItem.readImageSizes();
			}
		}
	}
	
	/**
	 * publishType becomes 1 even when no path survives; paths that resolveOutputPath turns into
	 * null or empty are dropped, and false means the list ended up empty.
	 */
	public boolean setImages(ArrayList<String> imagePathList) {
		publishType = 1;
		
		mediaList = new ArrayList<MediaData>();
		for (int i = 0, size = imagePathList.size(); i < size; ++i) {
			String path = ImageCompressor.resolveOutputPath(
					1, imagePathList.get(i));
			if (!TextUtils.isEmpty(path)) {
				mediaList.add(new ImageData(path));
			}
		}
		
		return !mediaList.isEmpty();
	}
	
	/**
	 * publishType becomes 2 before the check, but on failure mediaList keeps its previous value;
	 * the video is resolved with mode 2 and the thumbnail with mode 1.
	 */
	public boolean setVideo(String videoPath, String thumbPath) {
		publishType = 2;
		
		videoPath = ImageCompressor.resolveOutputPath(
				2, videoPath);
		thumbPath = ImageCompressor.resolveOutputPath(
				1, thumbPath);
		
		if (videoPath == null || thumbPath == null) {
			return false;
		}
		
		mediaList = new ArrayList<MediaData>();
		mediaList.add(new VideoData(videoPath, thumbPath));
		return true;
	}
	
	private String buildMediaContentJson() {
		// Returning null here stores SQL NULL in media_content, which loadFromCursor treats as no
		// media.
		if (mediaList == null || mediaList.size() == 0)
			return null;

		JSONArray array = new JSONArray();
		for (int i = 0, size = mediaList.size(); i < size; ++i) {
			MediaData item = mediaList.get(i);
			array.put(item.toJsonObject());
		}
		
		if (array.length() <= 0)
			return null;
		
		return array.toString();
	}
	
	/**
	 * Both creator and forwarder are set to the current account, and postTime and updateTime both
	 * take the draft's timestamp.
	 */
	public WineResource toPublishRequest(int type) {
		WineResource params = new WineResource();
		params.type = type;
		params.createrSdid = AccountUtils.getNumAccount();
		params.setCreaterName(PersonInfoManager.getNickName(false));
		params.createrPhotoUrl = FileUtils.getPhotoUrl();
		
		params.forwarderSdid = AccountUtils.getNumAccount();
		params.forwarderName = PersonInfoManager.getNickName(false);
		params.forwarderPicUrl = FileUtils.getPhotoUrl();
		params.postTime = params.updateTime = publishTimestamp;
		params.content = content;
		try {
			// An unparsable price is ignored and leaves params.price at its default.
			if (price != null)
				params.price = Float.parseFloat(price);
		}
		catch (NumberFormatException ex) {}

		if (storeCount < 0)
			params.storeCount = Integer.MAX_VALUE;
		else
			params.storeCount = storeCount;

		params.canForward = !forwardLimited;
		
		if (forwardReward != null) {
			forwardReward.applyTo(params);
		}
		
		if (location != null) {
			location.applyTo(params);
		}
		
		if (mucRecruit != null){
			mucRecruit.applyTo(params);
		}
		
		// Media is attached only when present, so params.medias keeps its default for a text-only
		// post.
		if (mediaList != null && mediaList.size() != 0) {
			params.medias = toUploadItems(mediaList);
		}
		
		return params;
	}

	/**
	 * Entries that are neither ImageData nor VideoData are skipped, so the result can be shorter
	 * than the input; images use fillPostPayload and videos fillUploadItem.
	 */
	public static ArrayList<WineMedia> toUploadItems(ArrayList<MediaData> mediaList) {
		ArrayList<WineMedia> newList = new ArrayList<WineMedia>();
		for (int i = 0, size = mediaList.size(); i < size; ++i) {
			MediaData item = mediaList.get(i);
			if (item instanceof ImageData) {
				ImageData imageItem = (ImageData) item;
				WineMedia uploadItem = new WineMedia();
				imageItem.fillPostPayload(uploadItem);
				newList.add(uploadItem);
			}
			else if (item instanceof VideoData) {
				VideoData videoItem = (VideoData) item;
				WineMedia uploadItem = new WineMedia();
				videoItem.fillUploadItem(uploadItem);
				newList.add(uploadItem);
			}
		}

		return newList;
	}
	
	
	/**
	 * Each call inserts a new row and does not set rowId from the returned URI, so the update and
	 * delete methods only reach that row after it is reloaded through loadFromCursor;
	 * publish_times and z_file_md5 are not written here.
	 */
	public boolean saveToDb(Context context) {
		ContentValues values = new ContentValues();
		values.put("type", publishType);
		values.put("media_content", buildMediaContentJson());
		values.put("content", content);
		values.put("price", price);
		values.put("store_count", storeCount);
		values.put("publish_timestamp", publishTimestamp);
		values.put("forward_limited", forwardLimited ? 1 : 0);
		// Optional parts are omitted when null, so those columns keep the table's default and are
		// skipped on load when empty.
		if (forwardReward != null)
			values.put("forward_reward", forwardReward.toJsonString());
		if (location != null)
			values.put("expand_data1", location.toJsonString());
		if (mucRecruit != null)
			values.put("expand_data2", mucRecruit.toJsonString());
		
		return context.getContentResolver().insert(WinePublishPendingTable.uri, values) != null;
	}
	
	public void loadFromCursor(Cursor cursor) {
		rowId = cursor.getInt(COLIDX_ROW_ID);
		publishType = cursor.getInt(COLIDX_TYPE);
		String mediaJson = cursor.getString(COLIDX_MEDIA_CONTENT);
		// An empty or null media column leaves mediaList unchanged, so it can stay null.
		if (!TextUtils.isEmpty(mediaJson)) {
			mediaList = new ArrayList<MediaData>();
			
			try {
				JSONArray array = new JSONArray(mediaJson);
				for (int i = 0, len = array.length(); i < len; ++i) {
					// Entries that MediaData.fromJson rejects are dropped; a JSON error logs and
					// keeps whatever was parsed before it.
					MediaData data = MediaData.fromJson(array.getJSONObject(i));
					if (data != null) {
						mediaList.add(data);
					}
				}
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		content = cursor.getString(COLIDX_CONTENT);
		price = cursor.getString(COLIDX_PRICE);
		storeCount = cursor.getInt(COLIDX_STORE_COUNT);
		String forwardRewardString = cursor.getString(COLIDX_FORWARD_REWARD);
		if (!TextUtils.isEmpty(forwardRewardString)) {
			forwardReward = new ForwardRewardData();
			forwardReward.parseJson(forwardRewardString);
		}
		// Only the stored value 1 means forwarding is limited; any other number reads as false.
		forwardLimited = (cursor.getInt(COLIDX_FORWARD_LIMITED) == 1);
		publishTimestamp = cursor.getLong(COLIDX_PUBLISH_TIMESTAMP);
		publishTimes = cursor.getInt(COLIDX_PUBLISH_TIMES);
		fileMd5 = cursor.getString(COLIDX_FILE_MD5);
		String locString = cursor.getString(COLIDX_EXPAND_DATA1);
		if (!TextUtils.isEmpty(locString)){
			location = new LocationData();
			location.parseJson(locString);
		}
		String mucString = cursor.getString(COLIDX_EXPAND_DATA2);
		if (!TextUtils.isEmpty(mucString)){
			mucRecruit = new MucRecruitData();
			mucRecruit.parseJson(mucString);
		}
	}
	
	public boolean deleteFromDb(Context context) {
		// Returns true only when at least one row with this rowId was removed.
		return  context.getContentResolver().delete(WinePublishPendingTable.uri, "_id= " + rowId, null) > 0;
	}
	
	public boolean incrementPublishTimes(Context context) {
		ContentValues values = new ContentValues();
		// Writes publishTimes + 1 without changing the field, so repeated calls on the same object
		// store the same value until the row is reloaded.
		values.put("publish_times", publishTimes + 1);

		return context.getContentResolver().update(WinePublishPendingTable.uri, values, "_id= " + rowId, null) > 0;
	}
	
	public boolean updateMediaContent(Context context) {
		ContentValues values = new ContentValues();
		// Rewrites the stored media JSON from the current list, so a later loadFromCursor sees
		// media state changed after the row was first saved.
		values.put("media_content", buildMediaContentJson());
		return context.getContentResolver().update(WinePublishPendingTable.uri, values, "_id= " + rowId, null) > 0;
	}
	
	public String fileMd5;
	public String longTextUrl;
	
	public boolean updateFileMd5(Context context) {
		ContentValues values = new ContentValues();
		values.put("z_file_md5", fileMd5);
		return context.getContentResolver().update(WinePublishPendingTable.uri, values, "_id= " + rowId, null) > 0;
	}
	
	/**
	 * True when there is no media or when any entry reports hasFileUrl; false only when every
	 * entry lacks a file URL.
	 */
	public boolean needsUpload() {
		if (mediaList == null || mediaList.size() == 0) {
			return true;
		}
		
		for (int i = 0, size = mediaList.size(); i < size; ++i) {
			MediaData media = mediaList.get(i);
			if (media.hasFileUrl()) {
				return true;
			}
		}
		
		return false;
	}
	
	public PublishData() {}

	public PublishData(String content, String price, int storeCount, boolean forwardLimited) {
		this.content = content;
		this.price = price;
		this.storeCount = storeCount;
		this.forwardLimited = forwardLimited;
		// The timestamp is fixed at construction and reused as post and update time.
		publishTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Reads must stay in the same order as writeToParcel; publishTimes, fileMd5, longTextUrl and
	 * hidden are not parcelled and come back at their defaults.
	 */
	private PublishData(Parcel in) {
		rowId = in.readInt();
		publishType = in.readInt();
		mediaList = new ArrayList<MediaData>();
		in.readList(mediaList, PublishData.class.getClassLoader());
		content = in.readString();
		price = in.readString();
		storeCount = in.readInt();
		forwardReward = in.readParcelable(PublishData.class.getClassLoader());
		forwardLimited = (in.readInt() == 1);
		publishTimestamp = in.readLong();
		location = in.readParcelable(PublishData.class.getClassLoader());
		mucRecruit = in.readParcelable(PublishData.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rowId);
		dest.writeInt(publishType);
		dest.writeList(mediaList);
		dest.writeString(content);
		dest.writeString(price);
		dest.writeInt(storeCount);
		dest.writeParcelable(forwardReward, 0);
		dest.writeInt(forwardLimited ? 1 : 0);
		dest.writeLong(publishTimestamp);
		dest.writeParcelable(location, 0);
		dest.writeParcelable(mucRecruit, 0);
	} 
	
	public String toJson() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("sdid", AccountUtils.getNumAccount());

		if (!TextUtils.isEmpty(content)) {
			// Without a long-text URL the full content is sent; with one, the URL is sent and only
			// the first 1000 characters go inline.
			if (TextUtils.isEmpty(longTextUrl)) {
				jsonObject.put("content", content);
			}
			else {
				jsonObject.put("longTextUrl", longTextUrl);
				jsonObject.put("content", content.substring(0, 1000));
			}
		}

		if (mediaList != null && !mediaList.isEmpty()) {
			if (publishType == 1) {
				JSONArray jsonImages = new JSONArray();
				for (int i = 0, size = mediaList.size(); i < size; ++i) {
					MediaData item = mediaList.get(i);
					if (item instanceof ImageData) {
						ImageData imageItem = (ImageData) item;
						JSONObject jsonImage = new JSONObject();
						jsonImage.put("url", imageItem.getFileUrl());
						jsonImage.put("thumburl", imageItem.getThumbnailUrl());
						JSONObject jsonParams = new JSONObject();
						jsonParams.put("width", imageItem.width);
						jsonParams.put("height", imageItem.height);
						jsonParams.put("thumbWidth", imageItem.thumbWidth);
						jsonParams.put("thumbHeight", imageItem.thumbHeight);
						jsonParams.put("imageType", imageItem.imageType);
						// The size parameters are nested as a JSON string, not as an object.
						jsonImage.put("parameter",jsonParams.toString());
						jsonImages.put(jsonImage);
					}
				}
				jsonObject.put("images", jsonImages);
				
			} else if (publishType == 2) {
				// Only the first entry is used, and only if it is a VideoData; url and thumburl
				// come from its fileUrl and thumbUrl, both set by setUploadPaths.
				if (mediaList.get(0) instanceof VideoData) {
					VideoData videoItem = (VideoData) mediaList.get(0);
					jsonObject.put("url", videoItem.getRemoteUrl());
					jsonObject.put("thumburl", videoItem.getLocalPath());
				}
			}
		}
		 
		if (forwardReward != null) {
			jsonObject.put("forwardReward", forwardReward.toJsonObject());
		 }
		
		// Price and storeCount are sent together only when hasPrice holds; a put failure is logged
		// so the rest of the body is still built.
		if (hasPrice()) {
			try {
				jsonObject.put("price", price);
				jsonObject.put("storeCount", storeCount);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Always present, as 1 when forwarding is limited and 0 otherwise.
		jsonObject.put("forwardLimit", forwardLimited ? 1 : 0);
		
		if (location != null) {
			jsonObject.put("position", location.toJsonObject());
		}
		
		// Recruit info is wrapped as extension.groupChatInfo rather than placed at the top level.
		if (mucRecruit != null){
			JSONObject extension = new JSONObject();
			extension.put("groupChatInfo", mucRecruit.toJsonObject());
			jsonObject.put("extension",extension);
		}

		return jsonObject.toString();
	}
}
