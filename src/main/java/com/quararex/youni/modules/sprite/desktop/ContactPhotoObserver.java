/*
 * Keeps the portraits of the three desktop sprite slots in step with two contact sources: the
 * system address book and the app's own contacts table. register attaches one ContentObserver to
 * each source and then refreshes both at once. After that, each observer collapses its
 * notifications into one delayed task on the handler, and that task runs the matching refresh
 * method. Both refresh methods read each slot's contact id from the sprite settings and compare a
 * stored per-contact version with the current one. On a mismatch they call applyContactPhoto to
 * rebuild the image files, they clear slots whose contact is gone, and at most one sprite-changed
 * notification is sent per refresh.
 */
package com.quararex.youni.modules.sprite.desktop;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.quararex.youni.modules.sprite.setting.ContactPhotoLoader;
import com.quararex.youni.modules.sprite.setting.PortraitFileSaver;
import com.quararex.youni.modules.sprite.setting.SpriteSettings;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.PhoneNumberUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 更新联系人头像
 * 
 *
 */
public final class ContactPhotoObserver {
    /**
     * Created in the constructor with the no-argument Handler, so it is bound to the Looper of the
     * thread that builds this object, and both delayed refresh tasks run on that thread.
     */
    private Handler handler;
    private Context context;
    /**
     * This observer is built while handler is still null, because field initializers run before
     * the constructor assigns it, so callbacks go to whichever thread fires the notification.
     */
    private ContentObserver contactObserver = new ContentObserver(handler) {
        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Repeated notifications within 3 seconds collapse into one refresh.
            handler.removeCallbacks(systemPhotoTask);
            handler.postDelayed(systemPhotoTask, 3000L);
        }
    };


    /**
     * Posted only by contactObserver, so it runs the system address book refresh.
     */
    private Runnable systemPhotoTask = new Runnable() {
        @Override
        public final void run() {
            try {
                refreshSystemPhotos();
            } catch (Exception e) { /** 任务的异常被吞掉 */
            }
        }
    };

    /**
     * Posted only by photoTableObserver, so it runs the app contacts table refresh.
     */
    private Runnable changedPhotoTask = new Runnable() {
        @Override
        public final void run() {
            try {
                refreshChangedPhotos();
            } catch (Exception e) { /** 任务的异常被吞掉 */
            }
        }
    };
    
    /**
     * Uses the same 3-second debounce as contactObserver but a separate task, so a change in one
     * source never postpones the pending refresh of the other.
     */
    private ContentObserver photoTableObserver = new ContentObserver(handler) {
        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handler.removeCallbacks(changedPhotoTask);
            handler.postDelayed(changedPhotoTask, 3000L);
        }
    };
    
    /**
     * Must be called on a thread that has a Looper, because new Handler() takes the current
     * thread's Looper.
     */
    public ContactPhotoObserver(Context context) {
        this.context = context;
        this.handler = new Handler();
    }
    
    /**
     * Passing true for notifyForDescendants makes changes to any row below either URI fire too.
     * The first refreshes run synchronously on the caller's thread: the app table first, then the
     * system address book.
     */
    public final void register() {
        // 注册联系人通讯录
        context.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
        // 注册联系人头像更新
        context.getContentResolver().registerContentObserver(
                YouniContracts.ContactsTable.contactsUri, true, photoTableObserver);
        // 初始加载一次
        refreshChangedPhotos();
        refreshSystemPhotos();
    }
    
    /**
     * Tasks already posted to the handler are not removed here, so a pending refresh can still run
     * once after this returns.
     */
    public final void unregister() {
        context.getContentResolver().unregisterContentObserver(contactObserver);
        context.getContentResolver().unregisterContentObserver(photoTableObserver);
    }
    

    /** 通过联系人表中的头像时间戳变更来修改头像 */
    private void refreshChangedPhotos() {
        Uri localUri = YouniContracts.ContactsTable.contactsUri;
        String[] COLUMNS = new String[] {
                "phone_number", "contact_id", "photo_timestamp"
        };
        SharedPreferences prefs = SpriteSettings.getSettingsPrefs(context);
        boolean isChanged = false;
        // There are three sprite slots (index 0-2); a slot with contact id 0 is empty and is
        // skipped.
        for (int index = 0; index < 3 ; index++) {
            String phoneNumber = SpriteSettings.getIndexedString(prefs, index,
                    "PHONE_NUMBER");
            long contactId = SpriteSettings.getIndexedLong(prefs, index, 
                    "CONTACT_ID");
            if (contactId == 0l) {
                continue;
            }
            
            // Versions are keyed by contact id, not slot index, so two slots holding the same
            // contact share one stored timestamp. A missing key reads as "".
            String recordTimestamp = prefs.getString(
                    "YOUNI_PHOTO_VERSION" + contactId, "");
            // The row is found by matching the sid column against the slot's normalized phone
            // number. The contact id stored in the settings, not the one in the row, keys the
            // version and goes to applyContactPhoto.
            Cursor cursor = context.getContentResolver().query(localUri, COLUMNS, "sid=?",
                    new String[] { PhoneNumberUtils2.normalize(phoneNumber) }, null);
            try {
            // A null cursor or no matching row counts as a deleted contact, and the slot is
            // cleared.
            if ((cursor == null) || (!cursor.moveToFirst())) {
                // 已删除，清除桌面显示
                SpriteSettings.clearContact(context, index);
            } else {
                String _phoneNumber = cursor.getString(0);
                long _contactId = cursor.getLong(1);
                String photoTimestamp = cursor.getString(2);
                // A null timestamp becomes "", so a contact with no stored version and a null
                // column compares "" with "" and is not refreshed.
                if (photoTimestamp == null) {
                    photoTimestamp = "";
                }
                
                if (!recordTimestamp.equals(photoTimestamp)) {
                    // The new version is saved only when a photo was applied, so a contact without
                    // a photo is retried on every refresh, and each retry still sends a change
                    // notification.
                    if (applyContactPhoto(context, index, contactId, true)) {
                        isChanged = true;
                        prefs.edit()
                            .putString("YOUNI_PHOTO_VERSION" + contactId,
                                photoTimestamp)
                            .commit();
                    } else {
                        isChanged = true;
                    }
                }
            }
            } finally { if (cursor != null) { cursor.close(); } }
        }
        // The notification is sent once after all three slots are checked, not once per slot.
        if (isChanged) { SpriteSettings.notifySpriteChanged(context); }
    }

    /** 通过系统通讯录来修改头像 */
    private void refreshSystemPhotos() {
        SharedPreferences prefs = SpriteSettings.getSettingsPrefs(context);
        boolean changed = false;
        
        for (int index=0; index<3; index++) {
            long contactId = SpriteSettings.getIndexedLong(prefs, index,
                    "CONTACT_ID");
            if (contactId == 0l) { continue; }

            Cursor nc = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {
                        ContactsContract.Contacts._ID, // 0
                        ContactsContract.Contacts.PHOTO_ID, // 1
                        ContactsContract.Contacts.DISPLAY_NAME, // 2
                        }, "_id=?", // selection
                    new String[] { String.valueOf(contactId) } // selection args
                    , null); // sortOrder
            // The stored system version defaults to 0. Example: a new contact whose photo row has
            // version 3 compares 0 with 3 and is applied, while one with no photo row matches 0
            // and goes on to the name check.
            int curVersion = prefs.getInt(
                    "SYSTEM_PHOTO_VERSION" + contactId, 0);
            // Reads the key NAME plus the contact id, matching the write below.
            String curName = prefs.getString(
                    "NAME" + contactId, "");
            try {
                if (nc != null && nc.moveToFirst()) {
                    String _name = nc.getString(2);
                    long photoId = nc.getLong(1);
                    // The contact's PHOTO_ID is used as the _id of a Data row, and that row's
                    // DATA_VERSION serves as the photo version.
                    Cursor dc = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] { ContactsContract.Data.DATA_VERSION,
                                        ContactsContract.CommonDataKinds.Photo.PHOTO }, 
                            ContactsContract.Data._ID + "=?", // selection
                            new String[] { String.valueOf(photoId) }, // selection Args
                            null); // sortOrder
                    try {
                        if (dc != null && dc.moveToFirst()) {
                            int photoVersion = dc.getInt(0);
                            // Version 0 stands for having no system photo; a photo disappearing
                            // resets the stored version to 0.
                            if (curVersion != photoVersion ) {
                                // nonEmptyLoad is false and the result is ignored, so a contact
                                // without a photo gets a letter image, and the new version is
                                // stored whether or not files were written.
                                applyContactPhoto(context, index, contactId, false);
                                prefs.edit().putInt("SYSTEM_PHOTO_VERSION"
                                                + contactId, photoVersion).commit();
                                changed = true;
                            }
                        } else if (curVersion != 0) {
                            // The photo row has vanished since the last refresh, so the letter
                            // image is rebuilt and the version goes back to 0.
                            applyContactPhoto(context, index, contactId, false);
                            prefs.edit().putInt("SYSTEM_PHOTO_VERSION"
                                                + contactId, 0).commit();
                            changed = true;
                        } else if (!curName.equals(_name)) {
                            if (_name == null) { _name = ""; }
                            applyContactPhoto(context, index, contactId, false);
                            prefs.edit().putString("NAME"
                                                + contactId, _name).commit();
                        }
                    } finally {
                        if (dc != null) {
                            dc.close();
                        }
                    }
                } else {
                    // 已删除，清除桌面显示
                    SpriteSettings.clearContact(context, index);
                }
            } finally {
                if (nc != null) {
                    nc.close();
                }
            }
        }
        if (changed) {
            SpriteSettings.notifySpriteChanged(context);
        }
    }
    
    
    /** 应用联系人头像到桌面精灵。
     * @param nonEmptyLoad 为true时，若联系人没有头像则不处理
     * @return 是否处理了头像
     */
    public static boolean applyContactPhoto(Context context, int index, long contactId,
            boolean nonEmptyLoad) {
        // A null result from ContactPhotoLoader is treated as having no photo.
        Bitmap photo = ContactPhotoLoader.loadPhoto(context, contactId);
        // With nonEmptyLoad, a missing photo returns false and nothing is written, so the next
        // refresh tries again.
        if (nonEmptyLoad && photo==null) { return false; }// 不处理，等待下次刷新
        
        // Paths are keyed by slot index ("PHOTO_PATH" + index), while the version keys use the
        // contact id.
        SharedPreferences.Editor editor = SpriteSettings.getSettingsPrefs(context).edit();
        // Without a photo, a large letter image and a small ".sprite" circle image are made from
        // the sanitized name.
        if (photo==null) {
            String name = SpriteSettings.getIndexedString(
                    SpriteSettings.getSettingsPrefs(context), index, "NAME");
            // The name is sanitized before drawing. createLargeTextBitmap returns null for an
            // empty name, and only the first character is measured for centring.
            name = DisplayUtils.sanitizeName(name);
            File file = PortraitFileSaver.saveToDesktopDir(SpriteBitmaps.createLargeTextBitmap(context, name));
            // Returning false here stores no path, so the slot keeps whatever PHOTO_PATH it had
            // before.
            if (file == null) { return false; }

            Bitmap bitmap= SpriteBitmaps.createTextBackgroundBitmap(context, name);
            FileOutputStream fos;
            try {
                // The ".sprite" file sits beside the saved portrait and holds the desktop version;
                // the stream is closed after writing.
                fos = new FileOutputStream(file.getAbsolutePath()+".sprite");
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The stored path points at the large letter image, and the small circle image is
            // found by adding ".sprite" to it.
            editor.putString("PHOTO_PATH" + index, file.getAbsolutePath())
                    .commit();
            bitmap.recycle();
        } else {
            // The full-size photo is saved as is. The ".sprite" file gets a circle-cropped copy
            // sized to the shadow resource.
            File file = PortraitFileSaver.saveToDesktopDir(photo);
            // When saving fails, no path is stored, yet the method still returns true.
            if (file != null) {
                editor.putString("PHOTO_PATH" + index,
                        file.getAbsolutePath()).commit();
                Bitmap desktopPhoto = SpriteBitmaps.addCircleShadow(context, photo);
                // photo is recycled only after addCircleShadow has drawn from it, because that
                // call still reads its pixels.
                photo.recycle();
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(file.getAbsolutePath()+".sprite");
                    desktopPhoto.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                desktopPhoto.recycle();
            }
        }
        // Every call that gets past the two early false returns reports true, in both the letter
        // branch and the photo branch.
        return true;
    }
}
