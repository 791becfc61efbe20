/*
 * Loads a contact's photo as a Bitmap, trying the system contacts provider first and the app's own
 * contacts table when that yields nothing decodable. Each source also records the photo's version
 * in the sprite settings preferences, under a key made of a prefix plus the id. The public method
 * chains the two private lookups. Both lookups close their cursor in a finally block and return
 * null when there is no row or no blob.
 */
package com.quararex.youni.modules.sprite.setting;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quararex.youni.providers.YouniContracts;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ContactPhotoLoader {

    /**
     * Returns null only when both sources fail. A system blob that BitmapFactory cannot decode
     * falls through to the provider lookup instead of being returned.
     */
    public static Bitmap loadPhoto(Context context, long id) {
        InputStream is = null;
        Bitmap bmp = null;
        is = loadSystemPhoto(context, id);
        if (is != null) {
            bmp = BitmapFactory.decodeStream(is);
        }
        if (bmp == null) {
            bmp = loadPhotoFromProvider(context, id);
        }
        return bmp;
    }

    /**
     * Reads the photo blob (column 0) and its timestamp string (column 1) from the first row
     * matching contact_id.
     */
    private static Bitmap loadPhotoFromProvider(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri,
                new String[] {
                        "photo", "photo_timestamp"
                }, "contact_id=?", new String[] {
                    String.valueOf(id)
                }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                byte[] photo = cursor.getBlob(0);
                if (photo != null) {
                    String version = cursor.getString(1);
                    SharedPreferences.Editor editor = SpriteSettings.getSettingsPrefs(context).edit();
                    // The version is stored only when a blob exists, and commit writes it
                    // synchronously before decoding.
                    editor.putString("YOUNI_PHOTO" + id, version);
                    editor.commit();
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(photo));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static InputStream loadSystemPhoto(Context context, long id) {
        // Ids of zero or below skip the system query entirely, so such a lookup goes straight to
        // the app's table.
        if (id > 0) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            Uri photoUri = Uri.withAppendedPath(contactUri, "photo");
            Cursor c = context.getContentResolver().query(photoUri,
                    new String[] {
                            "data15", "data_version"
                    }, null, null, null);

            try {
                if (c != null && c.moveToFirst()) {
                    // The version is saved even when the blob is null, so the preference follows
                    // the row rather than the image.
                    int version = c.getInt(1);
                    byte[] data = c.getBlob(0);
                    SharedPreferences.Editor editor = SpriteSettings.getSettingsPrefs(context).edit();
                    editor.putInt("SYSTEM_PHOTO" + id, version);
                    editor.commit();
                    if (data != null) {
                        return new ByteArrayInputStream(data);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
        return null;
    }

}
