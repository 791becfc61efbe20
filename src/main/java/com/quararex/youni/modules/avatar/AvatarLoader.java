package com.quararex.youni.modules.avatar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.modules.sprite.desktop.SpriteBitmaps;
import com.quararex.youni.utils.BitmapUtils;
import com.quararex.youni.utils.async.BackgroundTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asynchronous loader of avatar bitmaps from url/resource, backed by cached
 * image files. Loaded bitmaps are kept in memory caches shared by all
 * AvatarLoader instances through weak references.
 */
public final class AvatarLoader {
    private Context appContext;
    private boolean spriteMode;
    
    private static ConcurrentHashMap<String, WeakReference<Bitmap>> urlCache = 
            new ConcurrentHashMap<String, WeakReference<Bitmap>>();
    private static ConcurrentHashMap<Integer, WeakReference<Bitmap>> resCache = 
            new ConcurrentHashMap<Integer, WeakReference<Bitmap>>();
    private static ConcurrentHashMap<String, WeakReference<Bitmap>> spriteUrlCache = 
            new ConcurrentHashMap<String, WeakReference<Bitmap>>();
    private static ConcurrentHashMap<Integer, WeakReference<Bitmap>> spriteResCache = 
            new ConcurrentHashMap<Integer, WeakReference<Bitmap>>();
    
    private static WeakReference<Bitmap> defaultPortraitRef;
    //内置头像类型
    private int avatarType = -1;
    
	/**
	 * Create an AvatarLoader instance for room avatars.
	 */
	public AvatarLoader(Context appContext) {
		this.appContext = appContext;
		avatarType = 2;
	}
	
	/**
	 * Create an AvatarLoader instance in sprite mode, which rounds bitmaps for
	 * the sprite desktop and shows no default portrait.
	 */
	public AvatarLoader(Context appContext, boolean spriteMode) {
	    this(appContext);
	    this.spriteMode = true;
	}
	
	public AvatarLoader(Context appContext, int type) {
		this.appContext = appContext;
		this.avatarType = type;
	}

	/**
	 * Decode an image file, downscaling it by powers of two while both halved
	 * sides stay at least 200 pixels.
	 */
	static Bitmap decodeSampledFile(Context context, File file) {
		int sampleSize = 1;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		while (bounds.outWidth / sampleSize / 2 >= 200 && bounds.outHeight / sampleSize / 2 >= 200) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	private void loadFromUrl(String url, ImageView img) {
	    /*
	     * 当url为内置资源名称时，先使用内置资源加载，使之在加载网络图片前先使用内置资源加载。
	     */
	    String urlCacheKey = PhotoPicker.toCacheKey(url);
	    if(BuiltinAvatar.isBuiltinPath(urlCacheKey, avatarType)) {
	    	BuiltinAvatar builtinAvatar = BuiltinAvatar.findByFileName(urlCacheKey, avatarType);
	    	if(builtinAvatar != null) {
	    		loadResource(builtinAvatar.resourceId, img);
	    		return;
	    	}
	    }
	    
		WeakReference<Bitmap> bitmapRef = spriteMode ? spriteUrlCache.get(urlCacheKey) : urlCache.get(urlCacheKey);
		if (bitmapRef != null) {
			Bitmap bitmap = bitmapRef.get();
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
				return;
			}
		}
		loadRequest(new ImageRequest(url), img);
	}

	/**
	 * Load bitmap from a local resource into ImageView.
	 */
	public final void loadResource(int resId, ImageView img) {
		WeakReference<Bitmap> bitmapRef = resCache.get(resId);
		bitmapRef = spriteMode ? spriteResCache.get(resId) : resCache.get(resId);
		if (bitmapRef != null) {
			Bitmap bitmap = bitmapRef.get();
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
				return;
			}
		}
		loadRequest(new ImageRequest(resId), img);
	}

	/**
	 * Make sure the image of an url is in its local cache file, downloading it
	 * when missing.
	 */
	static boolean ensureCached(Context context, String url) {
		File f = PhotoPicker.toCacheFile(url);
		return PhotoPicker.fileExists(f) ? true : downloadToFile(url, f);
	}

	/**
	 * Utility method that downloads file from an url and saves it into a local
	 * file.
	 */
	private static boolean downloadToFile(String url, File file) {
		InputStream is = null;
		FileOutputStream fo = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(HttpUtils.serverUrl(url))
					.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			is = conn.getInputStream();
			fo = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			for (int len; (len = is.read(buf)) > 0;) {
				fo.write(buf, 0, len);
			}
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fo != null) {
					fo.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		file.delete();
		return false;
	}

	/**
	 * Save the bitmap avatar to local cache directory.
	 */
	public static boolean saveBitmap(Context context, Bitmap bitmap, String url) {
        File f = PhotoPicker.toCacheFile(url);
        if (PhotoPicker.fileExists(f)) {
            return true;
        }
        else {
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(f);
                return bitmap
                        .compress(Bitmap.CompressFormat.JPEG, 100, fo);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fo != null) {
                    try {
                        fo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

	/**
	 * Pick a built-in room avatar from the last hex digit of the room id.
	 */
	public static BuiltinAvatar findFrame(String roomId) {
		BuiltinAvatar avatar = null;
		String id = MucHelper.getRoomId(roomId);
		if(id != null && id.length() != 0) {
			String last = id.substring(id.length() - 1);
			int random;
			try {
				random = Integer.parseInt(last, 16);
			} catch (NumberFormatException e) {
				random = 0;
			}
			ArrayList<BuiltinAvatar> list = BuiltinAvatar.getAvatarsByType(2);
			avatar = list == null ? null : list.get(random % list.size());
		}
		return avatar;
	}
	
	public static String randomAvatarUrl() {
		ArrayList<BuiltinAvatar> list = BuiltinAvatar.getAvatarsByType(2);
		return list == null ? null : list.get((int) (Math.random() * list.size())).getUrl();
	}

	/**
	 * Load avatar bitmap from url (both online and local). If the url is null
	 * (empty text), then default portrait image is loaded instead.
	 */
	public final void loadAvatar(String url, ImageView img) {
		if (url == null || url.length() == 0) {
			if (!spriteMode) {
				img.setImageResource(R.drawable.default_muc_portrait);
			}
		} else {
			loadFromUrl(url, img);
		}
	}

	/**
	 * Load avatar bitmap from url, if no url is found, load default avatar
	 * image(based on room id).
	 */
	public final void loadAvatarWithFallback(String roomId, String url,	ImageView img) {
		if (roomId != null && (url == null || url.length() == 0)) {
			BuiltinAvatar avatar = findFrame(roomId);
			if (avatar != null) {
				loadResource(avatar.resourceId, img);
			}
		} else {
			loadFromUrl(url, img);
		}
	}

	/**
	 * Utility method that load room avatar according to url field in its
	 * RoomItem.
	 */
	public final void loadRoomAvatar(String roomId, ImageView img) {
		RoomItem room = RoomManager.findRoom(roomId);
		if(room != null) {
			loadAvatarWithFallback(roomId, room.extraData, img);
		} 
		else if (!spriteMode) {
			img.setImageResource(R.drawable.default_muc_portrait);
		}
	}

	/**
	 * Describes an image request, either from url or from resource id, so that
	 * duplicated loading tasks for the same image can be avoided.
	 */
	static final class ImageRequest {
		String url;

		int resId;

		ImageRequest(String url) {
			this.url = url;
		}

		ImageRequest(int resId) {
			this.resId = resId;
		}

		@Override
		public final boolean equals(Object o) {
			if (!(o instanceof ImageRequest)) {
				return super.equals(o);
			} else if (this.url != null) {
				return this.url.equals(((ImageRequest) o).url);
			} else if (this.resId > 0) {
				return this.resId == ((ImageRequest) o).resId;
			} else {
				return super.equals(o);
			}
		}
	}

	/**
	 * Utility method that starts a loading task, and shows the default portrait
	 * in the ImageView while it runs.
	 */
	private void loadRequest(ImageRequest request, ImageView img) {
		LoadTask lastTask = getLoadTask(img);
		boolean recreate = false;
		if (lastTask != null) {
			if (lastTask.request != null && lastTask.request.equals(request)) {
				recreate = false;
			} else {
				lastTask.cancel(true);
				recreate = true;
			}
		} else {
			recreate = true;
		}
		if (recreate) {
			LoadTask task = new LoadTask(img);
			Resources res = this.appContext.getResources();
			Context context = this.appContext;
			Bitmap bitmap = spriteMode ? null : getDefaultPortraitBitmap(context);
			img.setImageDrawable(new TaskDrawable(res, bitmap, task));
			task.execute(new ImageRequest[] { request });
		}
	}

	final class LoadTask extends BackgroundTask {
		private final WeakReference<ImageView> viewRef;

		private ImageRequest request;

		@Override
		protected final Object doInBackground(Object... arg0) {
			Bitmap bitmap = null;
			request = ((ImageRequest[]) arg0)[0];
			if (request.url != null) {
			    String url = request.url;
			    Context context = appContext;
				File f = PhotoPicker.toCacheFile(url);
				if (PhotoPicker.fileExists(f)) {
					Bitmap newBitmap = decodeSampledFile(context, f);
					if (newBitmap != null) {
						if (spriteMode) {
							bitmap = SpriteBitmaps.roundBitmap(newBitmap);
							/* 释放资源 */
							newBitmap.recycle();
							return bitmap;
						}
						return BitmapUtils.toRoundedBitmap(newBitmap, true);
					}
					f.delete();
				}
				if (ensureCached(context, url)) {
					Bitmap newBitmap = decodeSampledFile(context, f);
					if (newBitmap != null) {
						if (spriteMode) {
							bitmap = SpriteBitmaps.roundBitmap(newBitmap);
							/* 释放资源 */
							newBitmap.recycle();
						} else {
							bitmap = BitmapUtils.toRoundedBitmap(newBitmap, true);
						}
					}
				}
			} else if (request.resId > 0) {
				Bitmap origin = BitmapFactory.decodeResource(appContext
						.getResources(), request.resId);
				if (origin != null) {
					if (spriteMode) {
						bitmap = SpriteBitmaps.roundBitmap(origin);
						origin.recycle();
					} else {
						bitmap = BitmapUtils.toRoundedBitmap(origin, true);
					}
				}
			}
			return bitmap;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			if (isCancelled()) {
				bitmap = null;
			}
			if (viewRef != null && bitmap != null) {
				ImageView img = viewRef.get();
				if (img != null) {
					LoadTask task = getLoadTask(img);
					if (this == task) {
						// Cache the bitmap weakly for later loads.
						if (request.url != null) {
						    String cacheKey = PhotoPicker.toCacheKey(request.url);
							if (spriteMode) {
							    spriteUrlCache.put(cacheKey, new WeakReference<Bitmap>(bitmap));
							} else {
							    urlCache.put(cacheKey, new WeakReference<Bitmap>(bitmap));
							}
						}
						if (request.resId > 0) {
							if (spriteMode) {
								spriteResCache.put(request.resId,
										new WeakReference<Bitmap>(bitmap));
							} else {
								resCache.put(request.resId,
									new WeakReference<Bitmap>(bitmap));
							}
						}
						img.setImageBitmap(bitmap);
					}
				}
			}
		}

		public LoadTask(ImageView img) {
			this.viewRef = new WeakReference<ImageView>(img);
		}
	}

	static final class TaskDrawable extends BitmapDrawable {
		private final WeakReference<LoadTask> taskRef;

		public TaskDrawable(Resources res, Bitmap bitmap, LoadTask task) {
			super(res, bitmap);
			taskRef = new WeakReference<LoadTask>(task);
		}

		public final LoadTask getTask() {
			return taskRef.get();
		}
	}

	private Bitmap getDefaultPortraitBitmap(Context context) {
		Bitmap bitmap = null;
		if (defaultPortraitRef != null) {
			bitmap = defaultPortraitRef.get();
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.default_muc_portrait_normal);
			defaultPortraitRef = new WeakReference<Bitmap>(bitmap);
		}
		return bitmap;
	}

	/**
	 * Read the LoadTask reference embedded in an ImageView.
	 */
	private static LoadTask getLoadTask(ImageView img) {
		if (img != null) {
			Drawable drawable = img.getDrawable();
			if (drawable instanceof TaskDrawable) {
				return ((TaskDrawable) drawable).getTask();
			}
		}
		return null;
	}

	/**
	 * Cancel the loading task associated with an ImageView.
	 */
	public static void cancelLoad(ImageView imageView) {
		LoadTask task = getLoadTask(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

}
