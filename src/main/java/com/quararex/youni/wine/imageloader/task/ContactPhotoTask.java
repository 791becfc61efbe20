package com.quararex.youni.wine.imageloader.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.wine.imageloader.ImageDownloader;
import com.quararex.youni.wine.imageloader.ImageFiles;
import com.quararex.youni.wine.imageloader.ImageLoadTask;
import com.quararex.youni.wine.modules.timeline.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class ContactPhotoTask extends ImageLoadTask {
	/**
	 * Column order matters: the blob is read at index 0 and the download url at index 1.
	 */
	private static final String[] PHOTO_PROJECTION = 
			new String[] {
					"photo",
					"photo_timestamp"
			};
	/**
	 * Index 1 holds the photo blob read by loadFromDataTable.
	 */
	private static final String[] DATA_PROJECTION = 
			new String[] {
					ContactsContract.Data.CONTACT_ID,
					ContactsContract.CommonDataKinds.Photo.PHOTO
			};
	
	long contactId;

	
	public ContactPhotoTask(Handler handler, String url, long contactId) {
		super(handler, url);
		
		this.contactId = contactId;
	}
	
	@Override
	protected final Bitmap decodeBitmap(String url) {
		Bitmap bitmap = loadFromDataTable();
		if (bitmap == null) {
			bitmap = loadFromPhotoTable();
		}
		
		return bitmap;
	}
	
	private Bitmap loadFromPhotoTable() {
		Bitmap bitmap = null;
		Cursor c = null;
		ContentResolver cr = AppContextHolder.getContext().getContentResolver();
		
		try {
			c = cr.query(YouniContracts.ContactsTable.contactsUri, PHOTO_PROJECTION, 
					"contact_id=" + contactId, null, null);
			
			if (null == c) {
				return null;
			}
			
			// Only the first matching row is used.
			if (!c.moveToFirst()) {
				return null;
			}
			
			byte[] data = c.getBlob(0);
			if (null != data) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (null != bitmap) {
					return bitmap;
				}
			}
			
			String uri = c.getString(1);
			if (uri != null && !TextUtils.isEmpty(uri)) {
				// Uses the same downloader as network images, which stores the file under
				// ImageFiles.toFile(uri) when storage is mounted.
				bitmap = ImageDownloader.downloadBitmap(uri);
				if (bitmap != null) {
					cacheToPhotoTable(uri);
				}
			}
			
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bitmap;
	}
	
	private void cacheToPhotoTable(String uri) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FileInputStream fis = null;
			try {
				// Reads back the file the downloader cached. If no file was cached, the
				// FileInputStream constructor throws FileNotFoundException, which the outer catch
				// prints, and the table is left unchanged.
				fis = new FileInputStream(ImageFiles.toFile(uri));
				StreamUtils.copyStream(fis, baos);
				byte[] photoData = baos.toByteArray();
				ContentValues values = new ContentValues();
				values.put("photo", photoData);
				AppContextHolder.getContext().getContentResolver().update(
						YouniContracts.ContactsTable.contactsUri, values, 
						"contact_id=" + contactId, null);
			} finally {
				if (fis != null) {
					fis.close();
				}
				baos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private Bitmap loadFromDataTable() {
		Cursor c = null;
		
		ContentResolver cr = AppContextHolder.getContext().getContentResolver();
		
		try {
			// Selects Photo-typed data rows for this contact; the id is a long, so it enters the
			// selection only as a number.
			c = cr.query(ContactsContract.Data.CONTENT_URI,
					DATA_PROJECTION,
					ContactsContract.Data.MIMETYPE + "='" + 
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'" + " AND " +
					ContactsContract.Data.CONTACT_ID + "=" + contactId,
					null, null);
			if (c == null) {
				return null;
			}
			
			if (!c.moveToFirst()) {
				return null;
			}
		
			byte[] data = c.getBlob(1);
			if (data == null) {
				return null;
			}
			
			return BitmapFactory.decodeByteArray(data, 0, data.length);			
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
