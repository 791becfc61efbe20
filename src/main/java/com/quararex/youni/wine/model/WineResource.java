/*
 * Models one shared post with its media, tags, likers, forwarders, latest comments, and forward
 * and download reward details. It is built from a local database cursor row, from a server JSON
 * object plus a type code, or empty. Both parsing constructors fill the plain fields first, pass
 * the extension and reward-output JSON strings (where present) through parseExtension and
 * parseRewardOutput, and finish with buildDynamicItems to derive the summary list. The JSON
 * strings stay in fields so buildRewardOutput, saveGroupChatInfo and setLocation can rewrite them
 * for storage. Instances sort newest first by updateTime.
 */
package com.quararex.youni.wine.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CipherUtils;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.wine.item.WineRecommend;
import com.quararex.youni.wine.modules.lbs.LocationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WineResource implements Serializable, Comparable
{
  public static final String TAG = WineResource.class.getSimpleName();
  private static final long serialVersionUID = 4565231463807086598L;
  public boolean canForward;
  /**
   * Link opened for the post's action; set only by parseExtension, and only when the extension has
   * an actionType key.
   */
  private String actionUrl;
  /**
   * Stays -1 until parseExtension finds an actionType key; getActionType returns it as stored.
   */
  private int actionType;
  /**
   * Holds up to three latest comments from the cursor, or every non-like entry of latestComments
   * from JSON.
   */
  public ArrayList<WineComment> comments;
  public String content;
  public String contentUrl;
  public String createrPhotoUrl;
  public String createrSdid;
  public WineDownloadAward downloadAward;
  /**
   * Raw extension JSON string; parseExtension reads actionType, actionUrl, state and groupChatInfo
   * from it, and saveGroupChatInfo writes groupChatInfo back into it.
   */
  private String extension;
  /**
   * Community type codes from extCommunities. It is null until parsed or until
   * setDefaultExtCommunities sets it; null makes hasExtCommunity false and makes buildRewardOutput
   * omit the array.
   */
  private ArrayList<Integer> extCommunityTypes;
  public String forwarderName;
  public String forwarderPicUrl;
  public String forwarderSdid;
  public String groupChatId;
  public String groupChatName;
  /**
   * JSON string of lng, lat, radius and a nested location object, as written by setLocation and
   * read back by getLocation.
   */
  public String position;
  public float price;
  /**
   * Forward reward JSON whose totalPrice, restPrice, perForwardPrice, rewardUserPrice, validRange,
   * priceType and extCommunities are copied into fields by parseRewardOutput.
   */
  public String rewardOutput;
  public float rewardTotalPrice;
  public String thumbnailUrl;
  public String title;
  /**
   * Cursor rows store tags joined by single spaces, while JSON gives an array; stays null when
   * neither supplies tags.
   */
  public String[] tags;
  public int commentCount;
  /**
   * Summary entries derived by buildDynamicItems; after editing comments, likers or forwardUsers,
   * call rebuildDynamicItems so this list matches them.
   */
  public ArrayList<WineCommentNotice> dynamicItems;
  public ArrayList<WineUser> forwardUsers;
  public int forwardCount;
  public boolean isBackgroundUploading;
  public boolean isForwarded;
  public boolean isLiked;
  public boolean isPromoted;
  public ArrayList<WineUser> likers;
  /**
   * Filled by parseMedia from cursor columns, or from the type-specific JSON fields.
   */
  public ArrayList<WineMedia> medias;
  public long payTime;
  /**
   * Stays null in both parsing constructors.
   */
  public ArrayList<WineRecommend> recommends;
  public String resourceId;
  public int likeCount;
  public int rewardsCount;
  private String createrName;
  public long postTime;
  public long recentCommentTime;
  public long updateTime;
  public int storeCount;
  public int type;
  public float totalPrice;
  public float restPrice;
  public float perForwardPrice;
  public float rewardUserPrice;
  /**
   * Read with a default of 1 from JSON; isPriceTypeFixed treats only 2 as fixed.
   */
  private int priceType;
  public int validTimeline;
  public float validRange;

  /**
   * Sorts in descending updateTime order: with this at 100 and another at 200 the result is 1, so
   * the newer item comes first. The cast has no type check, so comparing with a non-WineResource
   * throws ClassCastException.
   */
  public int compareTo(Object another)
  {
    WineResource obj = (WineResource)another;
    if (obj.updateTime == updateTime)
      return 0;

    if (obj.updateTime > updateTime)
      return 1;

    return -1;
  }

  /**
   * Starts with empty lists, forwarding allowed, no action (-1), and no recommendations or
   * community types, ready for the caller to fill in fields.
   */
  public WineResource()
  {
    this.medias = new ArrayList();

    this.likers = new ArrayList();

    this.forwardUsers = new ArrayList();

    this.canForward = true;

    this.comments = new ArrayList();

    this.dynamicItems = new ArrayList();

    this.actionType = -1;

    this.recommends = null;

    this.extCommunityTypes = null;
  }

  /**
   * Reads one row by fixed column indexes, so it depends on the query's column order. Columns 3, 7
   * and 8 serve twice: as title, contentUrl and thumbnailUrl here, and as @-joined media lists in
   * parseMedia.
   */
  public WineResource(Cursor cursor)
  {
    this.medias = new ArrayList();
    this.likers = new ArrayList();
    this.forwardUsers = new ArrayList();
    this.canForward = true;
    this.comments = new ArrayList();
    this.dynamicItems = new ArrayList();
    this.actionType = -1;
    this.recommends = null;
    this.extCommunityTypes = null;
    this.resourceId = cursor.getString(2);
    this.type = cursor.getInt(4);
    this.title = cursor.getString(3);
    this.contentUrl = cursor.getString(7);
    this.thumbnailUrl = cursor.getString(8);
    parseMedia(cursor);
    this.createrSdid = cursor.getString(5);
    this.createrName = cursor.getString(15);
    this.createrPhotoUrl = cursor.getString(16);
    this.content = cursor.getString(6);

    // A space-joined tag column becomes the array; an empty or null column leaves tags null.
    String tagStrng = cursor.getString(9);
    if (!TextUtils.isEmpty(tagStrng)) {
      this.tags = tagStrng.split(" ");
    }
    this.postTime = cursor.getLong(10);

    this.updateTime = cursor.getLong(47);
    this.recentCommentTime = cursor.getLong(11);

    this.likeCount = cursor.getInt(12);
    this.rewardsCount = cursor.getInt(61);

    this.commentCount = cursor.getInt(13);

    this.forwardCount = cursor.getInt(14);

    this.position = cursor.getString(18);

    this.forwarderSdid = cursor.getString(19);
    this.forwarderName = cursor.getString(20);
    this.forwarderPicUrl = cursor.getString(21);

    this.price = cursor.getFloat(48);
    this.storeCount = cursor.getInt(49);
    this.payTime = cursor.getLong(50);

    this.validTimeline = cursor.getInt(45);

    this.rewardTotalPrice = cursor.getFloat(62);
    this.rewardOutput = cursor.getString(63);

    // Runs after validTimeline is read from column 45. Whenever the reward JSON parses, its
    // validTimeline (or 0 if that key is absent) replaces the column value.
    parseRewardOutput(this.rewardOutput);

    this.extension = cursor.getString(42);

    // Sets the action, promotion and group chat fields from the extension string just read.
    parseExtension(this.extension);

    String downloadAwardString = cursor.getString(43);
    if (!TextUtils.isEmpty(downloadAwardString)) {
      try {
        // A malformed award string is logged and leaves no award.
        this.downloadAward = new WineDownloadAward(downloadAwardString);
      } catch (JSONException e) {
        e.printStackTrace();
        this.downloadAward = null;
      }
    }

    // column 40 holds the state flags as a bit mask
    this.isLiked = ((cursor.getInt(40) & 0x1) == 1);
    this.isForwarded = ((cursor.getInt(40) & 0x2) == 2);

    // canForward comes only from bit 0x4, overriding the true default set above; bit 0x8 gives the
    // direction flag.
    this.canForward = ((cursor.getInt(40) & 0x4) == 4);
    this.isDirectionStrange = ((cursor.getInt(40) & 0x8) == 8);

    // Likers are stored as sdid : nickname pairs joined by @. For "a : Ann@b : Bob" two users
    // result, while an entry lacking " : " is skipped.
    String likerStrs = cursor.getString(51);
    if (!TextUtils.isEmpty(likerStrs)) {
      String[] likerStr = likerStrs.split("@");
      this.likers = new ArrayList();
      for (int i = 0; i < likerStr.length; i++) {
        String[] likerPairs = likerStr[i].split(" : ");
        if ((likerPairs != null) && (likerPairs.length > 1)) {
          WineUser user = new WineUser(likerPairs[0]);
          user.nickname = likerPairs[1];
          this.likers.add(user);
        }
      }
    }
    // Forwarders use the same sdid : nickname pairs joined by @ as likers.
    String forwardUserStrs = cursor.getString(41);
    if (!TextUtils.isEmpty(forwardUserStrs)) {
      String[] forwardUserStr = forwardUserStrs.split("@");
      this.forwardUsers = new ArrayList();
      for (int i = 0; i < forwardUserStr.length; i++) {
        String[] forwarderPairs = forwardUserStr[i].split(" : ");
        if ((forwarderPairs != null) && (forwarderPairs.length > 1)) {
          WineUser user = new WineUser(forwarderPairs[0]);
          user.nickname = forwarderPairs[1];
          this.forwardUsers.add(user);
        }
      }

    }

    // Three fixed column groups hold up to three latest comments. Each group is added only when
    // its id column is non-empty, which keeps the comment order 0, 1, 2.
    String latestCommentId0 = cursor.getString(22);
    if (!TextUtils.isEmpty(latestCommentId0)) {
      WineComment comment = new WineComment();
      comment.commentId = latestCommentId0;
      comment.sdid = cursor.getString(23);
      comment.setUserName(cursor.getString(26));
      comment.userPicUrl = cursor.getString(27);
      comment.content = cursor.getString(24);
      comment.timestamp = cursor.getLong(25);
      // The reply target column holds sdid@name. The literal text null as the sdid means no target
      // user, and a value without @ leaves both target fields unset.
      String[] commentObjectParts = cursor.getString(52).split("@");
      if ((commentObjectParts != null) && (commentObjectParts.length > 1)) {
        comment.toSdid = commentObjectParts[0];
        if (comment.toSdid.equals("null")) {
          comment.toSdid = null;
        }
        comment.toUserName = commentObjectParts[1];
      }
      comment.type = cursor.getInt(58);
      comment.parameter = cursor.getString(53);
      comment.sourceId = this.resourceId;
      // subType is derived from parameter, so parameter must be assigned first.
      comment.subType = WineComment.parseSubType(comment.parameter);
      this.comments.add(comment);
    }
    String latestCommentId1 = cursor.getString(28);
    if (!TextUtils.isEmpty(latestCommentId1)) {
      WineComment comment = new WineComment();
      comment.commentId = latestCommentId1;
      comment.sdid = cursor.getString(29);
      comment.setUserName(cursor.getString(32));
      comment.userPicUrl = cursor.getString(33);
      comment.content = cursor.getString(30);
      comment.timestamp = cursor.getLong(31);
      String[] commentObjectParts = cursor.getString(54).split("@");
      if ((commentObjectParts != null) && (commentObjectParts.length > 1)) {
        comment.toSdid = commentObjectParts[0];
        if (comment.toSdid.equals("null")) {
          comment.toSdid = null;
        }
        comment.toUserName = commentObjectParts[1];
      }
      comment.type = cursor.getInt(59);
      comment.parameter = cursor.getString(55);
      comment.sourceId = this.resourceId;
      comment.subType = WineComment.parseSubType(comment.parameter);
      this.comments.add(comment);
    }
    String latestCommentId2 = cursor.getString(34);
    if (!TextUtils.isEmpty(latestCommentId2)) {
      WineComment comment = new WineComment();
      comment.commentId = latestCommentId2;
      comment.sdid = cursor.getString(35);
      comment.setUserName(cursor.getString(38));
      comment.userPicUrl = cursor.getString(39);
      comment.content = cursor.getString(36);
      comment.timestamp = cursor.getLong(37);
      String[] commentObjectParts = cursor.getString(56).split("@");
      if ((commentObjectParts != null) && (commentObjectParts.length > 1)) {
        comment.toSdid = commentObjectParts[0];
        if (comment.toSdid.equals("null")) {
          comment.toSdid = null;
        }
        comment.toUserName = commentObjectParts[1];
      }
      comment.type = cursor.getInt(60);
      comment.parameter = cursor.getString(57);
      comment.sourceId = this.resourceId;
      comment.subType = WineComment.parseSubType(comment.parameter);
      this.comments.add(comment);
    }

    buildDynamicItems(this.likers, this.forwardUsers, this.comments, this.dynamicItems);

    // Runs on every cursor construction; the JSON constructor doesn't call these.
    WineUser.loadVipUsers();
    WineUser.loadOfficialUsers();
  }

  /**
   * Builds from a server object. The type is passed in because the switch below uses it to choose
   * how media is read: 2 reads an images array, 3 a single top-level media, and any other type
   * none. Missing string keys become empty strings through optString rather than null.
   */
  public WineResource(JSONObject jsonObject, int type)
  {
    this.type = type;
    this.medias = new ArrayList();
    this.likers = new ArrayList();
    this.forwardUsers = new ArrayList();
    this.canForward = true;
    this.comments = new ArrayList();
    this.dynamicItems = new ArrayList();
    this.actionType = -1;
    this.recommends = null;
    this.extCommunityTypes = null;
    this.resourceId = jsonObject.optString("resourceId");
    this.createrSdid = jsonObject.optString("createrSdid");
    this.createrName = jsonObject.optString("createrName");
    this.createrPhotoUrl = jsonObject.optString("createrPicUrl");
    this.content = jsonObject.optString("content");
    this.isLiked = jsonObject.optBoolean("liked", false);
    this.isForwarded = jsonObject.optBoolean("forwarded");

    JSONArray tagsArr = jsonObject.optJSONArray("tags");
    // optDouble yields NaN when price is absent, and the float cast keeps NaN.
    this.price = ((float)jsonObject.optDouble("price"));
    this.storeCount = jsonObject.optInt("storeCount");
    this.payTime = jsonObject.optLong("payTime");
    this.extension = jsonObject.optString("extension");
    parseExtension(this.extension);
    // With no default given, a missing canForward key yields false and disables forwarding.
    this.canForward = jsonObject.optBoolean("canForward");
    if (tagsArr != null) {
      int numTags = tagsArr.length();
      this.tags = new String[numTags];
      for (int j = 0; j < numTags; j++) {
        this.tags[j] = tagsArr.optString(j);
      }
    }

    this.postTime = jsonObject.optLong("timestamp");
    this.updateTime = jsonObject.optLong("update_timestamp");

    this.likeCount = jsonObject.optInt("likeCount");
    this.rewardsCount = jsonObject.optInt("rewardsCount");
    this.commentCount = jsonObject.optInt("commentCount");
    this.forwardCount = jsonObject.optInt("forwardCount");
    JSONObject posObject = jsonObject.optJSONObject("position");
    if (posObject != null) {
      // The position object is kept as its JSON text so getLocation can read it.
      this.position = posObject.toString();
    }
    this.forwarderSdid = jsonObject.optString("forwarderSdid");
    this.forwarderName = jsonObject.optString("forwarderName");
    this.forwarderPicUrl = jsonObject.optString("forwarderPicUrl");
    // May be replaced below by the first image url for type 2, or by the top-level url for type 3.
    this.contentUrl = jsonObject.optString("longTextUrl");
    this.isDirectionStrange = (jsonObject.optInt("directionStrange") == 1);

    // the app part of the download reward arrives encoded and encrypted with the stored key
    if ((jsonObject.has("downLoadRewardResourceAppOutput")) && (jsonObject.has("downLoadRewardResourceMoneyOutput")))
      try {
        // Runs only when both reward keys exist. Any decode, decrypt or parse error is logged and
        // leaves downloadAward unset; the money part is passed on as the JSON object it is.
        String downLoadRewardResourceAppOutput = jsonObject.optString("downLoadRewardResourceAppOutput");

        String key = SecurityManager.getStoredDes();
        byte[] data = Base64.decodeBase64(downLoadRewardResourceAppOutput.getBytes());
        downLoadRewardResourceAppOutput = CipherUtils.decrypt(data, key);

        this.downloadAward = new WineDownloadAward(new JSONObject(downLoadRewardResourceAppOutput), jsonObject.optJSONObject("downLoadRewardResourceMoneyOutput"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    switch (this.type) {
    case 2:
      JSONArray jsonMediaArray = jsonObject.optJSONArray("images");
      if (jsonMediaArray != null) {
        // The first image also supplies the post-level thumbnail and content URLs.
        JSONObject jsonMedia = jsonMediaArray.optJSONObject(0);
        if (jsonMedia != null) {
          this.thumbnailUrl = jsonMedia.optString("thumburl");
          this.contentUrl = jsonMedia.optString("url");
        }
        int j = jsonMediaArray.length();
        for (int z = 0; z < j; z++) {
          JSONObject jsonObject2 = jsonMediaArray.optJSONObject(z);
          // Every image, the first included, becomes a media entry with empty strings for missing
          // keys.
          WineMedia media = new WineMedia();
          media.title = jsonObject2.optString("title", "");
          media.contentThumbnailUrl = jsonObject2.optString("thumburl", "");
          media.contentResourceUrl = jsonObject2.optString("url", "");
          media.setParameter(jsonObject2.optString("parameter", ""));
          this.medias.add(media);
        }
      }

      break;
    // Type 3 carries one media item in the top-level fields.
    case 3:
      this.thumbnailUrl = jsonObject.optString("thumburl");
      this.contentUrl = jsonObject.optString("url");

      WineMedia media = new WineMedia();
      media.title = jsonObject.optString("title", "");
      media.contentThumbnailUrl = jsonObject.optString("thumburl", "");
      media.contentResourceUrl = jsonObject.optString("url", "");
      media.setParameter(jsonObject.optString("parameter", ""));
      this.medias.add(media);
    }

    // Replaced here so that likers come only from latestComments entries of type 1; every other
    // entry becomes a comment.
    this.likers = new ArrayList();

    JSONArray commentArray = jsonObject.optJSONArray("latestComments");
    if (commentArray != null) {
      int j = commentArray.length();
      for (int z = 0; z < j; z++) {
        JSONObject obj = commentArray.optJSONObject(z);
        if (obj != null) {
          if (obj.optInt("type") == 1) {
            WineUser user = new WineUser(obj.optString("sdid"));
            user.nickname = obj.optString("userName");
            this.likers.add(user);
          }
          else {
            this.comments.add(new WineComment(obj, this.resourceId));
          }
        }
      }
    }
    // Forward users give sdid, name and picUrl.
    this.forwardUsers = new ArrayList();
    JSONArray forwardArray = jsonObject.optJSONArray("forwardUsers");
    if (forwardArray != null) {
      int j = forwardArray.length();
      for (int z = 0; z < j; z++) {
        JSONObject obj = forwardArray.optJSONObject(z);
        if (obj != null) {
          WineUser user = new WineUser(obj.optString("sdid"));
          user.nickname = obj.optString("name");
          user.headImgUrl = obj.optString("picUrl");
          this.forwardUsers.add(user);
        }
      }

    }

    // As with price, an absent rewardTotalPrice becomes NaN.
    this.rewardTotalPrice = ((float)jsonObject.optDouble("rewardTotalPrice"));
    JSONObject jsonObj = jsonObject.optJSONObject("forwardRewardOutput");
    if (jsonObj != null) {
      this.rewardOutput = jsonObj.toString();
      // Sets totalPrice and the other reward fields, including validTimeline and priceType, from
      // the forward reward object.
      parseRewardOutput(this.rewardOutput);
    }

    // Parsed after forwardRewardOutput, so forwardRewardDetail's validTimeline (default 0) and
    // priceType (default 1) replace what parseRewardOutput set. For example, an output with
    // validTimeline 24 and a detail object lacking that key ends with 0.
    jsonObj = jsonObject.optJSONObject("forwardRewardDetail");
    if (jsonObj != null) {
      String s = jsonObj.toString();
      if (!TextUtils.isEmpty(s)) {
        JSONObject json = null;
        try {
          json = new JSONObject(s);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if ((json != null) && 
          (json != null)) {
          this.validTimeline = json.optInt("validTimeline", 0);

          this.priceType = json.optInt("priceType", 1);
        }

      }

    }

    buildDynamicItems(this.likers, this.forwardUsers, this.comments, this.dynamicItems);
  }

  /**
   * buildDynamicItems only appends, so the list is cleared first.
   */
  public static void rebuildDynamicItems(WineResource resource) {
    resource.dynamicItems.clear();
    buildDynamicItems(resource.likers, resource.forwardUsers, resource.comments, resource.dynamicItems);
  }

  /**
   * Stores the location as a JSON string in position. Out-of-range lng or lat values and negative
   * radius values are omitted, and name parts are nested under "location". On failure, position
   * becomes null.
   */
  public final void setLocation(LocationInfo data)
  {
    JSONObject json = new JSONObject();
    try {
      JSONObject jsonlocInfo = new JSONObject();
      // Only lower bounds are checked: longitude below -180 or latitude below -90 is left out,
      // while larger values are written as given.
      if (data.longitude >= -180.0D) {
        json.put("lng", data.longitude);
      }
      if (data.latitude >= -90.0D) {
        json.put("lat", data.latitude);
      }
      // A negative radius is left out, so getLocation won't set radius.
      if (data.radius >= 0.0D) {
        json.put("radius", data.radius);
      }
      if (data.address != null) {
        if (data.address.country != null) {
          jsonlocInfo.put("countryName", data.address.country);
        }
        if (data.address.adminArea != null) {
          jsonlocInfo.put("adminName", data.address.adminArea);
        }
        if (data.address.locality != null) {
          jsonlocInfo.put("featureName", data.address.locality);
        }
        // The location object is added whenever an address exists, even if none of its three names
        // is set.
        json.put("location", jsonlocInfo);
      }
      this.position = json.toString();
    }
    catch (Exception e) {
      e.printStackTrace();
      this.position = null;
    }
  }

  /**
   * Reverses setLocation by copying each key present into a new LocationInfo. Returns null when
   * position is null or when any step throws, such as on unparsable JSON.
   */
  public final LocationInfo getLocation()
  {
    LocationInfo locationInfo = null;
    if (this.position != null)
    {
      JSONObject json = null;
      try {
        json = new JSONObject(this.position);
        locationInfo = new LocationInfo();

        if (json.has("lng")) {
          locationInfo.longitude = json.getDouble("lng");
        }
        if (json.has("lat")) {
          locationInfo.latitude = json.getDouble("lat");
        }
        if (json.has("radius")) {
          locationInfo.radius = json.getDouble("radius");
        }

        if (json.has("location")) {
          JSONObject locJson = json.getJSONObject("location");

          if (locJson != null)
          {
            if (locJson.has("countryName")) {
              locationInfo.address.country = locJson.getString("countryName");
            }
            if (locJson.has("adminName")) {
              locationInfo.address.adminArea = locJson.getString("adminName");
            }
            if (locJson.has("featureName"))
              locationInfo.address.locality = locJson.getString("featureName");
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        locationInfo = null;
      }
    }
    return locationInfo;
  }

  /**
   * Appends up to three comment entries (type 0) in list order, then one type 1 entry if there are
   * any likers and one type 2 entry if there are any forwarders. For example, 5 comments, 2 likers
   * and no forwarders give 4 entries: comments 0 to 2 and one liker entry. Null or empty lists add
   * nothing.
   */
  private static void buildDynamicItems(ArrayList<WineUser> likers, ArrayList<WineUser> forwarders, ArrayList<WineComment> comments, ArrayList<WineCommentNotice> dynamicItems)
  {
    if ((comments != null) && (comments.size() > 0)) {
      int maxCommentDataItems = comments.size() > 3 ? 3 : comments.size();

      for (int i = 0; i < maxCommentDataItems; i++) {
        WineCommentNotice data = new WineCommentNotice();
        data.type = 0;
        data.comment = comments.get(i);
        data.sdid = comments.get(i).sdid;
        dynamicItems.add(data);
      }
    }

    if ((likers != null) && (likers.size() > 0)) {
      WineCommentNotice data = new WineCommentNotice();
      data.type = 1;
      data.name = null;
      dynamicItems.add(data);
    }

    if ((forwarders != null) && (forwarders.size() > 0)) {
      WineCommentNotice data = new WineCommentNotice();
      data.type = 2;
      data.name = null;
      dynamicItems.add(data);
    }
  }

  /**
   * Empty input or invalid JSON changes nothing. Otherwise every price field is overwritten (0 for
   * missing keys, priceType 1), and extCommunityTypes is replaced only when an extCommunities
   * array exists.
   */
  private void parseRewardOutput(String rewardOutput)
  {
    if (!TextUtils.isEmpty(rewardOutput)) {
      JSONObject json = null;
      try {
        json = new JSONObject(rewardOutput);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if (json != null) {
        JSONObject j_rewardDetail = json;
        if (j_rewardDetail != null) {
          this.totalPrice = ((float)j_rewardDetail.optDouble("totalPrice", 0.0D));
          this.restPrice = ((float)j_rewardDetail.optDouble("restPrice", 0.0D));
          this.perForwardPrice = ((float)j_rewardDetail.optDouble("perForwardPrice", 0.0D));
          this.rewardUserPrice = ((float)j_rewardDetail.optDouble("rewardUserPrice", 0.0D));

          this.validTimeline = json.optInt("validTimeline", 0);

          this.validRange = ((float)j_rewardDetail.optDouble("validRange", 0.0D));
          this.priceType = json.optInt("priceType", 1);
          JSONArray communities = j_rewardDetail.optJSONArray("extCommunities");
          if (communities != null) {
            this.extCommunityTypes = new ArrayList();
            int count = communities.length();
            for (int i = 0; i < count; i++) {
              JSONObject jsonAllowForwardCommunity = communities.optJSONObject(i);
              int type = jsonAllowForwardCommunity.optInt("type");
              this.extCommunityTypes.add(Integer.valueOf(type));
            }
          }
        }
      }
    }
  }

  /**
   * Invalid JSON is logged and ignored. actionType and actionUrl change only when actionType is
   * present, and isPromoted is reassigned whenever the JSON parses, true only for state 1.
   */
  private void parseExtension(String ext) {
    if (!TextUtils.isEmpty(ext)) {
      JSONObject json = null;
      try {
        json = new JSONObject(ext);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if (json != null) {
        if (json.has("actionType")) {
          this.actionType = json.optInt("actionType", -1);
          this.actionUrl = json.optString("actionUrl");
        }

        this.isPromoted = (json.optInt("state", 0) == 1);

        if (json.has("groupChatInfo"))
          try {
            // id is assigned before name is read, so an object with an id but no name leaves
            // groupChatId set and groupChatName unchanged; hasGroupChat then still needs both.
            JSONObject jsonObject = json.getJSONObject("groupChatInfo");
            this.groupChatId = jsonObject.getString("id");
            this.groupChatName = jsonObject.getString("name");
          } catch (JSONException e) {
            e.printStackTrace();
          }
      }
    }
  }

  public final boolean isPromoted()
  {
    return this.isPromoted;
  }
  public final boolean isForwardDisabled() {
    return !this.canForward;
  }
  public final boolean hasTotalReward() {
    return this.totalPrice > 0.0F;
  }
  public final boolean hasRestReward() {
    return this.restPrice > 0.0F;
  }
  /**
   * Each of the title, url, thumbnail and parameter columns holds an @-joined list. If any column
   * is empty, or their split lengths differ, no media is added. For example, titles "a@b" with two
   * urls, two thumbnails and two parameters give two media.
   */
  private void parseMedia(Cursor cursor) {
    String mediaTitleStrs = cursor.getString(3);
    String mediaUrlStrs = cursor.getString(7);
    String mediaUrlThumbStrs = cursor.getString(8);
    String mediaParameterStrs = cursor.getString(17);
    if ((TextUtils.isEmpty(mediaTitleStrs)) || (TextUtils.isEmpty(mediaUrlStrs)) || (TextUtils.isEmpty(mediaUrlThumbStrs)) || (TextUtils.isEmpty(mediaParameterStrs)))
    {
      return;
    }

    String[] mediaTitleStrArr = mediaTitleStrs.split("@");
    String[] mediaUrlStrArr = mediaUrlStrs.split("@");
    String[] mediaUrlThumbStrArr = mediaUrlThumbStrs.split("@");
    String[] mediaParameterStrArr = mediaParameterStrs.split("@");
    if ((mediaTitleStrArr.length != mediaUrlStrArr.length) || (mediaUrlStrArr.length != mediaUrlThumbStrArr.length) || (mediaUrlThumbStrArr.length != mediaParameterStrArr.length))
    {
      return;
    }

    int length = mediaTitleStrArr.length;
    for (int i = 0; i < length; i++) {
      WineMedia media = new WineMedia();

      media.title = nullToEmpty(mediaTitleStrArr[i]);
      media.contentResourceUrl = nullToEmpty(mediaUrlStrArr[i]);
      media.contentThumbnailUrl = nullToEmpty(mediaUrlThumbStrArr[i]);
      media.setParameter(nullToEmpty(mediaParameterStrArr[i]));
      this.medias.add(media);
    }
  }
  // "empty" is the placeholder stored for missing parts
  private static String nullToEmpty(String str) {
    if ((str == null) || (str.equals("empty"))) {
      return "";
    }
    return str;
  }
  public final boolean hasActionUrl() {
    return !TextUtils.isEmpty(this.actionUrl);
  }
  public final String getActionUrl() {
    return this.actionUrl;
  }
  public final int getActionType() {
    return this.actionType;
  }
  public final String getExtension() {
    return this.extension;
  }

  /**
   * True when the list contains type 1 or type 2; a null or empty list, or one holding only other
   * codes, gives false.
   */
  public final boolean hasExtCommunity()
  {
    boolean isAllowCircle = false;
    if (this.extCommunityTypes != null) {
      for (int i = 0; i < this.extCommunityTypes.size(); i++) {
        if (this.extCommunityTypes.get(i).intValue() == 1) {
          isAllowCircle = true;
          break;
        }
      }
    }

    if (!isAllowCircle)
    {
      if (this.extCommunityTypes != null) {
        for (int i = 0; i < this.extCommunityTypes.size(); i++) {
          if (this.extCommunityTypes.get(i).intValue() == 2) {
            isAllowCircle = true;
            break;
          }

        }

      }

    }

    return isAllowCircle;
  }

  /**
   * Replaces any existing list with types 1 and 2, so hasExtCommunity becomes true.
   */
  public final void setDefaultExtCommunities()
  {
    this.extCommunityTypes = new ArrayList();
    this.extCommunityTypes.add(Integer.valueOf(1));
    this.extCommunityTypes.add(Integer.valueOf(2));
  }

  /**
   * Writes the reward fields back to rewardOutput for storage. rewardUserPrice and validRange
   * aren't written, and extCommunities appears only when the list is non-null. On a JSONException
   * rewardOutput keeps its old value.
   */
  public final void buildRewardOutput()
  {
    JSONObject object = new JSONObject();
    try {
      object.put("totalPrice", this.totalPrice);
      object.put("restPrice", this.restPrice);
      object.put("perForwardPrice", this.perForwardPrice);

      if (this.extCommunityTypes != null) {
        JSONArray array = new JSONArray();
        int count = this.extCommunityTypes.size();
        for (int i = 0; i < count; i++) {
          JSONObject item = new JSONObject();
          item.put("type", this.extCommunityTypes.get(i));
          array.put(item);
        }
        object.put("extCommunities", array);
      }

      object.put("priceType", this.priceType);
      object.put("validTimeline", this.validTimeline);

      this.rewardOutput = object.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  public final String getCreaterName() {
    return this.createrName;
  }
  public final void setCreaterName(String name) {
    this.createrName = name;
  }

  /**
   * Set from bit 0x8 of the cursor flags, or from directionStrange equal to 1 in JSON.
   */
  public boolean isDirectionStrange;

  /**
   * All of these must hold: an award exists with a non-empty android name and url, budget remains,
   * and there is no reward user price.
   */
  public final boolean isDownloadRewardAvailable() { if ((this.downloadAward != null) && ((!TextUtils.isEmpty(this.downloadAward.androidName)) && (!TextUtils.isEmpty(this.downloadAward.androidUrl))) && (this.downloadAward.hasRestPrice()) && (!this.downloadAward.hasRewardUserPrice())) {
      return true;
    }
    return false; }

  public final boolean canShowDownloadAward() {
    // True while budget remains, or whenever an award exists and createrSdid matches the current
    // account.
    return (this.downloadAward != null) && ((this.downloadAward.hasRestPrice()) || (this.createrSdid.equals(AccountUtils.getNumAccount())));
  }
  public final boolean isDownloadRewardForOthers() {
    // True only for viewers other than the creator who haven't forwarded, while budget remains.
    return (this.downloadAward != null) && (this.downloadAward.hasRestPrice()) && (!this.isForwarded) && (!this.createrSdid.equals(AccountUtils.getNumAccount()));
  }
  public final boolean hasDownloadAward() {
    return this.downloadAward != null;
  }

  public final void setPriceType(int priceType) {
    this.priceType = priceType;
  }
  public final void setValidTimeline(int validTimeline) {
    this.validTimeline = validTimeline;
  }
  public final boolean isPriceTypeFixed() {
    // Only priceType 2 counts as fixed; parsing defaults to 1, and a fresh instance holds 0.
    return this.priceType == 2;
  }
  public final boolean hasGroupChat() {
    return (!TextUtils.isEmpty(this.groupChatId)) && (!TextUtils.isEmpty(this.groupChatName));
  }
  public final boolean isDirectionStrange() {
    return this.isDirectionStrange;
  }
  public String toString() {
    return "WineResource [mResourceId=" + this.resourceId + ", mTitle=" + this.title + ", mType=" + this.type + ", mResourceCreaterSdid=" + this.createrSdid + ", mResourceCreaterUserName=" + this.createrName + ", mResourceCreaterUserPhotoUrl=" + this.createrPhotoUrl + ", mContentText=" + this.content + ", mContentResourceUrl=" + this.contentUrl + ", mContentThumbnailUrl=" + this.thumbnailUrl + ", mResourceTags=" + Arrays.toString(this.tags) + ", mResourcePostTime=" + this.postTime + ", mResourceUpdateTime=" + this.updateTime + ", mRecentCommentTime=" + this.recentCommentTime + ", mCommentArray=" + this.comments + ", mMediaArray=" + this.medias + ", mIsLiked=" + this.isLiked + ", mIsForwarded=" + this.isForwarded + ", mLikeCount=" + this.likeCount + ", mCommentCount=" + this.commentCount + ", mForwardCount=" + this.forwardCount + ", mPosition=" + this.position + ", mForwarderSdid=" + this.forwarderSdid + ", mForwarderUserName=" + this.forwarderName + ", mForwarderUserPhotoUrl=" + this.forwarderPicUrl + ", mRewordsCount=" + this.rewardsCount + ", mLikerArray=" + this.likers + ", mForwardArray=" + this.forwardUsers + ", mPrice=" + this.price + ", mStoreCount=" + this.storeCount + ", mPayTime=" + this.payTime + ", isBackgroundUploadningResource=" + this.isBackgroundUploading + ", mExtensionText=" + this.extension + ", mRewardTotalPrice=" + this.rewardTotalPrice + ", mForwardRewardTotal=" + this.totalPrice + ", mForwardRewardRest=" + this.restPrice + ", mForwardRewardPer=" + this.perForwardPrice + ", mForwardRewardPaied=" + this.rewardUserPrice + ", mCanForward=" + this.canForward + ", mDynamicItemArray=" + this.dynamicItems + ", mActionType=" + this.actionType + ", mActionUrl=" + this.actionUrl + ", mIsPromoted=" + this.isPromoted + ", mRecommendArray=" + this.recommends + ", mForwardOutArray=" + this.extCommunityTypes + ", mForwardRewardOutPut=" + this.rewardOutput + ", mWineDownloadAwardExtention=" + this.downloadAward + "]";
  }

  /**
   * Merges groupChatInfo into the extension JSON and keeps its other keys. Throws if extension
   * holds invalid JSON. When groupChatId is empty nothing is written, so an existing groupChatInfo
   * stays.
   */
  public final void saveGroupChatInfo() throws JSONException
  {
    JSONObject extensionJson;
    if (TextUtils.isEmpty(this.extension)) {
      extensionJson = new JSONObject();
    } else {
      extensionJson = new JSONObject(this.extension);
    }

    if (!TextUtils.isEmpty(this.groupChatId)) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("id", this.groupChatId);
      jsonObject.put("name", this.groupChatName);
      extensionJson.put("groupChatInfo", jsonObject);
      this.extension = extensionJson.toString();
    }
  }
}
