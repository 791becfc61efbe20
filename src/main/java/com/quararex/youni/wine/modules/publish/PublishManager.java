/*
 * Publishes text, image and video posts without waiting for the network. publish saves placeholder
 * resource rows under up to four "upload later" keys, saves the pending record and starts
 * YouniService. uploadPendingPublish takes the newest pending record and, by type, posts it
 * directly or hands it to PublishUploader, then restarts the service for the next record. A
 * successful callback deletes the pending record, renames its placeholder rows through
 * saveResourceKeys and fires notifyPublishSuccess. A failed one either keeps the record for a
 * retry or removes it and its placeholders through deleteUploadKeys. Private-feed support is
 * cached in a static field backed by SharedPreferences.
 */
package com.quararex.youni.wine.modules.publish;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.messageitem.ChatItem;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.messageitem.WineMessage;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.HttpRequestSender;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.providers.WinePublishPendingContracts;
import com.quararex.youni.providers.WineResourceContracts;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.ImagePostResponse;
import com.quararex.youni.wine.api.PostImageRequest;
import com.quararex.youni.wine.api.PostTextRequest;
import com.quararex.youni.wine.api.PostVideoRequest;
import com.quararex.youni.wine.api.TextPostResponse;
import com.quararex.youni.wine.api.VideoPostResponse;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.publish.data.ImageData;
import com.quararex.youni.wine.modules.publish.data.MediaData;
import com.quararex.youni.wine.modules.publish.data.PublishData;
import com.quararex.youni.wine.modules.publish.data.VideoData;
import com.quararex.youni.wine.modules.trialaward.TrialAwardService;
import com.quararex.youni.wine.storage.ResourceDao;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates local-first publishing: a post is written to the pending table and to placeholder
 * resource rows, then uploaded one record at a time by the sync service, and on success the
 * placeholder keys are rewritten to their final keys.
 */
public final class PublishManager {

    /**
     * Set once in the constructor to the application-wide context and shared by every callback
     * created by this singleton.
     */
    Context context;

    /**
     * Lazily created singleton; getInstance has no synchronization, so two threads racing on first
     * use can each build an instance.
     */
    private static PublishManager instance = null;

    /** 缓存私有动态的配置信息 */
    private static int privateFeedFlag = -1;
    /**
     * When the flag is -1, nothing has been read yet. This default of 0 is used both when
     * preferences lack the key and when the server config omits it.
     */
    private static int privateFeedDefault = 0;

    /**
     * Holds the application context, never an Activity, so the singleton does not keep a screen
     * alive.
     */
    private PublishManager() {
        context = AppContext.getInstance();
    }

    public static PublishManager getInstance() {
        if (instance == null) {
            instance = new PublishManager();
        }
        return instance;
    }

    /**
     * Writes the post locally on a background thread and returns at once; the actual upload is
     * started afterwards through startSyncService.
     */
    public final void publish(final PublishData data) {

        BackgroundTask sendToDbTask = new BackgroundTask(){

            @Override
            protected Object runInBackground(Object... params) {
                // Called before the resource is built, on the background thread, so the main
                // thread does no image work.
                data.recycleImages();
                WineResource resource = null;
                // Maps publish type 0/1/2 (text/image/video) to request type 1/2/3; any other type
                // yields no resource and nothing is saved.
                switch (data.getPublishType()) {
                case 0: // text
                    resource = data.toPublishRequest(1);
                    break;
                case 1: // image
                    resource = data.toPublishRequest(2);
                    break;
                case 2: // video
                    resource = data.toPublishRequest(3);
                    break;
                default:
                    break;
                }
                if (resource == null) {
                    // An unknown type still reports success but saves nothing, sends no broadcast
                    // and starts no upload.
                    return true;
                }

                // Every post gets a placeholder on the user's own timeline; saveResourceKeys later
                // finds it by publish timestamp plus this key.
                ResourceDao.replaceResource(context,
                        "key_myself_timeline_upload_later", resource);

                // 有价格都需要写 trade
                if (data.hasPrice()) {
                    // The same resource object is stored under a second key, so the post can also
                    // appear in the trade list. The trade placeholder exists only when a price is
                    // set, the same condition saveResourceKeys and deleteUploadKeys check.
                    ResourceDao.replaceResource(context,
                            "key_myself_trade_upload_later", resource);
                }

                // 有地址都需要写 near
                if (data.hasLocation()) {
                    // The location condition here must stay in step with the matching checks in
                    // saveResourceKeys and deleteUploadKeys, or placeholder rows would be left
                    // behind or searched for in vain.
                    ResourceDao.replaceResource(context,
                            "key_feed_timeline_near_resources_upload", resource);
                }
                // 都保存 双向关注的
                ResourceDao.replaceResource(context,
                        "key_feed_timeline_dual_relation_upload_later", resource);
                // The pending record is saved after the placeholders, so by the time the sync
                // service picks it up the rows it will rename already exist.
                data.saveToDb(context);

                // This is a system-wide broadcast through Context.sendBroadcast, unlike the local
                // broadcast sent after a successful upload.
                context.sendBroadcast(new Intent("ACTION_NEW_FEED_POST_IN_BACKGROUND"));

                // Starting the service from inside the task guarantees the upload begins only
                // after every local row is written.
                startSyncService();
                
                return true;
            }
            
        };
        // start returns at once, so publish() returns before anything is saved.
        sendToDbTask.start(new Void[0]);
        
    }

    /**
     * 开始全部异步发送（上传）任务
     */
    public void startSyncService() {
        // The action string and the is_async extra set to true are what YouniService receives for
        // this request.
        Intent serviceIntent = new Intent("action_wine_sync_publish");
        serviceIntent.setClass(context, YouniService.class);
        serviceIntent.putExtra("is_async", true);
        context.startService(serviceIntent);
    }
    
    /**
     * 上传一条待发送的记录
     */
    public void uploadPendingPublish() {
        // Without a network this returns without restarting the service, so pending records wait
        // until startSyncService is called again.
        if (!ViewUtils.isNetworkAvailable(context)) {
            return;
        }
        // 取一条待发送的数据
        Cursor c = context.getContentResolver().query(WinePublishPendingContracts.WinePublishPendingTable.uri,
                PublishData.columns, null, null, "publish_timestamp desc limit 1");
        // The sort argument carries "limit 1", so the provider returns only the pending record
        // with the newest publish timestamp. Newer posts are sent before older ones.
        if (null != c) {
            try {
                // An empty pending table ends the chain, because startSyncService is only called
                // inside this branch.
                if (c.moveToFirst()) {
                    final PublishData data = new PublishData();
                    data.loadFromCursor(c);
                    switch (data.getPublishType()) {
                        case 0: // text
                            String content = data.getContent();
                            // Text over 1000 characters is uploaded separately first and the post
                            // carries only the returned URL.
                            if (content.length() > 1000) {
                                // The returned URL is stored on data before the request is built,
                                // so PostTextRequest and the later content_resource_url update
                                // both see it.
                                data.longTextUrl = WineTextUploader
                                        .uploadTextAndGetUrl(context, content);
                            }

                            PostTextRequest r = new PostTextRequest(data);
                            HttpRequestSender requestTask = new HttpRequestSender(context, r);
                            requestTask.setListener(new ResultCallback(){

                                @Override
                                public void onResult(BaseRequest request, BaseResponse result) {
                                    TextPostResponse response = (TextPostResponse)result;
                                    int resultCode = response.getResultCode();
                                    if (resultCode == 0) {
                                        // Rows are renamed only if this call actually removed the
                                        // pending record, so a duplicate success callback does not
                                        // process the same post twice.
                                        boolean res = data.deleteFromDb(context);
                                        if (res) {
                                            ContentValues values = new ContentValues();
                                            // The server's timestamp becomes both the post time
                                            // and the update time of the stored resource.
                                            values.put("resource_id", response.getResourceId());
                                            values.put("resource_post_time", response.getTimestamp());
                                            values.put("resource_update_time", response.getTimestamp());
                                            if (!TextUtils.isEmpty(data.longTextUrl)) {
                                                values.put(
                                                        "content_resource_url",
                                                        data.longTextUrl);
                                            }
                                            // values carries the server id and times.
                                            // saveResourceKeys adds the final key column to it for
                                            // each placeholder row it renames.
                                            saveResourceKeys(data, values, response.getResourceId());

                                            notifyPublishSuccess(data, "text", response.getResourceId());
                                        }
                                    }
                                    else {
                                        EventLogger.logEvent(context, "publish_post_fail", null, "text: " + resultCode + ", " + response.getResultMessage());
                                        // A retryable failure keeps the record when
                                        // incrementPublishTimes succeeds; otherwise the record and
                                        // its placeholder rows are discarded.
                                        boolean retryable = data.isRetryable();
                                        if (retryable) {
                                            // When the counter is incremented, the record stays in
                                            // the pending table and a later sync picks it up
                                            // again. Returning here skips the deletion below.
                                            if (data.incrementPublishTimes(context)) {
                                                return;
                                            }
                                        }
                                        boolean res = data.deleteFromDb(context);
                                        if (res) {
                                            deleteUploadKeys(data);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled() {
                                }});
                            requestTask.execute();
                            break;
                        
                        // Video and image share this branch. The type only matters again inside
                        // dispatchUpload.
                        case 2: // video
                        case 1: // image
                            ArrayList<MediaData> media = data.getMediaList();
                            // A null or empty media list sends nothing and leaves the record in
                            // the pending table.
                            if (media != null && media.size() != 0) {
                                // A single image takes the older path: posted directly if it
                                // already has a server URL, otherwise uploaded first by
                                // PublishUploader.
                                if (1 == media.size() && media.get(0) instanceof ImageData) { // 之前的单图
                                    ImageData imageData = (ImageData) media.get(0);
                                    if (imageData.hasFileUrl()) {
                                        uploadImage(data);
                                    }
                                    else {
                                        PublishUploader.getInstance().uploadSingleImage(data, imageData);
                                    }
                                }
                                else if (data.needsUpload()) {
                                    dispatchUpload(data);
                                }
                                else {
                                    PublishUploader.getInstance().uploadMultiMedia(data);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The service is restarted after each record is dispatched, so records are
                    // handled one per pass, newest first.
                    startSyncService();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * 上传图像或video-file到wine后台服务器
     */
    protected final void dispatchUpload(final PublishData data) {
        // For a video post, the first media item is taken to be the video and cast to VideoData.
        if (data.getPublishType() == 2) { // video
            final VideoData videoData = (VideoData) data.getMediaList().get(0);
            PostVideoRequest r = new PostVideoRequest(data);
            HttpRequestSender requestTask = new HttpRequestSender(context, r);
            requestTask.setListener(new ResultCallback(){

                @Override
                public void onResult(BaseRequest request, BaseResponse result) {
                    VideoPostResponse response = (VideoPostResponse)result;
                    int resultCode = response.getResultCode();
                    if (resultCode == 0) {
                        // As in the text path, placeholders are renamed only when this call
                        // actually removed the pending record.
                        boolean res = data.deleteFromDb(context);
                        if (res) {
                            ContentValues values = new ContentValues();
                            values.put("resource_id", response.getResourceId());
                            values.put("resource_post_time", response.getTimestamp());
                            values.put("resource_update_time", response.getTimestamp());
                            saveResourceKeys(data, values, response.getResourceId());
                        
                            // The video is moved to cache before the segment list is built, so the
                            // saved segments reflect the file's new location.
                            videoData.moveToCache(context);
                            values = new ContentValues();
                            // updateResourceRecord matches on resource_id, which saveResourceKeys
                            // has just written. The segment update therefore reaches every renamed
                            // row of this post.
                            ResourceDao.putSegments(values, PublishData.toUploadItems(data.getMediaList()));
                            updateResourceRecord(response.getResourceId(), values);

                            notifyPublishSuccess(data, "video", response.getResourceId());
                        }
                    }
                    else {
                        EventLogger.logEvent(context, "publish_post_fail", null, "video: " + resultCode + ", " + response.getResultMessage());
                        boolean retryable = data.isRetryable();
                        if (retryable) {
                            if (data.incrementPublishTimes(context)) {
                                return;
                            }
                        }
                        // Failure handling matches the text path. A retry that increments the
                        // counter keeps the record, and otherwise the record and its placeholders
                        // are removed.
                        boolean res = data.deleteFromDb(context);
                        if (res) {
                            deleteUploadKeys(data);
                        }
                    }
                }

                @Override
                public void onCancelled() {
                }});
            requestTask.execute();
        }
        else { // 目前只能是图片
            // Every type other than 2 is treated as an image post here.
            uploadImage(data);
        }
    }
    
    protected final void uploadImage(final PublishData data) {
      final PostImageRequest r = new PostImageRequest(data);
      HttpRequestSender requestTask = new HttpRequestSender(context.getApplicationContext(), r);
      requestTask.setListener(new ResultCallback(){

          @Override
          public void onResult(BaseRequest request, BaseResponse result) {
              ImagePostResponse response = (ImagePostResponse)result;
              int resultCode = response.getResultCode();
              if (resultCode == 0) {
                  boolean res = data.deleteFromDb(context);
                  if (res) {
                      ContentValues values = new ContentValues();
                      values.put("resource_id", response.getResourceId());
                      values.put("resource_post_time", response.getTimestamp());
                      values.put("resource_update_time", response.getTimestamp());
                      saveResourceKeys(data, values, response.getResourceId());
                      
                      // Caches the local files of each image so the feed can show them without
                      // downloading again.
                      for (int i = 0, count = data.getMediaList().size(); i < count; i++) {
                          MediaData media = data.getMediaList().get(i);
                          if (media instanceof ImageData) {
                              ((ImageData)media).cacheFiles(context);
                          }
                      }
                      
                      values = new ContentValues();
                      ResourceDao.putSegments(values, PublishData.toUploadItems(data.getMediaList()));
                      // The "parameter" column that putSegments may set is dropped so this update
                      // does not overwrite that column of the stored resource.
                      values.remove("parameter");
                      updateResourceRecord(response.getResourceId(), values);
                                            
                      // "image" is the resource type recorded in the success message for this
                      // post.
                      notifyPublishSuccess(data, "image", response.getResourceId());
                  }
              }
              else {
                  EventLogger.logEvent(context, "publish_post_fail", null, "image: " + resultCode + ", " + response.getResultMessage());
                  boolean retryable = data.isRetryable();
                  if (retryable) {
                      if (data.incrementPublishTimes(context)) {
                          return;
                      }
                  }
                  // Placeholder rows are deleted only if this call removed the pending record.
                  // This keeps a repeated failure callback from deleting twice.
                  boolean res = data.deleteFromDb(context);
                  if (res) {
                      deleteUploadKeys(data);
                  }
              }
          }

          @Override
          public void onCancelled() {
          }});
      requestTask.execute();
  }
    
    /**
     * Runs only after a successful post: ends trials, refreshes the feed, and inserts a "post"
     * message for the current account.
     */
    private void notifyPublishSuccess(PublishData data, String sourceType, String resourceId) {
        // 发送成功提示，text跟其他发送都不同
        if (data.getMucRecruit() != null) {
            // The success toast is shown only for posts that carry a recruit object. Other posts
            // get no toast here.
            AppContext.showToast(R.string.publish_toast_success,
                    Toast.LENGTH_SHORT);
        }

        if (data.getMucRecruit() != null) {
            // The recruit's id selects which group trial ends.
            TrialAwardService.endGroupTrial(AppContext.getInstance(), data.getMucRecruit().id);
        }

        // A post with a location ends the topic trial keyed by the new server resource id.
        if (data.getLocation() != null) {
            TrialAwardService.endTopicTrial(AppContext.getInstance(), resourceId);
        }

        // This local broadcast reaches only receivers inside the app, while the broadcast at the
        // end of the method is system-wide.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("action_new_feed_post"));

        WineMessage message = new WineMessage();
        // The message is attributed to the current account, with the action "post", the target
        // "friend" and the resource type passed in by the caller.
        message.sourceId = AccountUtils.getNumAccount();
        message.action = "post";
        message.target = "friend";
        message.resourceType = sourceType;
        message.sourceName = context.getString(R.string.wine_yncm_source_name_myself);
        NotificationHelper.insertMessage(context, (ChatItem) message);
        // The flag is stored as the string "true", not as a boolean.
        AppContext.putPreference("wine_has_new_published", "true");
        context.sendBroadcast(new Intent("ACTION_NEW_FEED_POST_IN_BACKGROUND_COMPLETE"));
    }
    
    /**
     * 保存资源Keys
     * @param data
     * @param values
     * @param resourceId
     */
    private void saveResourceKeys(PublishData data, ContentValues values, String resourceId) {
        // Handles each placeholder key in turn. It finds the row by publish timestamp and "upload
        // later" key, records its _id, sets the final key and updates the row by _id, falling back
        // to the timestamp-and-key filter. The same values object is reused across blocks, so each
        // block overwrites the key put by the one before, while resource_id and the times stay the
        // same.
        ContentResolver cr = context.getContentResolver();
        Uri uri = WineResourceContracts.WineResourceTable.uri;
        // 搜索 发送到 自己时间线后传的，直接找到 转换key到最终发布到key

        long timelineId = -1;
        Cursor c = null;
        try {
            // Placeholders are matched by publish timestamp plus key, so two posts with the same
            // timestamp would share rows.
            c = cr.query(uri, new String[] { "_id" }, "resource_post_time = "
                    + data.getPublishTimestamp() + " AND key"
                    + "= ?", new String[] { "key_myself_timeline_upload_later" }, null);
            if (c != null && c.moveToFirst()) {
                // The id is kept for the cleanup at the end, where this row is excluded from
                // deletion.
                timelineId = c.getLong(0);
                // The cursor is closed early so the row can be updated. The finally block checks
                // isClosed and does not close it twice.
                c.close();
                values.put("key", "key_feed_timeline");
                // An id of 0 or less updates by the timestamp-and-key filter instead of by _id.
                if (timelineId > 0) {
                    cr.update(uri,
                            values,
                            "_id = " + timelineId, null);
                } else {
                    // 换掉
                    cr.update(uri,
                            values,
                            "resource_post_time = "
                                    + data.getPublishTimestamp() + " AND key"
                                    + "= ?",
                            new String[] { "key_myself_timeline_upload_later" });
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }

        // 如果 交易数据存在，则超级替换
        long tradeId = -1;
        // Trade placeholders exist only for priced posts, matching the condition in publish.
        if (data.hasPrice()) {
            try {
                c = cr.query(uri, new String[] { "_id" }, "resource_post_time = "
                        + data.getPublishTimestamp() + " AND key"
                        + "= ?", new String[] { "key_myself_trade_upload_later" }, null);
                if (c != null && c.moveToFirst()) {
                    tradeId = c.getLong(0);
                    c.close();
                    values.put("key", "key_feed_trade_friends");
                    if (tradeId > 0) {
                        cr.update(uri,
                                values,
                                "_id = " + tradeId,
                                null);
                    } else {
                        // 换掉
                        cr.update(uri,
                                values,
                                "resource_post_time = "
                                        + data.getPublishTimestamp() + " AND key"
                                        + "= ?", new String[] { "key_myself_trade_upload_later" });
                    }
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                    c = null;
                }
            }
        }

        // 如果 附近流数据存在，则超级替换
        long nearId = -1;
        // Near placeholders exist only for posts with a location, matching the condition in
        // publish.
        if (data.hasLocation()) {
            try {
                c = cr.query(uri, new String[] { "_id" }, "resource_post_time = "
                        + data.getPublishTimestamp() + " AND key"
                        + "= ?", new String[] { "key_feed_timeline_near_resources_upload" }, null);
                if (c != null && c.moveToFirst()) {
                    nearId = c.getLong(0);
                    c.close();
                    values.put("key",
                            "key_feed_timeline_near_resources");
                    if (nearId > 0) {
                        cr.update(uri,
                                values,
                                "_id = " + nearId,
                                null);
                    } else {
                        // 换掉
                        cr.update(uri,
                                values,
                                "resource_post_time = "
                                        + data.getPublishTimestamp() + " AND key"
                                        + "= ?",
                                new String[] { "key_feed_timeline_near_resources_upload" });
                    }
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                    c = null;
                }
            }
        }
        // 如果 双向关注信息流数据存在，则超级替换

        long relationId = -1;
        // The dual-relation placeholder is written for every post, so this block runs without a
        // condition.
        try {
            c = cr.query(uri, new String[] { "_id" }, "resource_post_time = "
                    + data.getPublishTimestamp() + " AND key"
                    + "= ?", new String[] { "key_feed_timeline_dual_relation_upload_later" }, null);
            if (c != null && c.moveToFirst()) {
                relationId = c.getLong(0);
                c.close();
                values.put("key",
                        "key_feed_timeline_dual_relation");
                // This branch tests timelineId rather than relationId.
                if (timelineId > 0) {
                    cr.update(uri,
                            values,
                            "_id = " + relationId, null);
                } else {
                    // 换掉
                    cr.update(uri,
                            values,
                            "resource_post_time = "
                                    + data.getPublishTimestamp() + " AND key"
                                    + "= ?", new String[] { "key_feed_timeline_dual_relation_upload_later" });
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }

        
        // 删除残留
        if (timelineId > 0 || tradeId > 0 || nearId > 0) {
            String where = "resource_id = ? ";
            // An id stays -1 when no row was found, so "> -1" adds an exclusion only for rows that
            // were actually located.
            if (timelineId > -1) {
                where += " AND _id <> " + timelineId;
            }
            if (tradeId > -1) {
                where += " AND _id <> " + tradeId;
            }
            if (nearId > -1) {
                where += " AND _id <> " + nearId;
            }
            if (relationId > -1) {
                where += " AND _id <> " + relationId;
            }
            cr.delete(uri, where,
                        new String[] { resourceId });
        }
    }
    
    /**
     * 更新資源記錄
    * @param resourceId
    * @param values
    */
    private void updateResourceRecord(String resourceId, ContentValues values) {
        ContentResolver cr = context.getContentResolver();
        // The filter matches by server resource id, so every row renamed by saveResourceKeys for
        // this post is updated.
        cr.update(WineResourceContracts.WineResourceTable.uri, values, "resource_id = ?", new String[] { resourceId });
    }

    /**
     * 删除待上传记录
     * 
     * @param data
     */
    protected final void deleteUploadKeys(PublishData data) {
        // Removes the same placeholder keys that publish wrote, under the same price and location
        // conditions, matched by publish timestamp.
        context.getContentResolver().delete(WineResourceContracts.WineResourceTable.uri,
                "resource_post_time = "
                + data.getPublishTimestamp() + " AND key= ?",
                new String[] { "key_myself_timeline_upload_later" });

        if (data.hasPrice()) {
            context.getContentResolver().delete(WineResourceContracts.WineResourceTable.uri,
                    "resource_post_time = "
                            + data.getPublishTimestamp() + " AND key= ?",
                    new String[] { "key_myself_trade_upload_later" });
        }
        if (data.hasLocation()) {
            context.getContentResolver().delete(WineResourceContracts.WineResourceTable.uri,
                    "resource_post_time = "
                            + data.getPublishTimestamp() + " AND key= ?",
                    new String[] { "key_feed_timeline_near_resources_upload" });
        }
        context.getContentResolver().delete(WineResourceContracts.WineResourceTable.uri,
                "resource_post_time = ? AND key= ?",
                new String[] { String.valueOf(data.getPublishTimestamp()),
                        "key_feed_timeline_dual_relation_upload_later" });
    }

    /**
     * 缓存私有动态的支持结果
     * 
     * 该结果会缓存到SP中
     * 
     * @param context
     * @param value
     */
    public static void applyPrivateFeedConfig(Context context, JSONObject value) {
        SharedPreferences prefs = PreferencesHelper.getUiPreferences(context);
        // The key "is_suport_private_feed" is used exactly as spelled, both in the server config
        // and in preferences.
        if (value.has("is_suport_private_feed")) {
            // 如果值存在，则写入到配置文件和内部变量内
            try {
                // A non-integer value throws JSONException here, which leaves both the stored
                // preference and the cached flag unchanged.
                int valueFlag = value.getInt("is_suport_private_feed");
                // commit writes synchronously, so the new value is on disk before the static flag
                // changes.
                prefs.edit().putInt("is_suport_private_feed", valueFlag).commit();
                privateFeedFlag = valueFlag;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // 如果值不存在，则删除原有配置，并将变量重新设置为默认值
            if (prefs.contains("is_suport_private_feed")) {
                prefs.edit().remove("is_suport_private_feed")
                        .commit();
            }
            // Resetting to 0 makes isPrivateFeedSupported report false until a config containing
            // the key arrives.
            privateFeedFlag = privateFeedDefault;
        }
    }
    
    /**
     * 返回私有动态是否被支持
     * @param context
     * @return
     */
    public static boolean isPrivateFeedSupported(Context context) {
        // Preferences are read only while the flag is -1. After that, the static value is used
        // until applyPrivateFeedConfig changes it.
        if (privateFeedFlag == -1) {
            privateFeedFlag = PreferencesHelper.getUiPreferences(context)
                    .getInt("is_suport_private_feed", privateFeedDefault);
        }
        // Only the value 1 counts as supported; the default of 0 or any other number means
        // unsupported.
        return (privateFeedFlag == 1);
    }
}
