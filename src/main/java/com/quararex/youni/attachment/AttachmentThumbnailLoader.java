/*
 * Loads thumbnail bitmaps for one attachment path in the background and keeps them in an LRU
 * memory cache, keyed by path and shared by every loader. display answers from the cache when it
 * can. Otherwise it puts an AsyncDrawable built from a default image on the ImageView and starts a
 * LoadTask, whose background step calls createThumbnail with the outer loader's path and type. The
 * drawable holds the task weakly, so a later display on the same view can find that task and
 * either cancel a load for another path or leave a load for the same path running. Results reach
 * the caller through ThumbnailCallback; the bitmap is never set on the view here.
 */
package com.quararex.youni.attachment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.imageloader.MemoryCache;
import com.quararex.youni.wine.storage.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class AttachmentThumbnailLoader {

    public static interface ThumbnailCallback {
        void onLoaded(Bitmap bitmap);
    }
    
    /**
     * 自定义Drawable，用来管理在ImageView上正运行的异步加载线程。
     * 通过获得绑定在ImageView上的{@link AsyncDrawable}，可以拿到正在运行的
     * LoadTask, 并根据状况决定是否停止正运行的LoadTask线程。例如，
     * 当要被ImageView显示的图片与正在运行的图片不同时，
     * 就停止原来的ImageView正在加载的图片，用新的图片替换之。
     */
    public static final class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so that a drawable sitting on a view does not keep an abandoned task reachable;
         * once the task is collected, getTask returns null and display starts a fresh load.
         */
        private final WeakReference<LoadTask> taskRef;

        public AsyncDrawable(final Resources res, final InputStream bitmap,
                final LoadTask task) {
            // This constructor decodes the stream, which is why display can close the stream right
            // after construction.
            super(res, bitmap);
            taskRef = new WeakReference<LoadTask>(task);
        }

        public LoadTask getTask() {
            return taskRef.get();
        }
    }

    public final class LoadTask extends BackgroundTask {
        
        private final WeakReference<ImageView> imageViewRef;
        public ThumbnailCallback callback;
        
        /**
         * Copy of the loader's path, read by display to tell whether a task already on the view is
         * for the same path; it is set again when the background work starts.
         */
        String path;

        public LoadTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            path = AttachmentThumbnailLoader.this.path;
        }

        @Override
        protected Object doInBackground(Object... parameters) {
            path = AttachmentThumbnailLoader.this.path;
            return createThumbnail();
        }

        @Override
        protected void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap)result;
            if (bitmap != null && !bitmap.isRecycled()) {
                // Caching happens even for a cancelled task, so a bitmap that was already decoded
                // serves the next display of the same path.
                memoryCache.put(AttachmentThumbnailLoader.this.path, bitmap);
            }
            // The callback also gets a null bitmap after a failed or skipped load; it is not
            // called when the task was cancelled or the view has been collected.
            if (!isCancelled()) {
                final ImageView imageView = imageViewRef != null ? imageViewRef.get() : null;
                if (imageView != null && callback != null) {
                	callback.onLoaded(bitmap);
                }
            }
        }

    }
    
    Context context;
    String path; // path or filename
    int type;
    
    /**
     * Static, so every loader shares one cache; each constructor reassigns it from
     * MemoryCache.getInstance().
     */
    private static LruCache<String, Bitmap> memoryCache;
    
    public AttachmentThumbnailLoader(Context ctx, String path, int type) {
        this.context = ctx;
        this.path = path;
        this.type = type;
        memoryCache = MemoryCache.getInstance();
    }
    
	public Bitmap display(ImageView imageView, ThumbnailCallback callback) {
		return display(imageView, R.drawable.attachment_image_default, callback);
	}
	
	/**
	 * Returns the cached bitmap, or null while a load is pending or when the cached bitmap was
	 * recycled; a recycled entry is not reloaded by this call, and a null path starts no load at
	 * all.
	 */
	public Bitmap display(ImageView imageView,
			final int defaultImageId, ThumbnailCallback callback) {
		// Check if already cached in memory
        Bitmap bitmap = memoryCache.get(path);
        if (bitmap == null) {
            // Not found in memory cache
            if (path != null) {
                final String textTag = path;
                boolean needLoad = true;
                
                // check if the thread has been created, if exists reuse it, else create a new one
                if (imageView != null) {
                    final Drawable drawable = imageView.getDrawable();
                    if (drawable instanceof AsyncDrawable) {
                        final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                        final LoadTask loadTask = asyncDrawable.getTask();
                        if (loadTask != null) {
                            // A running or queued task for a different path is cancelled. A task
                            // for the same path is reused and no second load starts.
                            if (loadTask.path != null && !loadTask.path.equals(textTag)) {
                            	loadTask.cancel(true);
                            } else {
                                // This branch is also taken when the existing task's path is null.
                                needLoad = false;
                            }
                        }
                    }
                }
                if (needLoad) {
                    final LoadTask loadTask = new LoadTask(imageView);
                    loadTask.callback = callback;
                    // The raw resource is decoded into the placeholder drawable, and the finally
                    // block closes it whether or not construction succeeds.
                    InputStream defaultImage = context.getResources().openRawResource(defaultImageId);
                    final AsyncDrawable asyncDrawable;
                    try {
                        asyncDrawable = new AsyncDrawable(context.getResources(),
                        		defaultImage, loadTask);
                    } finally {
                        try {
                            defaultImage.close();
                        } catch (IOException e) {
                        }
                    }
                    // A null imageView gets no default image; the load still runs.
                    if (imageView != null) {
                        imageView.setImageDrawable(asyncDrawable);
                    }
                    // The background step ignores this argument and reads the loader's own path
                    // and type.
                    loadTask.execute(new String[] { path });
                }
            }
        } else if (bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
	}
    
	/**
	 * Builds the bitmap synchronously on the calling thread, and LoadTask runs it off the UI
	 * thread. Each type value picks a source, and any type not listed here leaves the result null.
	 */
	public Bitmap createThumbnail() {
		Bitmap bitmap = null;
		try {
			if (path != null) {
				if (type == 15) {
					// Video frames are read only on API level 8 and above; older devices get null.
					if (Build.VERSION.SDK_INT >= 8) {
						// MediaStore.Video.Thumbnails.MICRO_KIND
						bitmap = ThumbnailUtils.createVideoThumbnail(path, 3);
					}
				} else if (type == 16) {
					bitmap = BitmapUtils2.loadBitmapFile(path, AttachmentPaths.emotionDir);
				} else if (type == 11 || type == 17) {
					// Both dimensions come from resources in pixels, truncated to int, and are
					// passed as the target size for either source directory.
					int dstWidth = (int) context.getResources().getDimension(R.dimen.image_view_fix_width);
					int dstHeight = (int) context.getResources().getDimension(R.dimen.image_view_fix_height);
					File imgFile = null;
					Bitmap imgBitmap = null;
					if (type == 11) {
						imgFile = new File(AttachmentPaths.thumbnailDir, path);
					} else if (type == 17) {
						imgFile = new File(StoragePaths.imageDir, path);
					}
					// A missing file leaves the result null instead of throwing.
					if (imgFile != null && imgFile.exists()) {
						imgBitmap = BitmapUtils2.loadRotatedBitmapSized(context, dstWidth, dstHeight,
								Uri.fromFile(imgFile));
					}
	
					if (imgBitmap != null) {
						bitmap = imgBitmap;
					}
				} else if (type == 14) {
					bitmap = BitmapUtils2.loadBitmapFile(path, AttachmentPaths.videoDir);
				}
			}
		} catch (OutOfMemoryError e) {
	        // Running out of memory while decoding is swallowed: the garbage collector gets a hint
	        // and null is returned.
	        System.gc();
		}
	    return bitmap;
	}
}
