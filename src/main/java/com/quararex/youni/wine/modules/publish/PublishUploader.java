/*
 * Uploads a publish item's media to the server in numbered segments, keeping a per-file segment
 * counter in a content-provider table so that an interrupted transfer resumes where it stopped.
 * For a multi-media post, items that share a local path are sent once: the unique files and a
 * config file go into one zip, the zip is sent segment by segment, and the returned media list is
 * mapped back by position onto every item with that path. A single image is sent the same way
 * without a zip. Each segment loop ends on a nonzero result code, on a final result, after the
 * last segment, or once publishData.hidden is true. Failures are logged, and the item is deleted
 * unless it is retryable and its publish count can be raised.
 */
package com.quararex.youni.wine.modules.publish;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpRequestSender;
import com.quararex.youni.providers.WineUploadBreakContracts.WineUploadBreakTable;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.Md5Util;
import com.quararex.youni.wine.api.ImageSegmentRequest;
import com.quararex.youni.wine.api.ImageUploadResult;
import com.quararex.youni.wine.api.MediaListResponse;
import com.quararex.youni.wine.api.MultiSegmentRequest;
import com.quararex.youni.wine.modules.publish.data.ConfigWriter;
import com.quararex.youni.wine.modules.publish.data.ImageData;
import com.quararex.youni.wine.modules.publish.data.MediaData;
import com.quararex.youni.wine.modules.publish.data.PublishData;
import com.quararex.youni.wine.modules.publish.data.VideoData;
import com.quararex.youni.wine.storage.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PublishUploader {

    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static PublishUploader instance;
    /**
     * Application context used for every content-provider query, HTTP request and event log in
     * this class.
     */
    private Context context = AppContext.getInstance();

    private PublishUploader() {
    }

    public static PublishUploader getInstance() {
        if (instance == null) {
            instance = new PublishUploader();
        }
        return instance;
    }

    /**
     * Deduplicates the media by file path, zips the unique files, sends the zip segment by
     * segment, and on a non-empty response copies the remote URLs back onto every item before
     * passing publishData to dispatchUpload.
     */
    protected final void uploadMultiMedia(PublishData publishData) {
        ArrayList<MediaData> allMediaData = publishData.getMediaList();
        HashMap<String, ArrayList<MediaData>> uploadMap = new HashMap<String, ArrayList<MediaData>>(); // the images may be the same, we don't need to upload all
        ArrayList<MediaData> uploadList = new ArrayList<MediaData>();
        int numAllMedia = allMediaData.size();
        // Groups items by path: for paths a, b, a the map becomes {a:[m0,m2], b:[m1]} and
        // uploadList becomes [m0,m1].
        for (int i = 0; i < numAllMedia; i++) {
            MediaData mediaData = allMediaData.get(i);
            String filePath = mediaData.getFilePath();
            if (uploadMap.containsKey(filePath)) {
                uploadMap.get(filePath).add(mediaData);
            } else {
                ArrayList<MediaData> list = new ArrayList<MediaData>();
                list.add(mediaData);
                uploadMap.put(filePath, list);
                // uploadList keeps the first item for each path in original order, and response
                // entry i is later matched to uploadList entry i, so this order must stay the
                // order used when zipping.
                uploadList.add(mediaData);
            }
        }

        File zipFile = buildZipFile(context, uploadList, publishData);
        if (zipFile != null) {
            String filePath = zipFile.getAbsolutePath();
            MultiSegmentRequest request = new MultiSegmentRequest(filePath);
            // Returns the next segment to send: 1 for a file with no record, or the stored count
            // plus one when resuming.
            int uploadedCount = initUploadRecord(context, filePath, publishData.getRowId());
            request.setPackageSeq(uploadedCount);
            int totalNum = request.getTotalPackageNum();
            // Segments run from the start value through totalNum inclusive; with a stored count of
            // 1 and totalNum 3, segments 2 and 3 are sent.
            while (uploadedCount <= totalNum && !publishData.hidden) {
                request.setPackageSeq(uploadedCount);
                MediaListResponse response = (MediaListResponse) new HttpRequestSender(context,
                        request).execute();
                int code = response.resultCode;
                // The break record is kept here, so if the item survives reportUploadFail a later
                // attempt resumes from the stored segment.
                if (code != 0) {
                    publishData.hidden = true;
                    String errMsg = "multiMedia_seg: " + code + ", " + response.getErrorMessage();
                    reportUploadFail(publishData, zipFile, errMsg);
                    return;
                }

                // An empty list means the server is waiting for more segments; only after the last
                // segment is it a failure.
                if (response.mediaList == null || response.mediaList.isEmpty()) {
                    if (request.getPackageSeq() == totalNum) {
                        deleteUploadRecord(context, filePath);
                        publishData.hidden = true;
                        String errMsg = "multiMedia_seg empty";
                        reportUploadFail(publishData, zipFile, errMsg);
                        return;
                    } else {
                        // Stores the segment just sent, so a restart begins at the following one.
                        updateUploadedCount(context, filePath, request.getPackageSeq());
                    }
                } else {
                    /*
                     * uploading successfully, set the url and update db.
                     */
                    deleteUploadRecord(context, filePath);
                    // The break record is already gone at this point, so any failure below
                    // restarts the upload from segment 1.
                    int numResponse = response.mediaList.size();
                    int numRequest = uploadList.size();
                    // A count mismatch would break the index mapping below, so it is treated as a
                    // failure.
                    if (numResponse != numRequest) {
                        final String errmsg = "multiMedia_seg size";
                        reportUploadFail(publishData, zipFile, errmsg);
                        return;
                    }

                    // For each response entry, copies the URLs and sizes onto every item that
                    // shares the matching local path; an item is updated only when its type
                    // matches the response entry's type.
                    for (int i = 0; i < numResponse; i++) {
                        MediaData resMedia = response.mediaList.get(i);
                        String localPath = uploadList.get(i).getFilePath();
                        ArrayList<MediaData> sameMediaList = uploadMap.get(localPath);
                        int numSame = sameMediaList.size();
                        for (int j = 0; j < numSame; j++) {
                            MediaData sameMedia = sameMediaList.get(j);
                            if (sameMedia instanceof ImageData && resMedia instanceof ImageData) {
                                ((ImageData) sameMedia).setRemoteUrls(
                                        ((ImageData) resMedia).getFileUrl(),
                                        ((ImageData) resMedia).getThumbnailUrl());
                                ((ImageData) sameMedia).setSizes(
                                        ((ImageData) resMedia).width,
                                        ((ImageData) resMedia).height,
                                        ((ImageData) resMedia).thumbWidth,
                                        ((ImageData) resMedia).thumbHeight);
                            } else if (sameMedia instanceof VideoData
                                    && resMedia instanceof VideoData) {
                                ((VideoData) sameMedia).setUploadPaths(
                                        ((VideoData) resMedia).getRemoteUrl(),
                                        ((VideoData) resMedia).getLocalPath());
                            }
                        }
                    }
                    // The zip is deleted only after the results have been copied; the next step
                    // runs only if the media content was saved.
                    zipFile.delete();
                    if (publishData.updateMediaContent(context)) {
                        PublishManager.getInstance().dispatchUpload(publishData);
                    }
                    return;
                }
                // Advances to the next segment after an empty, non-final response.
                uploadedCount++;
            }
        } else {
            // A null zip means the config could not be written, zipping failed, or the zip's MD5
            // could not be saved.
            final String errmsg = "multiMedia_seg zip";
            reportUploadFail(publishData, null, errmsg);
        }
    }

    /**
     * Uses the same segment protocol for one image, keyed by its local path; a non-empty image URL
     * in the result marks completion.
     */
    protected final void uploadSingleImage(PublishData publishData, ImageData imageData) {
        String filePath = imageData.getLocalPath();
        ImageSegmentRequest request = new ImageSegmentRequest(filePath);
        int uploadedCount = initUploadRecord(context, filePath, publishData.getRowId());
        request.setPackageSeq(uploadedCount);
        int totalNum = request.getTotalPackageNum();
        while (uploadedCount <= totalNum && !publishData.hidden) {
            request.setPackageSeq(uploadedCount);
            ImageUploadResult result = (ImageUploadResult) new HttpRequestSender(context, request)
                    .execute();
            int code = result.getResultCode();
            if (code != 0) {
                publishData.hidden = true;
                String errMsg = "singleImage_seg: " + code + ", " + result.getErrorMessage();
                reportUploadFail(publishData, null, errMsg);
                break;
            } else if (!TextUtils.isEmpty(result.getImageUrl())) {
                deleteUploadRecord(context, filePath);
                imageData.setRemoteUrls(result.getImageUrl(), result.getThumbUrl());
                imageData.setSizes(result.getWidth(), result.getHeight(),
                        result.getThumbWidth(), result.getThumbHeight());
                if (publishData.updateMediaContent(context)) {
                    // uploadImage runs only if saving the media content succeeded.
                    PublishManager.getInstance().uploadImage(publishData);
                }
                break;
            } else if (request.getPackageSeq() == totalNum) {
                deleteUploadRecord(context, filePath);
                publishData.hidden = true;
                String errMsg = "singleImage_seg empty";
                reportUploadFail(publishData, null, errMsg);
                break;
            } else {
                // Records progress so a restart resumes at the next segment.
                updateUploadedCount(context, filePath, request.getPackageSeq());
            }
            uploadedCount++;
        }
    }

    /**
     * Logs the failure, then deletes the item when it is not retryable or when
     * incrementPublishTimes returns false; incrementPublishTimes runs only for retryable items,
     * and the upload keys are removed only if the row deletion succeeds.
     */
    private void reportUploadFail(PublishData publishData, File fileToDelete, String errMsg) {
        EventLogger.logEvent(context, "publish_upload_fail", null, errMsg);
        if (!publishData.isRetryable() || !publishData.incrementPublishTimes(context)) {
            if (fileToDelete != null) {
                fileToDelete.delete();
            }
            if (publishData.deleteFromDb(context)) {
                PublishManager.getInstance().deleteUploadKeys(publishData);
            }
        }
    }

    /**
     * Looks up the break record for filePath and returns the segment to send next, inserting a
     * record with count 0 when none exists.
     */
    private static int initUploadRecord(final Context context, String filePath, int pendingId) {
        final String[] selectionArgs = new String[] {
            filePath
        };
        int uploadedCount = 1;
        Cursor cursor = context.getContentResolver().query(
                WineUploadBreakTable.uri, null,
                "file_path = ?", selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Reads the count by column position 5 of the full row, so this depends on the
                // table's column order.
                int readed = cursor.getInt(5);
                uploadedCount = readed + 1;
                // Guards against negative stored counts, and against overflow from
                // Integer.MAX_VALUE, by resetting to segment 1; for example a stored -3 gives -2
                // and becomes 1.
                if (uploadedCount <= 0)
                    uploadedCount = 1;
            } else {
                ContentValues values = new ContentValues();
                values.put("uploaded_PKG_COUNT", 0);
                values.put("file_path", filePath);
                values.put("wine_pending_id", pendingId);
                context.getContentResolver().insert(WineUploadBreakTable.uri, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uploadedCount;
    }

    /**
     * Updates only an existing record for filePath; nothing is inserted if the record is missing.
     */
    private static void updateUploadedCount(final Context context, String filePath, int uploadedCount) {
        final String[] selectionArgs = new String[] {
            filePath
        };
        ContentValues values = new ContentValues();
        values.put("uploaded_PKG_COUNT", uploadedCount);
        context.getContentResolver().update(WineUploadBreakTable.uri, values,
                "file_path = ?", selectionArgs);
    }

    private static void deleteUploadRecord(final Context context, String filePath) {
        final String[] selectionArgs = new String[] {
            filePath
        };
        context.getContentResolver().delete(
                WineUploadBreakTable.uri,
                "file_path = ?", selectionArgs);
    }

    /**
     * Builds the zip of the unique media and a config file, or reuses an existing zip whose MD5
     * matches the one saved on publishData; returns null on any failure.
     */
    private static File buildZipFile(Context context, ArrayList<MediaData> mediaList,
            PublishData publishData) {
        ConfigWriter configWriter = new ConfigWriter();
        ArrayList<File> fileList = new ArrayList<File>();
        int numFile = mediaList.size();
        boolean hasName = false;
        // Collects file names joined by commas, with a video followed by its poster; for a.jpg and
        // v.mp4 with poster p.jpg this gives "a.jpg,v.mp4,p.jpg".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numFile; i++) {
            MediaData mediaData = mediaList.get(i);
            if (mediaData instanceof ImageData) {
                File image = new File(((ImageData) mediaData).getLocalPath());
                configWriter.addImage(image);
                fileList.add(image);
                if (hasName) {
                    sb.append(',');
                } else {
                    hasName = true;
                }
                sb.append(image.getName());
            } else if (mediaData instanceof VideoData) {
                File video = new File(((VideoData) mediaData).getLocalPath());
                // The poster file path comes from getSourceUrl.
                File poster = new File(((VideoData) mediaData).getSourceUrl());
                configWriter.addVideo(video, poster);
                fileList.add(video);
                fileList.add(poster);
                if (hasName) {
                    sb.append(',');
                } else {
                    hasName = true;
                }
                sb.append(video.getName()).append(',').append(poster.getName());
            }
        }

        // The zip name depends only on file names, not directories, so it stays the same across
        // calls with the same files.
        String zipName = Md5Util.md5(sb.toString()) + ".zip";
        File zipFile = new File(StoragePaths.mediaZDir, zipName);
        // Reusing the same zip lets a resumed upload continue with its stored segment counter.
        if (zipFile.exists()) {
            String fileMd5 = Md5Util.md5File(zipFile);
            if (fileMd5 != null && fileMd5.equals(publishData.fileMd5)) {
                return zipFile;
            }
        }

        // The zip is about to be rebuilt, so any old segment counter for this path is dropped to
        // avoid resuming partway into different contents.
        deleteUploadRecord(context, zipFile.getAbsolutePath());
        zipFile.getParentFile().mkdirs();
        File configFile = configWriter.writeConfig();
        if (configFile == null) {
            zipFile = null;
        } else {
            // The config file is added last, after all media entries.
            fileList.add(configFile);
            if (zipFiles(zipFile, fileList)) {
                configFile.delete();
                // The MD5 is saved so that a later call can recognise and reuse this zip; if
                // saving fails, the zip is removed and null is returned.
                publishData.fileMd5 = Md5Util.md5File(zipFile);
                if (!publishData.updateFileMd5(context)) {
                    zipFile.delete();
                    zipFile = null;
                }
            } else {
                zipFile = null;
            }
        }
        return zipFile;
    }

    /**
     * Writes each file as a top-level entry named by its file name; returns true only after every
     * entry is copied and false if opening, reading or writing throws.
     */
    private static boolean zipFiles(File zipFile, ArrayList<File> files) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            // Copies each file in chunks of up to 1024 bytes.
            byte[] buffer = new byte[1024];
            int len = 0;
            for (File file : files) {
                // Each input stream is closed once its entry is written, even if a read or write
                // throws.
                zos.putNextEntry(new ZipEntry(file.getName()));
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                try {
                    while ((len = bis.read(buffer, 0, 1024)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    bis.close();
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing the stream writes the archive's central directory; an error while closing is
            // only printed.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
