/*
 * Static helpers that read and write attachment rows through the ContentResolver, using
 * AttachmentContract's content URI. Rows are matched by thumbnail short URL, filename or message
 * id. Each finder turns only the first matching row into an AttachmentRecord and stamps it with
 * the row id parsed from the _id column. update and delete address a single row by appending that
 * id to the content URI, so a record must come from insert or a finder first. delete also removes
 * the files stored for image and audio attachments.
 */
package com.quararex.youni.attachment.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.providers.AttachmentContract;
import com.quararex.youni.utils.FileUtils2;

public final class AttachmentDao {

    public static Uri insert(Context context, AttachmentRecord record) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(AttachmentContract.Attachment.CONTENT_URI, record.toContentValues());
        try {
            // The new row id is taken from path segment 1 of the returned URI, so a path of
            // /items/42 gives 42. If the provider returns a null URI, the NullPointerException is
            // logged, the record's id is left as it was, and null is returned.
            long recordId = Long.parseLong(uri.getPathSegments().get(1));
            record.setId(recordId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return uri;
    }
    
    public static AttachmentRecord findByThumbnailUrl(Context context, String thumbnailShortUrl) {
        AttachmentRecord record = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // A null projection returns all columns, which the record constructor and the lookups
            // below read by name.
            cursor = cr.query(AttachmentContract.Attachment.CONTENT_URI, null,
                            "thumbnail_short_url=?",
                            new String[] {
                                thumbnailShortUrl
                            }, null);
            // On a fresh cursor, moveToNext lands on the first row. Further matching rows are
            // ignored, and when nothing matches the result stays null.
            if (cursor != null && cursor.moveToNext()) {
                record = new AttachmentRecord(cursor);
                long id = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
                record.setId(id);
                // The thumbnail server URL is copied onto the record from its own column, on top
                // of what the constructor reads.
                String thumbnailServerUrl = cursor.getString(cursor.getColumnIndex("thumbnail_server_url"));
                record.setThumbnailServerUrl(thumbnailServerUrl);
            }
        } finally {
            // Closed in finally so the cursor is released even if parsing the id throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return record;
    }

    public static AttachmentRecord findByFilename(Context context, String filename) {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(AttachmentContract.Attachment.CONTENT_URI, null,
                            "filename=?",
                            new String[] {
                                filename
                            }, null);
            if (cursor != null) { 
                if (cursor.moveToNext()) {
                    AttachmentRecord record = new AttachmentRecord(cursor);
                    long id = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
                    record.setId(id);
                    // Returning from inside the try still runs the finally block, so the cursor is
                    // closed on this path too.
                    return record;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null covers both a query with no matching row and a null cursor from the provider.
        return null;
    }
    
    public static AttachmentRecord findByMessageId(Context context, String messageId){
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // Only the first row for this message id is returned, and that is also the only row
            // delete removes.
            cursor = cr.query(AttachmentContract.Attachment.CONTENT_URI, null, "message_id=?", new String[] { messageId }, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    AttachmentRecord record = new AttachmentRecord(cursor);
                    long id = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
                    record.setId(id);
                    return record;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Updates by row id, so the record must already carry its id from insert or a find method.
     * Returns the number of rows changed.
     */
    public static int update(Context context, AttachmentRecord record) {
        ContentResolver cr = context.getContentResolver();
        return cr.update(ContentUris.withAppendedId(AttachmentContract.Attachment.CONTENT_URI, record.getId()), record.toContentValues(), null, null);
    }
    
    public static void delete(Context context, String messageId) {
        // This lookup supplies both the row id to delete and the mime type that decides which
        // files are removed.
        AttachmentRecord record = findByMessageId(context, messageId);
        if (record != null) {
            ContentResolver cr = context.getContentResolver();
            // The row is deleted before its files; if no record matches, nothing is deleted.
            cr.delete(ContentUris.withAppendedId(AttachmentContract.Attachment.CONTENT_URI, record.getId()), null, null);
            if ("img".equals(record.getMimeType())) {
                String filename = record.getFilename();
                if (filename != null) {
                    // For an image, both the full file and its thumbnail are removed by filename.
                    // Mime types other than img and audio keep their files.
                    FileUtils2.deleteFile(filename, AttachmentPaths.attachmentImageDir);
                    FileUtils2.deleteFile(filename, AttachmentPaths.thumbnailDir);
                }
            } else if ("audio".equals(record.getMimeType())) {
                String filename = record.getFilename();
                if (filename != null) {
                    // For audio, only the file in the audio directory is removed.
                    FileUtils2.deleteFile(filename, AttachmentPaths.audioDir);
                }
            }
        }
    }
    
}
