package com.quararex.youni;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import com.quararex.youni.providers.YouniContracts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows contacts' photos in image views, loading them on a worker thread: the phone book's photo
 * of a contact id, else the photo the app's contacts table keeps for it. A view shows the default
 * picture until its photo is there. Lists pause loading while they fling and resume after.
 */
public class ContactPhotoLoader implements Handler.Callback {
	private static final int PHOTO_SIZE = 96;
	private static final int MSG_LOAD = 1;

	private static final LruCache<Long, Bitmap> sharedCache = new LruCache<Long, Bitmap>(
			4 * 1024 * 1024) {
		@Override
		protected int sizeOf(Long key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final Context context;
	private final int defaultResId;
	private final int maxSize;
	private final LruCache<Long, Bitmap> cache;
	/** The photo each view waits for, with the default to show when there is none. */
	private final Map<ImageView, long[]> pending = new HashMap<ImageView, long[]>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread thread;
	private Handler worker;
	private boolean paused;

	public ContactPhotoLoader(Context context, int defaultResId) {
		this(context, defaultResId, PHOTO_SIZE, false);
	}

	/** Photos decoded up to maxSize pixels a side. */
	public ContactPhotoLoader(Context context, int defaultResId, int maxSize) {
		this(context, defaultResId, maxSize, false);
	}

	/** With sharedCache, photos stay in the process-wide cache after release. */
	public ContactPhotoLoader(Context context, int defaultResId, boolean sharedCache) {
		this(context, defaultResId, PHOTO_SIZE, sharedCache);
	}

	private ContactPhotoLoader(Context context, int defaultResId, int maxSize, boolean shared) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		this.defaultResId = defaultResId;
		this.maxSize = maxSize;
		this.cache = shared ? sharedCache : new LruCache<Long, Bitmap>(2 * 1024 * 1024) {
			@Override
			protected int sizeOf(Long key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	// ---- showing photos

	/** Shows the photo of contact id in view; defaultResId, or the loader's default if 0, until then. */
	public final void setPhoto(ImageView view, long id, int defaultResId) {
		int fallback = defaultResId != 0 ? defaultResId : this.defaultResId;
		Bitmap cached = cache.get(id);
		if (cached != null) {
			synchronized (pending) {
				pending.remove(view);
			}
			view.setImageBitmap(cached);
			return;
		}
		if (fallback != 0) {
			view.setImageResource(fallback);
		}
		if (id == 0) {
			synchronized (pending) {
				pending.remove(view);
			}
			return;
		}
		synchronized (pending) {
			pending.put(view, new long[] { id, fallback });
		}
		requestLoading();
	}

	public final void loadPhoto(ImageView view, long id, int defaultResId) {
		setPhoto(view, id, defaultResId);
	}

	public final void setPhotoResource(ImageView view, int id, int defaultResId) {
		setPhoto(view, id, defaultResId);
	}

	/** Shows the photo of contact id, or defaultResId when it has none. */
	public final void setPhotoWithDefault(ImageView view, long id, int size, int defaultResId) {
		setPhoto(view, id, defaultResId);
	}

	/** The photo of contact id if it is loaded already, else null. */
	public final Bitmap getCachedBitmap(long id) {
		return cache.get(id);
	}

	public final void cancelLoad(ImageView view) {
		synchronized (pending) {
			pending.remove(view);
		}
	}

	public final void cancelRequest(ImageView view) {
		cancelLoad(view);
	}

	public final void clearCache() {
		cache.evictAll();
	}

	// ---- the worker

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
		requestLoading();
	}

	/** Stops loading and forgets the waiting views; the loader can be used again. */
	public final void stop() {
		synchronized (pending) {
			pending.clear();
		}
		if (thread != null) {
			thread.quit();
			thread = null;
			worker = null;
		}
	}

	public final void release() {
		stop();
		if (cache != sharedCache) {
			cache.evictAll();
		}
	}

	public final void destroy() {
		release();
	}

	private void requestLoading() {
		if (paused) {
			return;
		}
		if (thread == null) {
			thread = new HandlerThread("ContactPhotoLoader");
			thread.start();
			worker = new Handler(thread.getLooper(), this);
		}
		worker.removeMessages(MSG_LOAD);
		worker.sendEmptyMessage(MSG_LOAD);
	}

	/** On the worker: loads each photo a view waits for, then shows it on the main thread. */
	public final boolean handleMessage(Message msg) {
		while (!paused) {
			final long id;
			synchronized (pending) {
				Iterator<long[]> it = pending.values().iterator();
				if (!it.hasNext()) {
					break;
				}
				id = it.next()[0];
			}
			Bitmap bitmap = cache.get(id);
			if (bitmap == null) {
				bitmap = loadBitmap(id);
			}
			if (bitmap != null) {
				cache.put(id, bitmap);
			}
			final Bitmap loaded = bitmap;
			final Map<ImageView, long[]> done = new HashMap<ImageView, long[]>();
			synchronized (pending) {
				for (Iterator<Map.Entry<ImageView, long[]>> it = pending.entrySet().iterator(); it
						.hasNext();) {
					Map.Entry<ImageView, long[]> entry = it.next();
					if (entry.getValue()[0] == id) {
						done.put(entry.getKey(), entry.getValue());
						it.remove();
					}
				}
			}
			if (loaded != null) {
				mainHandler.post(new Runnable() {
					public void run() {
						for (ImageView view : done.keySet()) {
							synchronized (pending) {
								if (pending.containsKey(view)) {
									continue; // asked for another photo since
								}
							}
							view.setImageBitmap(loaded);
						}
					}
				});
			}
		}
		return true;
	}

	private Bitmap loadBitmap(long id) {
		byte[] data = null;
		ContentResolver resolver = context.getContentResolver();
		try {
			if (id > 0) {
				InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
				if (in != null) {
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
						data = out.toByteArray();
					} finally {
						in.close();
					}
				}
			}
			if (data == null) {
				Cursor cursor = resolver.query(YouniContracts.ContactsTable.contactsUri,
						new String[] { "photo" }, "contact_id=?", new String[] { String.valueOf(id) },
						null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							data = cursor.getBlob(0);
						}
					} finally {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			// no photo to show: the view keeps its default
			return null;
		}
		return data == null ? null : decode(data, maxSize);
	}

	private static Bitmap decode(byte[] data, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The picture file at path as the JPEG bytes of a contact photo, or null. */
	public static byte[] fileToPhotoBytes(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= PHOTO_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
