/*
 * Fills ImageViews with thumbnails loaded on a low-priority background thread, and keeps them in a
 * path-keyed cache of soft-referenced drawables. display binds from the cache, or records the view
 * in pendingViews and posts a load message to the main-thread handler, which starts LoadThread on
 * demand and hands it the path and index. The worker fetches a MediaStore mini thumbnail, falls
 * back to decoding the file, stores the result and posts a refresh. The refresh rebinds pending
 * views and requests the next load. pause stops new requests and drops finished results until
 * resume.
 */
package com.quararex.youni.modules.multiimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.quararex.youni.R;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader implements Callback {
	private static final String TAG = ImageLoader.class.getSimpleName();
	private final Context context;	
	private int targetWidth;
	private int targetHeight;
	
	private final ConcurrentHashMap<ImageView, LoadRequest> pendingViews
		= new ConcurrentHashMap<ImageView, LoadRequest>();
	
	private final ConcurrentHashMap<String, CacheEntry> cache
		= new ConcurrentHashMap<String, CacheEntry>();	
	
	private final Handler handler;
	private LoadThread loadThread;

	/**
	 * Set while a load message is queued on the main handler, so requests made in the meantime are
	 * dropped and their views stay pending; images therefore load one at a time, and each refresh
	 * requests the next.
	 */
	private boolean messagePending; 
	private boolean paused;	
	private boolean scaleThumbnails;
	
	public ImageLoader(Context context, int width, int height, boolean scaleThumbnails) {
		this.context = context;		
		this.handler = new Handler(this);
		
		this.scaleThumbnails = scaleThumbnails;
		
		// With no context the target size stays zero; a zero width or height is replaced by the
		// root thumbnail dimensions.
		if (context != null) {
			if (width == 0 || height == 0) {
				width = context.getResources().getDimensionPixelSize(R.dimen.multiimage_root_width);
				height = context.getResources().getDimensionPixelSize(R.dimen.multiimage_root_height);
			}
			
			this.targetWidth = width;
			this.targetHeight = height;
		}
	}
	
	public final void setTargetSize(int width, int height) {
		this.targetWidth = width; 
		this.targetHeight = height;
	}
	
	public final void display(ImageView view, String path, int index, int placeholderResId) {		
		// Drops any earlier request for this view first, so a view reused for another path is not
		// later filled with the old image.
		pendingViews.remove(view);
		// A nonzero placeholder only shows that resource; no load is started for the path.
		if (placeholderResId != 0) {
			view.setImageResource(placeholderResId);
		} else {
			if (bindFromCache(view, path)) {
				pendingViews.remove(view);
			} else {
				LoadRequest request = new LoadRequest(path, index);
				pendingViews.put(view, request);
				if (!paused) {
					requestLoad(path, index);
				}
			}
		}
	}	
	
	/**
	 * Returns true when the view got its final image: either a loaded entry with a live drawable,
	 * or a loaded entry without one, which shows empty. A missing entry is created, and a failed
	 * or cleared entry is reset to not loaded, so the caller requests a load.
	 */
	private boolean bindFromCache(ImageView view, String path) {
		CacheEntry entry = cache.get(path);		
		if (entry == null) {
			entry = new CacheEntry();
			cache.put(path, entry);
		} else if (entry.state == 2) {			
			if (entry.drawableRef == null) {				
				view.setImageDrawable(null);
				return true;
			}			
			Drawable drawable = entry.drawableRef.get();
			if (drawable != null) {
				view.setImageDrawable(drawable);
				return true;
			} else {
				entry.drawableRef = null;
			}
		}
		view.setImageDrawable(null);
		entry.state = 0;
		return false;
	}	
	
	public final void release() {		
		// Pausing first makes a load still running on the worker discard its result in
		// storeBitmap.
		paused = true;
		if (loadThread != null) {
			loadThread.quit();
			loadThread = null;
		} 
		
		pendingViews.clear();
		cache.clear();
	}
	
	public final void clearCache() {
		pendingViews.clear();
		cache.clear();
	}
	
	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
		if (!pendingViews.isEmpty()) {
			refreshPending();
		}			
	}
	
	private void refreshPending() {
		for (Iterator<ImageView> imageView=pendingViews.keySet().iterator(); imageView.hasNext();) {
			ImageView view = imageView.next();
			LoadRequest pendingRequest = pendingViews.get(view);
			String path = (pendingRequest == null) ? null : pendingRequest.path;
			
			if (path != null) {
				CacheEntry failed = cache.get(path);
				if (failed != null && failed.state == 1) {
					// A failed load is not requested again until the view is displayed anew.
					imageView.remove();
					continue;
				}
				boolean done = bindFromCache(view, path);
				// The request's width field holds the index that was passed to display.
				int index = pendingRequest.width;
				if (done) {
					imageView.remove();				
				} else {					
					requestLoad(path, index);					
				}				
			}
		}
	}
	
	private void requestLoad(String path, int index) {
		if (!messagePending) {
			messagePending = true;						
			Message message = new Message();
			message.what= 1;
			message.obj = path;
			message.arg1 = index;
			handler.sendMessage(message);
		}
	}
	
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case 1:
			// Cleared before enqueuing so the next refresh can post another request.
			messagePending = false;
			if (!paused) {
				if (loadThread == null) {
					loadThread = new LoadThread();
					loadThread.start();
				}
				
				String path = (String)message.obj;
				int index = message.arg1;
				loadThread.enqueue(path, index);
			}
			
			return true;
		case 2:
			if (!paused) {
				refreshPending();
			}
			return true;
		}
		
		return false;
	}
	
	private boolean storeBitmap(String path, Bitmap bitmap) {		
		// While paused the bitmap is dropped, and the not-loaded entry left by bindFromCache stays
		// for a later request.
		if (!paused) {
			CacheEntry entry = new CacheEntry();
			entry.state = 2; 
			
			if (bitmap != null) {
				if (scaleThumbnails) {
					bitmap = BitmapUtil.scaleBitmap(bitmap, 4, true);
				}
				Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				entry.drawableRef = new SoftReference<Drawable>(drawable);
			} else {
				// A null bitmap marks the path as failed, and refreshPending then stops requesting
				// it.
				entry.state = 1;
				entry.drawableRef = null;
			}
			
			cache.put(path, entry);
			
			if (entry.drawableRef != null) {
				return true;
			}
		}
		
		return false;
	}
	
	private final class LoadThread extends HandlerThread implements Callback {
		private Handler handler;
		
		public LoadThread() {
			super("ImageLoader");
			setPriority(MIN_PRIORITY);			
		}
		
		public final void enqueue(String path, int index) {
			// Created lazily because getLooper blocks until the started thread has prepared its
			// looper.
			if (handler == null) {
				handler = new Handler(getLooper(), this);
			}
			
			Message message = new Message();
			message.obj = path;
			message.arg1 = index;
			handler.sendMessage(message);
		}	
		
		@Override
		public final boolean handleMessage(Message message) {
			String path = (String)message.obj;
			int index = message.arg1;			

			Bitmap bitmap = null;
			
			try {
				// The integer from display is used as the MediaStore image id for the thumbnail
				// lookup.
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
		                index, MediaStore.Images.Thumbnails.MINI_KIND, null);
				bitmap = BitmapUtil.orientBitmap(bitmap, path);
			}  catch (OutOfMemoryError err) {
				err.printStackTrace();
				bitmap = null;
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				bitmap = null;
			}
			
			if (bitmap == null) {
				// Falls back to decoding the file with the product of the target sizes; for
				// example, 200 by 150 gives 30000.
				bitmap = BitmapUtil.decodeBitmap(context, targetWidth*targetHeight, path);			
			} 
			
			storeBitmap(path, bitmap);			
			// This runs on the worker; the refresh itself happens on the main thread through the
			// loader's own handler.
			ImageLoader.this.handler.sendEmptyMessage(2);
			
			return true;
		}
	}	
	
	private static final class CacheEntry {		
		// 0 = not loaded, 1 = load failed, 2 = loaded
		int state;		
		SoftReference<Drawable> drawableRef;
	}
	
	private static final class LoadRequest {
		public String path; 
		public int width;

		public LoadRequest(String path, int width) {			
			this.path = path;
			this.width = width;
		}		
	}
}
