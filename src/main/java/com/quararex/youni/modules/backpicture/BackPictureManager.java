/*
 * Picks, draws and uploads chat backgrounds. To show a background, resolveWallpaperPath takes the
 * address's entry from WallpaperStore or, failing that, the BgUsage provider row read by
 * queryWallpaperPath, and the apply methods draw the result on a chat layout. At level 2,
 * fetchWallpaperAsync also asks AddressConfigClient for the address's image URL, caches http
 * images in WallpaperDir.wallpaperDir and writes the provider row with remind set to 1. The next
 * queryWallpaperPath clears remind and may start WallpaperTipThread. Uploads of the user's own
 * choice run in order on SyncWorker's thread, and the "back_picture_sync" preference records
 * whether the last one succeeded.
 */
package com.quararex.youni.modules.backpicture;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.AddressConfigClient;
import com.quararex.youni.modules.ChatBgLinearLayout;
import com.quararex.youni.modules.ChatBgRelativeLayout;
import com.quararex.youni.providers.BgUsageContract;
import com.quararex.youni.utils.BitmapUtils2;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理聊天背景图
 */
public final class BackPictureManager {

	/**
	 * Time of the last fetch attempt, keyed by the raw address given to fetchWallpaperAsync. The
	 * fetch threads also write to it, so every access synchronizes on the map. Entries are never
	 * removed.
	 */
	private static HashMap<String, Long> lastFetchTimes = new HashMap();

	/**
	 * Runs uploads one at a time on a background HandlerThread. Message 1 sends a path or URL as
	 * the text "bgImgUrl=...", message 2 sends JPEG bytes, and message 3 sends the default
	 * wallpaper again only when the last sync flag is false.
	 */
	private static final class SyncWorker implements Handler.Callback {

		Handler workerHandler;
		Context appContext;
		/**
		 * Created by the first enqueue call and kept for the life of the process. It holds only
		 * the application context.
		 */
		static SyncWorker instance;

		private SyncWorker(Context context) {
			appContext = context.getApplicationContext();
			final HandlerThread bgThread = new HandlerThread("bgThread",
					Process.THREAD_PRIORITY_BACKGROUND);
			bgThread.start();
			workerHandler = new Handler(bgThread.getLooper(), this);
		}

		public static void enqueue(Context context, Message msg) {
			if (instance == null) {
				instance = new SyncWorker(context);
			}
			// Drops any queued message of the same kind, so only the newest request of each kind
			// is sent. A message that is already being handled still runs to the end.
			instance.workerHandler.removeMessages(msg.what);
			instance.workerHandler.sendMessage(msg);
		}

		public final boolean handleMessage(Message msg) {
			final Context context = appContext;
			if (msg.what == 1) {
				final String url = (String) msg.obj;
				String url_str = "bgImgUrl=" + url;
				byte[] data = null;
				try {
					data = url_str.getBytes("utf-8");
				} catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (data != null) {
					final SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(context);
					// The flag is cleared before the upload, so a failed upload leaves it false,
					// and a later requestSync will send the default wallpaper.
					sp.edit().putBoolean("back_picture_sync", false)
							.commit();
					// The text form is passed with a null content type, while the byte forms use
					// application/octet-stream.
					if (AddressConfigClient.uploadConfig(context, data, null)) {
						sp.edit().putBoolean("back_picture_sync", true)
								.commit();
					}
				}
			} else if (msg.what == 2) {
				final byte[] data = (byte[]) msg.obj;
				final SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				sp.edit().putBoolean("back_picture_sync", false).commit();
				if (AddressConfigClient.uploadConfig(context, data, "application/octet-stream")) {
					sp.edit().putBoolean("back_picture_sync", true).commit();
				}
			} else if (msg.what == 3) {
				final SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Runs only when no upload has succeeded since the flag was last cleared. An unset
				// flag counts as false.
				if (!sp.getBoolean("back_picture_sync", false)) {
					byte[] data = null;
					final Map<String, String> wpMap = WallpaperStore
							.loadUsage();
					String type = null;
					String defaultWpPath = wpMap.get("default_wallpaper");
					// A missing or empty default entry is sent the same way as resource_default_1.
					if (defaultWpPath == null || defaultWpPath.length() == 0
							|| defaultWpPath.equals("resource_default_1")) { // 根据约定，用“resource_default_1”表示原有的默认壁纸
						String url_str = "bgImgUrl=resource_default_1";
						try {
							data = url_str.getBytes("utf-8"); // 用“resource_default_1”表示原有的默认壁纸
						} catch (final UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (defaultWpPath.equals("resource_default_2")) { // 根据约定，用“resource_default_2”表示新版的默认壁纸
						String url_str = "bgImgUrl=resource_default_2";
						try {
							data = url_str.getBytes("utf-8"); // 用“resource_default_2”表示新版的默认壁纸
						} catch (final UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						// readFileBytes returns null when the file can't be read. The flag is then
						// set true without an upload, so later requestSync calls don't try again.
						data = BackPictureManager.readFileBytes(defaultWpPath);
						type = "application/octet-stream";
					}
					if (data == null) {
						sp.edit().putBoolean("back_picture_sync", true)
								.commit();
					} else {
						if (AddressConfigClient.uploadConfig(context, data,
								type)) {
							sp.edit().putBoolean("back_picture_sync", true)
									.commit();
						}
					}
				}
			}
			return true;

		}
	}

	/**
	 * Sends localOriginalPath when the record has a resource id (anything but -1), and
	 * serverOriginalUrl otherwise. A null or empty value sends nothing.
	 */
	public static void syncFromRecord(Context context, BackPictureInfo info) {
		if (info.resourceOriginalId != -1) {
			sendUrlMessage(context, info.localOriginalPath);
		} else {
			sendUrlMessage(context, info.serverOriginalUrl);
		}
	}

	private static void sendUrlMessage(Context context, String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		final Message msg = new Message();
		msg.what = 1;
		msg.obj = url;
		SyncWorker.enqueue(context, msg);
	}

	public static void sendBitmap(Context context, Bitmap bm) {
		if (bm != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The whole JPEG, at quality 100, becomes the message payload in memory.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] data = stream.toByteArray();
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			final Message msg = new Message();
			msg.what = 2;
			msg.obj = data;
			SyncWorker.enqueue(context, msg);
		}
	}

	/**
	 * Carries no payload, because the worker reads the default wallpaper from WallpaperStore
	 * itself.
	 */
	public static void requestSync(Context context) {
		Message msg = new Message();
		msg.what = 3;
		SyncWorker.enqueue(context, msg);
	}

	/**
	 * 异步获取背景图, 同一地址5分钟内只获取一次
	 */
	private static void fetchWallpaperAsync(Context context, final String url) {
		if (url == null || url.length() == 0) {
			return;
		}

		// The check and the put happen under one lock, so at most one fetch thread per address
		// starts in any 5-minute window. The time is stored again when the thread ends, so a fetch
		// started at t=0 that takes 2 minutes blocks new fetches until t=7 min.
		synchronized (lastFetchTimes) {
			final Long lastFetchTime = lastFetchTimes.get(url);
			if (lastFetchTime != null
					&& System.currentTimeMillis() - lastFetchTime < 5 * 60 * 1000) {
				return;
			}
			lastFetchTimes.put(url, System.currentTimeMillis());
		}

		final Context mContext = context;
		new Thread() {
			public void run() {
				String bg_img_url = AddressConfigClient.fetchBgImageUrl(mContext, url);
				if (bg_img_url != null && bg_img_url.length() > 0) {
					// The normalized number is the provider's "user" key, the same key
					// queryWallpaperPath looks up.
					String phone = PhoneNumberUtils2.normalizeNumber(url);
					final ContentResolver cr = mContext.getContentResolver();
					boolean hasData = false;
					boolean sameUrl = false;
					Cursor cur = cr.query(BgUsageContract.BgUsage.CONTENT_URI,
							new String[] { "bg_img_url" },
							"user=?", new String[] { phone }, null);
					try {
						// Only the first matching row is compared.
						if (cur != null && cur.moveToFirst()) {
							hasData = true;
							if (bg_img_url.equals(cur.getString(0))) {
								sameUrl = true;
							}
						}
					} finally {
						if (cur != null) {
							cur.close();
						}
					}

					if (bg_img_url.startsWith("http://")) {
						cacheRemoteImage(mContext, bg_img_url);
					}

					// An unchanged URL leaves the row alone, so remind is not raised again for the
					// same background. The download above still runs if the file is missing.
					if (!sameUrl) {
						final ContentValues values = new ContentValues();
						values.put("bg_img_url",
								bg_img_url);
						values.put("remind", 1);

						if (hasData) {
							cr.update(BgUsageContract.BgUsage.CONTENT_URI,
									values, "user=?", new String[] { phone });
						} else {
							values.put("user", phone);
							cr.insert(BgUsageContract.BgUsage.CONTENT_URI,
									values);
						}
					}
				}

				synchronized (lastFetchTimes) {
					lastFetchTimes.put(url, System.currentTimeMillis());
				}
			}
		}.start();

	}

	/**
	 * 设置LinearLayout的背景图
	 * 
	 * @param synchronizeLevel
	 *            1: 同步查询本地记录 2: 同步查询本地记录并异步获取背景图
	 */

	public static String resolveLinearBackground(Context context,
			String address, ChatBgLinearLayout view, int synchronizeLevel) {

		// The view's width and height are 0 before layout, and then the apply call draws nothing.
		// The returned path lets the caller call applyLinearBackground again once the view has a
		// size.
		String wpPath = resolveWallpaperPath(context, address, synchronizeLevel);

		applyLinearBackground(context, view, view.getWidth(), view.getHeight(),
				wpPath);

		return wpPath;
	}

	public static String resolveRelativeBackground(Context context,
			String address, ChatBgRelativeLayout view, int synchronizeLevel) {

		String wpPath = resolveWallpaperPath(context, address, synchronizeLevel);

		applyRelativeBackground(context, view, view.getWidth(), view
				.getHeight(), wpPath);

		return wpPath;
	}

	/**
	 * 设置LinearLayout的背景图
	 * 
	 * @see {@link com.quararex.youni.modules.backpicture.BackPictureManager#resolveLinearBackground(Context,String,ChatBgLinearLayout,int)}
	 */
	public static void applyLinearBackground(Context context,
			ChatBgLinearLayout view, int width, int height, String wpPath) {
		// A zero size or an empty path leaves the current background as it is.
		if (width != 0 && height != 0 && !TextUtils.isEmpty(wpPath)) {
			if (wpPath.equals("resource_default_1")) {
				// 用“resource_default_1”
				// 表示原有的默认背景
				view.setBackground((Bitmap) null);
				ViewUtils.setBackgroundResource(context, view,
						R.drawable.bg_greyline);
			} else if (wpPath.equals("resource_default_2")) {
				// 用“resource_default_2”
				// 表示新版的默认背景
				view.setBackground((Bitmap) null);
				ViewUtils.setBackgroundResource(context, view,
						R.drawable.bg_chat_png2);
			} else {

				// The file is decoded at the view's width and height. A null result, from a
				// missing or unreadable file, falls back to the same grey-line drawable used for
				// resource_default_1.
				final Bitmap bm = BitmapUtils2.decodeSampledFile(width, height,
						wpPath);

				if (bm != null) {
					view.setBackground(bm);
				} else {
					view.setBackground((Bitmap) null);
					ViewUtils.setBackgroundResource(context, view,
							R.drawable.bg_greyline);
				}
			}
		}
	}

	/**
	 * Same steps as applyLinearBackground, for a relative layout.
	 */
	public static void applyRelativeBackground(Context context,
			ChatBgRelativeLayout view, int width, int height, String wpPath) {
		if (width != 0 && height != 0 && !TextUtils.isEmpty(wpPath)) {
			if (wpPath.equals("resource_default_1")) {
				// 用“resource_default_1”
				// 表示原有的默认背景
				view.setBackground((Bitmap) null);
				ViewUtils.setBackgroundResource(context, view,
						R.drawable.bg_greyline);
			} else if (wpPath.equals("resource_default_2")) {
				// 用“resource_default_2”
				// 表示新版的默认背景
				view.setBackground((Bitmap) null);
				ViewUtils.setBackgroundResource(context, view,
						R.drawable.bg_chat_png2);
			} else {
				final Bitmap bm = BitmapUtils2.decodeSampledFile(width, height,
						wpPath);

				if (bm != null) {
					view.setBackground(bm);
				} else {
					view.setBackground((Bitmap) null);
					ViewUtils.setBackgroundResource(context, view,
							R.drawable.bg_greyline);
				}
			}
		}
	}

	/**
	 * 获得壁纸路径
	 */

	public static String resolveWallpaperPath(Context context, String address,
			int synchronizeLevel) {
		// Order of lookup: the address's own entry in the map, then a non-empty
		// "default_wallpaper" entry, then the provider record. A synchronizeLevel other than 1 or
		// 2 never reads the provider. Example at level 2, with no own entry and an empty default:
		// the provider is read and a fetch starts. If that finds nothing, the block at 383 reads
		// the provider again, and its fetchWallpaperAsync call returns at once because of the
		// 5-minute window.
		String wpPath = null;
		if (address != null && address.length() != 0) {
			final Map<String, String> wpMap = WallpaperStore.loadUsage();
			String phone = PhoneNumberUtils2.normalizeNumber(address);
			// Map keys are normalized numbers, plus the "default_wallpaper" key.
			if (wpMap.containsKey(phone)) {
				wpPath = wpMap.get(phone);
			} else if (wpMap.containsKey("default_wallpaper")) {
				wpPath = wpMap.get("default_wallpaper");
				if (TextUtils.isEmpty(wpPath)) {
					if (synchronizeLevel == 1) {

						wpPath = queryWallpaperPath(context, phone, address);

					} else if (synchronizeLevel == 2) {

						wpPath = queryWallpaperPath(context, phone, address);

						fetchWallpaperAsync(context.getApplicationContext(),
								address);
					}
					if (wpPath != null && wpPath.length() > 0) {
						return wpPath;
					}
				}
			}
			// Also reached when the address has its own entry but its value is empty.
			if (TextUtils.isEmpty(wpPath)) {
				if (synchronizeLevel == 1) {
					wpPath = queryWallpaperPath(context, phone, address);
				} else if (synchronizeLevel == 2) {
					wpPath = queryWallpaperPath(context, phone, address);
					fetchWallpaperAsync(context.getApplicationContext(),
							address);
				}
			}
		}
		return wpPath;
	}

	/**
	 * 从本地记录获取背景图路径
	 * 
	 * @return 背景图路径, 没有时返回null
	 */
	private static String queryWallpaperPath(Context context, String phone,
			String address) {
		if (phone == null || phone.length() == 0) {
			return null;
		}

		// Stays empty when no row matches, which returns null below.
		String bg_img_url_str = "";
		boolean remind = false;

		final ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(BgUsageContract.BgUsage.CONTENT_URI,
				new String[] { "bg_img_url",
						"remind" }, "user=?",
				new String[] { phone }, null);
		try {
			if (cur != null && cur.moveToFirst()) {
				bg_img_url_str = cur.getString(0);
				remind = cur.getInt(1) == 1;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		if (bg_img_url_str == null || bg_img_url_str.length() == 0) {
			return null;
		}

		String wallpaperPath = null;

		// An http URL holding resource_default_1 gives null, and one holding resource_default_2
		// gives that token. Any other http URL maps to the cached file named after its last path
		// segment, so a URL ending in "/b.jpg" becomes wallpaperDir/b.jpg. It gives null until
		// that file has been downloaded. Of non-http values, only the exact text
		// "resource_default_2" is accepted.
		if (bg_img_url_str.startsWith("http://")) {
			if (bg_img_url_str.contains("resource_default_1")) {
				return null; // 用“resource_default_1”表示原有的默认壁纸
			} else if (bg_img_url_str.contains("resource_default_2")) {
				wallpaperPath = "resource_default_2"; // 如果url中包含“resource_default_2”，则返回该字符串，在上一级再做区分
			} else {
				String fileName = bg_img_url_str.substring(bg_img_url_str
						.lastIndexOf("/") + 1);
				String file_path_str = new StringBuilder(
						String.valueOf(WallpaperDir.wallpaperDir)).append(File.separator)
						.append(fileName).toString();
				if (!new File(file_path_str).exists()) {
					return null;
				} else {
					wallpaperPath = file_path_str;
				}
			}
		} else if ("resource_default_2".equals(bg_img_url_str)) {
			wallpaperPath = bg_img_url_str;
		} else {
			return null;
		}

		// remind is cleared only once a usable path is found. While the image is still uncached,
		// remind stays 1 and the tip waits. The tip starts only if neither UI preference is set.
		if (remind) {

			final ContentValues values = new ContentValues();
			values.put("remind", 0);
			cr.update(BgUsageContract.BgUsage.CONTENT_URI, values, "user=?",
					new String[] { phone });

			boolean setTipShown = PreferencesHelper.getUiPreferences(
					AppContext.getInstance()).getBoolean(WALL_INT, false);

			boolean haveshown = PreferencesHelper.getUiPreferences(
					AppContext.getInstance()).getBoolean(
					WALLTIP_SHOW, false);
			if (!setTipShown && !haveshown) {
				WallpaperTipThread th = new WallpaperTipThread(address);
				th.start();
			}
		}
		return wallpaperPath;
	}

	private static void cacheRemoteImage(Context context, String url) {
		// The file is named after the last path segment, so two URLs with the same last segment
		// share one cached file.
		String fileName = url.substring(url.lastIndexOf("/") + 1);

		File imageFile = new File(WallpaperDir.wallpaperDir, fileName);
		// An existing file is never downloaded again. Downloads are written to a temporary file
		// and only renamed to this name once complete.
		if (!imageFile.exists()) {
			downloadTo(url, imageFile);
		}
	}

	private static boolean downloadTo(String url, File destFile) {
		URL url_URL = null;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		File tmpFile = new File(destFile.getPath() + ".tmp");
		try {
			url_URL = new URL(url);
			connection = (HttpURLConnection) url_URL.openConnection();
			// Connecting and each read time out after 30 seconds.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			inputStream = connection.getInputStream();
			fos = new FileOutputStream(tmpFile);
			int len;
			byte[] temp = new byte[1024];
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((len = inputStream.read(temp)) > 0) {
				fos.write(temp, 0, len);
			}
			// The stream is closed before the rename so the file is complete. It is nulled so the
			// finally block doesn't close it a second time.
			fos.close();
			fos = null;

			return tmpFile.renameTo(destFile);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {

			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After a successful rename the temp file no longer exists. After any failure, this
			// removes the partial download.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	/**
	 * Reads the whole file into memory. It returns null if the file can't be opened or read. An
	 * empty file gives an empty array, not null.
	 */
	public static byte[] readFileBytes(String filename) {
		byte[] data = null;
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			fis = new FileInputStream(filename);
			int len;
			byte[] temp = new byte[1024];
			while ((len = fis.read(temp)) > 0) {
				baos.write(temp, 0, len);
			}
			baos.flush();
			data = baos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * WallpaperTipThread writes this same key, with its text written out, after it posts the tip.
	 * That stops any further tips.
	 */
	private final static String WALLTIP_SHOW = "wallpaper_tip_shown";

	/**
	 * Read only here. Once true, it stops the wallpaper tip from starting.
	 */
	private final static String WALL_INT = "wallpaper_been_set";

}
