/*
 * Holds one attachment row in fields that can be filled from a content provider cursor, from a
 * JSON string or through setters, and turns them back into ContentValues for an insert or update
 * and into a JSON string. toContentValues writes only the single-attachment columns and skips
 * nulls and negative ints, so a partly filled record can update a row without clearing its other
 * columns. The JSON form also carries the row id, the upload flags and the group arrays, which the
 * table never stores. fromJson reads the same keys that toJson writes, and neither one handles the
 * tag. The array setters and getters store and return the caller's arrays as they are, so the
 * caller and the record share them.
 */
package com.quararex.youni.attachment.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One attachment row, which can also be serialized to and from JSON. Column and JSON keys spell
 * "mine_type", and the JSON key for the short thumbnail url is "wap_short_url".
 */
public final class AttachmentRecord implements Serializable {

    /**
     * A fixed serialVersionUID stops Java serialization from deriving one from the class shape, so
     * stored records can still be read back after compatible changes to the class.
     */
    private static final long serialVersionUID = -1232197813223232433L;
    
    /**
     * Stays 0 on a new record until setId or fromJson sets it; AttachmentDao.update builds the row
     * uri from this value, so it must be set before an update.
     */
    private long id;
    private boolean isGroup = false;
    /**
     * Kept as a string even though setMessageId takes a long; the cursor constructor and fromJson
     * store whatever text they find, which toContentValues then leaves out if it is not a number.
     */
    private String messageId;
    /**
     * The four group arrays only travel through toJson and fromJson; toContentValues ignores them,
     * so they never reach the table.
     */
    private long[] groupMessageIds;
    private long[] groupRecordIds;
    private String[] groupFilenames;
    private boolean[] groupUploadResults;
    /**
     * Has a setter but no getter, so it is only read back through the JSON form, where it is
     * written as 1 or 0.
     */
    private boolean uploadResult;
    /**
     * AttachmentDao.delete compares this value with "img" and "audio" to decide which directories
     * lose the attachment's files.
     */
    private String mimeType;
    private String filename;
    private String localPath;
    private String serverUrl;
    private String thumbnailLocalPath;
    private String thumbnailShortUrl;
    private String thumbnailServerUrl;
    private String resourceId;
    /**
     * The value -1 marks a size that toContentValues leaves out; other negative sizes are still
     * written.
     */
    private int fileSize;
    private int status;
    private int boxType;
    private int transferChannel;
    private int playTimeDuration;
    private int imageWidth;
    private int imageHeight;
    /**
     * Not a table column and not a JSON key, so it lives only in memory and in Java serialization.
     */
    private String tag;
    
    /**
     * All strings start as null and all ints as 0, so a record that only gets setFilename("a.jpg")
     * yields ContentValues with filename plus the seven int columns at 0, and no message_id.
     */
    public AttachmentRecord() {
    }
    
    /**
     * The cursor must contain every column read here, because getColumnIndex returns -1 for a
     * missing one. The row id is not read here, so callers set it themselves.
     */
    public AttachmentRecord(Cursor cursor) {
        messageId = cursor.getString(cursor.getColumnIndex("message_id"));
        mimeType = cursor.getString(cursor.getColumnIndex("mine_type"));
        filename = cursor.getString(cursor.getColumnIndex("filename"));
        localPath = cursor.getString(cursor.getColumnIndex("local_path"));
        serverUrl = cursor.getString(cursor.getColumnIndex("server_url"));
        thumbnailLocalPath = cursor.getString(cursor.getColumnIndex("thumbnail_local_path"));
        thumbnailShortUrl = cursor.getString(cursor.getColumnIndex("thumbnail_short_url"));
        thumbnailServerUrl = cursor.getString(cursor.getColumnIndex("thumbnail_server_url"));
        // The int columns are read with getInt, so each field takes whatever number the provider
        // returns for that column.
        fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        boxType = cursor.getInt(cursor.getColumnIndex("box_type"));
        transferChannel = cursor.getInt(cursor.getColumnIndex("transfer_channel"));
        playTimeDuration = cursor.getInt(cursor.getColumnIndex("play_time_duration"));
        imageWidth = cursor.getInt(cursor.getColumnIndex("image_width"));
        imageHeight = cursor.getInt(cursor.getColumnIndex("image_height"));
        resourceId = cursor.getString(cursor.getColumnIndex("resource_id"));
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    public boolean isGroup() {
        return isGroup;
    }

    /**
     * Sets whether this record stands for a group of attachments.
     */
    public void setGroup(boolean g) {
        this.isGroup = g;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The id is stored as its decimal string, for example 123 becomes "123".
     */
    public void setMessageId(long messageId) {
        // A negative id keeps its sign, for example -5 becomes "-5", which still parses in
        // toContentValues and is written.
        this.messageId = messageId + "";
    }
    
    public long[] getGroupMessageIds() {
        return groupMessageIds;
    }

    public void setGroupMessageIds(long[] messageIds) {
        this.groupMessageIds = messageIds;
    }
    
    public long[] getGroupRecordIds() {
        return groupRecordIds;
    }

    public void setGroupRecordIds(long[] groupRecordIds) {
        this.groupRecordIds = groupRecordIds;
    }

    public String[] getGroupFilenames() {
        return groupFilenames;
    }

    public void setGroupFilenames(String[] groupFilenames) {
        this.groupFilenames = groupFilenames;
    }
    
    public void setGroupUploadResults(boolean[] groupUploadResults) {
        this.groupUploadResults = groupUploadResults;
    }

    /**
     * Throws if setGroupUploadResults was not called first or the index is out of range.
     */
    public void setGroupUploadResult(int index, boolean uploadResult) {
        this.groupUploadResults[index] = uploadResult;
    }
    
    public void setUploadResult(boolean uploadResult) {
        this.uploadResult = uploadResult;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setThumbnailLocalPath(String thumbnailLocalPath) {
        this.thumbnailLocalPath = thumbnailLocalPath;
    }

    public String getThumbnailShortUrl() {
        return thumbnailShortUrl;
    }

    public void setThumbnailShortUrl(String thumbnailShortUrl) {
        this.thumbnailShortUrl = thumbnailShortUrl;
    }

    public String getThumbnailServerUrl() {
        return thumbnailServerUrl;
    }

    public void setThumbnailServerUrl(String thumbnailServerUrl) {
        this.thumbnailServerUrl = thumbnailServerUrl;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setBoxType(int boxType) {
        this.boxType = boxType;
    }

    /**
     * The argument is ignored, and the channel always becomes 0.
     */
    public void setTransferChannel(int transferChannel) {
        this.transferChannel = 0;
    }

    public int getPlayTimeDuration() {
        return playTimeDuration;
    }

    public void setPlayTimeDuration(int playTimeDuration) {
        this.playTimeDuration = playTimeDuration;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
    
    /**
     * Null strings and negative ints are left out, so an update does not overwrite those columns.
     * fileSize is only left out at exactly -1.
     */
    public ContentValues toContentValues() {
        // Starts empty, so only the keys put below are sent; the provider leaves any column
        // without a key as it is on update.
        ContentValues values = new ContentValues();
        // message_id is only written when it parses as a number (the app's own messages have
        // negative ids), so a null or non-numeric id does not overwrite the stored value.
        boolean numeric = false;
        try {
            // Long.parseLong throws NumberFormatException for null as well as for text such as
            // "12a"; the parsed number is thrown away and only the original string is written, so
            // "007" is stored as "007".
            Long.parseLong(messageId);
            numeric = true;
        } catch (Exception e) {
        }
        if (numeric) {
            values.put("message_id", messageId);
        }
        if (mimeType != null) {
            values.put("mine_type", mimeType);
        }
        if (filename != null) {
            values.put("filename", filename);
        }
        if (localPath != null) {
            values.put("local_path", localPath);
        }
        if (serverUrl != null) {
            values.put("server_url", serverUrl);
        }
        if (thumbnailLocalPath != null) {
            values.put("thumbnail_local_path", thumbnailLocalPath);
        }
        if (thumbnailShortUrl != null) {
            values.put("thumbnail_short_url", thumbnailShortUrl);
        }
        if (thumbnailServerUrl != null) {
            values.put("thumbnail_server_url", thumbnailServerUrl);
        }
        if (resourceId != null) {
            values.put("resource_id", resourceId);
        }
        // A new record has every int field at 0, so all of them are written as 0 unless they are
        // set to a negative value.
        if (fileSize != -1) {
            // The check is for exactly -1, so a fileSize of -5 is written as -5 while a status of
            // -5 is skipped.
            values.put("file_size", fileSize);
        }
        // These checks use >= 0, so 0 counts as a real value and is written, while any negative
        // number marks the column as unset.
        if (status >= 0) {
            values.put("status", status);
        }
        if (boxType >= 0) {
            values.put("box_type", boxType);
        }
        if (transferChannel >= 0) {
            values.put("transfer_channel", transferChannel);
        }
        if (playTimeDuration >= 0) {
            values.put("play_time_duration", playTimeDuration);
        }
        if (imageWidth >= 0) {
            values.put("image_width", imageWidth);
        }
        if (imageHeight >= 0) {
            values.put("image_height", imageHeight);
        }
        return values;
    }
    
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    
    /**
     * The record id and the upload results go into the JSON even though toContentValues never
     * writes them. The tag is left out.
     */
    public String toJson() {
        // The keys mirror the column names except record_id and wap_short_url, and fromJson reads
        // them back under the same names.
        JSONObject json = new JSONObject();
        try {
            // Written even when it is still 0, so a record that was never inserted reads back with
            // id 0.
            json.put("record_id", id);
            json.put("message_id", messageId);
            json.put("mine_type", mimeType);
            json.put("filename", filename);
            json.put("local_path", localPath);
            json.put("server_url", serverUrl);
            json.put("thumbnail_local_path", thumbnailLocalPath);
            json.put("wap_short_url", thumbnailShortUrl);
            json.put("thumbnail_server_url", thumbnailServerUrl);
            json.put("file_size", fileSize);
            json.put("status", status);
            // JSONObject.put with a null value removes the key, so null string fields are simply
            // absent from the output.
            json.put("box_type", boxType);
            json.put("transfer_channel", transferChannel);
            json.put("play_time_duration", playTimeDuration);
            json.put("image_width", imageWidth);
            json.put("image_height", imageHeight);
            json.put("resource_id", resourceId);
            // Booleans become 1 or 0 here, and fromJson turns any value above 0 back into true, so
            // 2 gives true and -1 gives false.
            json.put("upload_result", uploadResult ? 1 : 0);
            // A null array leaves its key out, while an empty array is written as [], so fromJson
            // then replaces the field with a zero-length array instead of keeping the old one.
            if (groupUploadResults != null) {
                JSONArray jGroupUploadResult = new JSONArray();
                for (boolean result : groupUploadResults) {
                    jGroupUploadResult.put(result ? 1 : 0);
                }
                json.put("group_upload_result", jGroupUploadResult);
            }
            if (groupMessageIds != null) {
                JSONArray jGroupMessageIds = new JSONArray();
                // The loop variable shadows the id field, so each value written is an element of
                // the array and never the record id.
                for (long id : groupMessageIds) {
                    jGroupMessageIds.put(id);
                }
                json.put("group_message_ids", jGroupMessageIds);
            }
            json.put("is_group", isGroup ? 1 : 0);
            if (groupRecordIds != null) {
                JSONArray jGroupRecordIds = new JSONArray();
                for (long id : groupRecordIds) {
                    jGroupRecordIds.put(id);
                }
                json.put("group_record_ids", jGroupRecordIds);
            }
            if (groupFilenames != null) {
                JSONArray jGroupFilenames = new JSONArray();
                for (String name : groupFilenames) {
                    jGroupFilenames.put(name);
                }
                json.put("group_filenames", jGroupFilenames);
            }
        } catch (JSONException e) {
            // Whatever was put before the exception is still returned as a string.
            e.printStackTrace();
        }
        return json.toString();
    }
    
    /**
     * Only keys that are present overwrite fields, so missing keys keep their current values. Any
     * failure is only logged and leaves the fields parsed so far in place.
     */
    public void fromJson(String jsonStr) {
        try {
            // A string that is not a JSON object throws JSONException here, before any field has
            // changed.
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("record_id")) {
                // Read with getLong, so the full long range of a row id survives the round trip
                // from toJson.
                id = json.getLong("record_id");
            }
            if (json.has("message_id")) {
                // getString also accepts a number and returns its text, so a message_id written as
                // 123 comes back as "123".
                messageId = json.getString("message_id");
            }
            if (json.has("mine_type")) {
                mimeType = json.getString("mine_type");
            }
            if (json.has("filename")) {
                filename = json.getString("filename");
            }
            if (json.has("local_path")) {
                localPath = json.getString("local_path");
            }
            if (json.has("server_url")) {
                serverUrl = json.getString("server_url");
            }
            if (json.has("thumbnail_local_path")) {
                thumbnailLocalPath = json.getString("thumbnail_local_path");
            }
            if (json.has("wap_short_url")) {
                thumbnailShortUrl = json.getString("wap_short_url");
            }
            if (json.has("thumbnail_server_url")) {
                thumbnailServerUrl = json.getString("thumbnail_server_url");
            }
            if (json.has("file_size")) {
                // getInt throws JSONException when the value is not a number, and every field
                // parsed before that point keeps its new value.
                fileSize = json.getInt("file_size");
            }
            if (json.has("status")) {
                status = json.getInt("status");
            }
            if (json.has("box_type")) {
                boxType = json.getInt("box_type");
            }
            if (json.has("transfer_channel")) {
                transferChannel = json.getInt("transfer_channel");
            }
            if (json.has("play_time_duration")) {
                playTimeDuration = json.getInt("play_time_duration");
            }
            if (json.has("image_width")) {
                imageWidth = json.getInt("image_width");
            }
            if (json.has("image_height")) {
                imageHeight = json.getInt("image_height");
            }
            if (json.has("upload_result")) {
                // Any value above 0 counts as a successful upload, matching the 1 or 0 that toJson
                // writes.
                uploadResult = json.getInt("upload_result") > 0;
            }
            if (json.has("resource_id")) {
                resourceId = json.getString("resource_id");
            }
            if (json.has("group_upload_result")) {
                // The cast throws ClassCastException when the key holds something other than an
                // array; the second catch logs it like a JSON error.
                JSONArray jGroupUploadResult = (JSONArray) json.get("group_upload_result");
                int length = jGroupUploadResult.length();
                // A new array of the JSON length replaces the old one, so an earlier group array
                // of a different size is dropped, not merged.
                groupUploadResults = new boolean[length];
                for (int i = 0; i < length; i++) {
                    groupUploadResults[i] = jGroupUploadResult.getInt(i) > 0;
                }
            }
            if (json.has("group_message_ids")) {
                JSONArray jGroupMessageIds = (JSONArray) json.get("group_message_ids");
                int length = jGroupMessageIds.length();
                groupMessageIds = new long[length];
                for (int i = 0; i < length; i++) {
                    // Message ids are read with getInt, so values beyond the int range are cut
                    // down, unlike the record ids below, which use getLong.
                    groupMessageIds[i] = jGroupMessageIds.getInt(i);
                }
            }
            if (json.has("is_group")) {
                // Read after the group arrays above, but the order does not matter, because no
                // step here depends on isGroup.
                isGroup = json.getInt("is_group") > 0;
            }
            if (json.has("group_record_ids")) {
                JSONArray jGroupRecordIds = (JSONArray) json.get("group_record_ids");
                int length = jGroupRecordIds.length();
                groupRecordIds = new long[length];
                for (int i = 0; i < length; i++) {
                    // getLong keeps the full long range, so record ids survive the round trip from
                    // toJson.
                    groupRecordIds[i] = jGroupRecordIds.getLong(i);
                }
            }
            if (json.has("group_filenames")) {
                JSONArray jGroupFilenames = (JSONArray) json.get("group_filenames");
                int length = jGroupFilenames.length();
                groupFilenames = new String[length];
                for (int i = 0; i < length; i++) {
                    // Each array element is read as a string, so a number in the array comes back
                    // as its decimal text.
                    groupFilenames[i] = jGroupFilenames.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Catches anything else thrown while parsing, such as a failed cast, so fromJson never
            // passes an exception up to its caller.
            e.printStackTrace();
        }
    }
}
