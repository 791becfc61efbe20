/*
 * Keeps the user's nickname, signature, rank and profile photo in preferences, static fields, weak
 * bitmap caches and one photo file, and syncs them with a profile server. Uploads send the photo
 * or a form-encoded nickname and signature, then broadcast a result intent and store the values
 * locally once the server reports result code 0. syncUserInfo starts at most one background fetch
 * at a time; the parsed reply goes through applyUserInfo, which saves the fields, broadcasts, and
 * downloads the head image so applyPhoto can decode and store it. Each write goes either to this
 * process's static fields or to the bound YouniService.uiService, and savePhotoFile clears the
 * matching photo caches so the next read decodes the new file.
 */
package com.quararex.youni.modules;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.modules.sprite.desktop.SpriteBitmaps;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.ByteArrayRequest;
import com.quararex.youni.net.RawBytesRequest;
import com.quararex.youni.net.ResultCodeResponse;
import com.quararex.youni.net.SimpleRequest;
import com.quararex.youni.net.StatusCodeResponse;
import com.quararex.youni.net.UrlEncodedParamsRequest;
import com.quararex.youni.net.model.AppDetail;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.FileUtils;
import com.quararex.youni.utils.TimeFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoManager {
	/**
	 * Weak references let the garbage collector reclaim the bitmaps; every getter treats a cleared
	 * or recycled entry as a miss and decodes the photo file again.
	 */
	private static WeakReference<Bitmap> filePhotoCache;
	private static WeakReference<Bitmap> photoCache;
	/**
	 * Holds the rounded version made by getSpritePhoto, kept apart from the plain bitmap in the
	 * other two caches.
	 */
	private static WeakReference<Bitmap> spritePhotoCache;

	private static String nickName;
	private static String signature;
	/**
	 * -1 means not loaded yet; getRank then reads the preference, so setRank(-1) forces a reload.
	 */
	private static int rank = -1;

	/**
	 * Read and written only under the class lock, so syncUserInfo never runs two fetches at once.
	 */
	private static boolean syncingUserInfo;

	public static void setNickName(String n) {
		nickName = n;
	}

	public static void setSignature(String s) {
		signature = s;
	}

	public static void setRank(int r) {
		rank = r;
	}

	public static void clearPhotoCache() {
		filePhotoCache = null;
		photoCache = null;
		spritePhotoCache = null;
	}

	public static void uploadPhoto(final Context context,
			final Bitmap originalBitmap) {
		// compress photo
		final Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, 400,
				400, false);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

		ByteArrayRequest request = new ByteArrayRequest();
		request.setPayload(bos.toByteArray());

		HttpCallback<ByteArrayRequest, ResultCodeResponse> callback = new HttpCallback<ByteArrayRequest, ResultCodeResponse>() {

			@Override
			public final void onResponse(
					final HttpRequest<ByteArrayRequest> arg0,
					final HttpResponse<ResultCodeResponse> arg1) {
				final Intent intent = new Intent(
						"com.quararex.youni.PERSON_PHOTO_UPLOAD_RESULT_ACTION");
				final ResultCodeResponse message = arg1.getMessage();
				// Success needs a zero body length plus a parsed message with result code 0;
				// anything else still broadcasts, just without the flag.
				if (arg1.getBodyLength() == 0 && message != null
						&& message.getResultCode() == 0) {
					// Stores the unscaled original, not the 400x400 copy; true makes savePhotoFile
					// clear this process's caches.
					savePhotoFile(originalBitmap, true);
					intent.putExtra("is_success", true);
				}
				// is_success is set only on success, so receivers reading it with a false default
				// see failure for every other outcome.
				context.sendBroadcast(intent);
			}

			@Override
			public final void onError(final Exception arg0, final String arg1) {
				final Intent intent = new Intent(
						"com.quararex.youni.PERSON_PHOTO_UPLOAD_RESULT_ACTION");
				context.sendBroadcast(intent);
			}
		};

		ApiRequests.uploadUserData(request, callback, null, context);
	}

	public static boolean uploadPhotoSync(Context context, Bitmap bitmap) {
		final String queryWithApiKey = ApiRequests.getSignedParams();
		// Without signed parameters no request is made and the upload counts as failed.
		if (queryWithApiKey == null || queryWithApiKey.length() == 0) {
			return false;
		}

		String us_method = "http://profile.example/uu.do";
		String us_url = us_method + "?" + queryWithApiKey;

		// compress photo
		final Bitmap cbitmap = Bitmap
				.createScaledBitmap(bitmap, 400, 400, false);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		cbitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

		// postBytes returns the response text or null; a reply without an integer resultCode
		// throws JSONException and ends in false.
		String s = HttpUtils.postBytes(context, us_url, bos.toByteArray());
		if (s != null) {
			String message = s;

			try {
				JSONObject json = new JSONObject(message);
				int resultCode = json.getInt("resultCode");
				if (resultCode == 0) {
					savePhotoFile(bitmap, true);
					return true;
				}
			}

			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	public static void uploadPersonInfo(final Context context, final String nickName,
			final String signature) {
		final UrlEncodedParamsRequest request = new UrlEncodedParamsRequest();

		// Null arguments are left out of the form, so only the given fields are sent.
		if (nickName != null) {
			request.addParam("nickname", nickName);
		}

		if (signature != null) {
			request.addParam("signature", signature);
		}

		HttpCallback<UrlEncodedParamsRequest, StatusCodeResponse> callback = new HttpCallback<UrlEncodedParamsRequest, StatusCodeResponse>() {

			@Override
			public final void onResponse(
					final HttpRequest<UrlEncodedParamsRequest> arg0,
					final HttpResponse<StatusCodeResponse> arg1) {
				final Intent intent = new Intent(
						("com.quararex.youni.PERSON_INFO_UPLOAD_RESULT_ACTION"));
				final StatusCodeResponse response = arg1.getMessage();
				if (arg1.getBodyLength() == 0 && response != null
						&& response.getResultCode() == 0) {
					// Rank -1 leaves the stored rank unchanged; true writes the values into this
					// process's static fields.
					saveUserInfo(nickName, signature, -1, true);
					intent.putExtra("is_success", true);
				}
				context.sendBroadcast(intent);
			}

			@Override
			public final void onError(final Exception arg0, final String arg1) {
				final Intent intent = new Intent(
						"com.quararex.youni.PERSON_INFO_UPLOAD_RESULT_ACTION");
				context.sendBroadcast(intent);
			}
		};

		final String queryWithApiKey = ApiRequests.getSignedParams();
		if (TextUtils.isEmpty(queryWithApiKey)) {
			// no signed params: report failure to the callback with status 7
			HttpRequest<UrlEncodedParamsRequest> httpRequest = new HttpRequest<UrlEncodedParamsRequest>();
			httpRequest.setMessage(request);
			HttpResponse<StatusCodeResponse> httpResponse = new HttpResponse<StatusCodeResponse>();
			httpResponse.setStatusCode(7);
			callback.onResponse(httpRequest, httpResponse);

			return;
		}

		String url = "http://profile.example/us.do";
		String us_url = url + "?" + queryWithApiKey;

		HttpRequest<UrlEncodedParamsRequest> httpRequest = new HttpRequest<UrlEncodedParamsRequest>(
				us_url);
		httpRequest.setParams((Object[]) null);
		httpRequest.setMessage(request);
		httpRequest.setContentType("application/x-www-form-urlencoded");
		String query = request.buildQuery();
		if (query != null) {
			try {
				// Java requires every platform to support UTF-8, so the catch is not expected to
				// run; if it did, the request would go out with no body.
				httpRequest.setBody(query.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		HttpAsyncTask<UrlEncodedParamsRequest, StatusCodeResponse> asyncTask = new HttpAsyncTask<UrlEncodedParamsRequest, StatusCodeResponse>(
				context);
		asyncTask.setListener(callback);
		asyncTask.execute(httpRequest);
	}

	public static void updateNickName(String nickName, boolean updateToServer) {
		// Only the local preference and static field change; no request is sent from here.
		saveUserInfo(nickName, null, -1, true);
	}

	/**
	 * A null string or a negative rank means leave that field alone. Each given value is written
	 * to preferences, then either to the static field when saveToFile is true or to the remote
	 * uiService if it is bound. RemoteException is logged and the remaining fields are still
	 * processed.
	 */
	private static void saveUserInfo(String newNickName,
			String newSignature, int newRank, boolean saveToFile) {
		if (newNickName != null) {
			AppContext.putPreference("nick_name", newNickName);
			if (saveToFile) {
				nickName = newNickName;
			} else {
				if (YouniService.uiService != null) {
					try {
						YouniService.uiService.setNickName(newNickName);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (newSignature != null) {
			AppContext.putPreference("signature", newSignature);
			if (saveToFile) {
				signature = newSignature;
			} else {
				if (YouniService.uiService != null) {
					try {
						YouniService.uiService.setSignature(newSignature);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (newRank >= 0) {
			AppContext.putPreference("rank", String.valueOf(newRank));
			if (saveToFile) {
				rank = newRank;
			} else {
				if (YouniService.uiService != null) {
					try {
						YouniService.uiService.setRank(newRank);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static void syncUserInfo(final Context context, final boolean force) {
		synchronized (PersonInfoManager.class) {
			// Cheap early exit before the network lookup; the check is repeated below, because
			// another thread may set the flag in between.
			if (syncingUserInfo) {
				return;
			}
		}

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Taken before the thread starts, so the stored date is the day the sync began.
		final String date = TimeFormatter.formatDate(System.currentTimeMillis());

		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
		// Returning here leaves the flag unset, so a later call can try again.
		if (netInfo == null || !netInfo.isAvailable()) {
			return;
		}

		synchronized (PersonInfoManager.class) {
			if (syncingUserInfo) {
				return;
			}
			// Checking and setting in one locked block means only the first of several racing
			// callers starts a thread.
			syncingUserInfo = true;
		}

		new Thread() {
			@Override
			public void run() {
				boolean isSuccessful = fetchUserInfo(context);
				if (isSuccessful) {
					// The date is stored only after a successful fetch, so a failed sync leaves
					// the previous date in place.
					prefs.edit().putString("get_user_info_date", date).commit();
				}

				synchronized (PersonInfoManager.class) {
					// Cleared whether or not the fetch succeeded.
					syncingUserInfo = false;
				}
			}
		}.start();
	}

	public static void saveSyncDate(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String date = TimeFormatter.formatDate(System.currentTimeMillis());
		// Writes the same key syncUserInfo writes after a successful fetch.
		prefs.edit().putString("get_user_info_date", date).commit();
	}

	private static boolean fetchUserInfo(Context context) {
		String queryWithApiKey;

		queryWithApiKey = ApiRequests.getSignedParams();

		if (queryWithApiKey == null || queryWithApiKey.length() == 0) {
			return false;
		}

		String us_method = "http://profile.example/ui.do";
		String us_url = us_method + "?" + queryWithApiKey;
		String phoneNumber = AccountUtils.getSelfPhoneNumber();
		// The caller's own phone number is added as the mobile parameter.
		us_url += "&mobile=" + phoneNumber;

		String s = HttpUtils.get(context, us_url);
		if (s != null) {
			String message = s;

			try {
				JSONObject json = new JSONObject(message);
				int resultCode = json.getInt("resultCode");
				if (resultCode == 0) {
					// AppDetail serves only as a holder: title=numAccount, author=nickname,
					// version=signature, icon=headImgUrl, packageName=mobile, description=email,
					// size=updateTime. If any of these keys is missing, getString or getLong
					// throws and the method returns false.
					AppDetail appDetail = new AppDetail();
					appDetail.setTitle(json.getString("numAccount"));
					appDetail.setAuthor(json.getString("nickname"));
					appDetail.setVersion(json.getString("signature"));
					appDetail.setIcon(json.getString("headImgUrl"));
					appDetail.setPackageName(json.getString("mobile"));
					appDetail.setDescription(json.getString("email"));
					appDetail.setSize(json.getLong("updateTime"));
					if (json.has("act")) {
						// Only the string "1" marks act as true; act, nick and rank are optional.
						appDetail.setInstalled("1".equals(json.getString("act")));
					}
					if (json.has("nick")) {
						appDetail.setUrl(json.getString("nick"));
					}
					if (json.has("rank")) {
						appDetail.setStatus(json.getInt("rank"));
					}

					if (!TextUtils.isEmpty(appDetail.getUrl())) {
						// nick_id is written only when the reply has a non-empty nick, so an
						// earlier value survives a reply without one.
						AppContext.putPreference("nick_id", appDetail.getUrl());
					}
					
					// Only nickname, signature, head image URL and rank are applied; true sends
					// them to this process's static fields.
					applyUserInfo(context, appDetail.getAuthor(), appDetail
							.getVersion(), appDetail.getIcon(), appDetail.getStatus(), true);
					return true;
				}
			}

			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	public static void applyUserInfo(final Context context, String nickName,
			String signature, String headImgUrl,
			int rank, final boolean saveToFile) {
		saveUserInfo(nickName, signature, rank,
				saveToFile);

		Intent intent = new Intent("com.quararex.youni_PERSON_GET_INFO_RESULT_ACTION");
		context.sendBroadcast(intent);

		// The download is asynchronous, so the info broadcast above goes out before the photo
		// exists; saveToFile is passed on and later decides which caches savePhotoFile clears.
		if (!TextUtils.isEmpty(headImgUrl)) {
			// show photo after it has been downloaded:
			ApiRequests.sendGetRequest(headImgUrl, new SimpleRequest(),
					new HttpCallback<SimpleRequest, RawBytesRequest>() {

						@Override
						public void onResponse(
								HttpRequest<SimpleRequest> request,
								HttpResponse<RawBytesRequest> response) {
							if (response.getBodyLength() == 0) {
								RawBytesRequest rawResponse = response
										.getMessage();
								if (rawResponse != null
										&& rawResponse.getPayload() != null) {
									applyPhoto(context, rawResponse.getPayload(),
											saveToFile);
								}
							}
						}

						@Override
						public void onError(Exception e, String error) {

						}
					}, null, context);
		}
	}

	public static void applyUserInfoWithPhoto(final Context context, String nickName,
			String signature, byte[] photoBytes, boolean saveUserInfoToServer) {
		// False sends the values to the remote uiService and leaves the rank as it is; applyPhoto
		// below also gets false, so the remote photo cache is cleared.
		saveUserInfo(nickName, signature, -1, false);
		
		Intent intent = new Intent("com.quararex.youni_PERSON_GET_INFO_RESULT_ACTION");
		context.sendBroadcast(intent);

		applyPhoto(context, photoBytes, false);
	}

	/**
	 * Null bytes, undecodable data or an OutOfMemoryError while decoding leave bitmap null, and
	 * then nothing is saved and nothing is broadcast.
	 */
	static void applyPhoto(Context context, byte[] photoBytes, boolean saveToServer) {
		Bitmap bitmap = null;
		if (photoBytes != null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(photoBytes, 0,
						photoBytes.length);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		if (bitmap != null) {
			savePhotoFile(bitmap, saveToServer);

			Intent intent = new Intent("com.quararex.youni.PERSON_GET_PHOTO_RESULT_ACTION");
			context.sendBroadcast(intent);
		}
	}

	private static void savePhotoFile(Bitmap bitmap, boolean saveToServer) {
		FileOutputStream fos = null;
		try {
			File file = new File(FileUtils.getPhotoFilePath());
			fos = new FileOutputStream(file);
			// Flushes only when compression succeeds; the finally block closes the stream in every
			// case.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				fos.flush();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// True clears this process's three caches; false asks the remote uiService to clear its
		// own, and does nothing if it is not bound.
		if (saveToServer) {
			clearPhotoCache();
		} else {
			if (YouniService.uiService != null) {
				try {
					YouniService.uiService.clearPhotoCache();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * With loadToMemory, a live cached bitmap is returned without reading the file, and a fresh
	 * decode refills the cache. Without it, the file is always decoded and the cache is left
	 * alone. A missing file, a failed decode or an OutOfMemoryError returns null.
	 */
	public static Bitmap loadPhoto(boolean loadToMemory) {
		Bitmap bitmap = null;

		if (loadToMemory && filePhotoCache != null) {
			bitmap = filePhotoCache.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		File file = new File(FileUtils.getPhotoFilePath());
		if (file.exists()) {
			try {
				bitmap = BitmapFactory.decodeFile(FileUtils.getPhotoFilePath());
				if (bitmap != null) {
					if (loadToMemory) {
						filePhotoCache = new WeakReference<Bitmap>(bitmap);
					}
					return bitmap;
				}
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
			}
		}

		return null;
	}

	public static Bitmap getCachedPhoto(boolean loadFromFileIfCacheNotExist) {
		Bitmap bitmap = null;

		if (photoCache != null) {
			bitmap = photoCache.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		// loadPhoto(true) may return the same object held in filePhotoCache, so both caches can
		// point at one bitmap.
		bitmap = loadPhoto(true);
		if (bitmap != null) {
			try {
				photoCache = new WeakReference<Bitmap>(bitmap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	public static Bitmap getSpritePhoto(boolean loadFromFileIfCacheNotExist) {
		Bitmap bitmap = null;

		if (spritePhotoCache != null) {
			bitmap = spritePhotoCache.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		bitmap = loadPhoto(true);
		if (bitmap != null) {
			try {
				AppContext.getInstance();
				// If rounding runs out of memory, the unrounded bitmap from loadPhoto is returned
				// and the sprite cache is left as it was.
				bitmap = SpriteBitmaps.roundBitmap(bitmap);
				spritePhotoCache = new WeakReference<Bitmap>(bitmap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	public static String getNickName(boolean cached) {
		if (cached) {
			if (nickName == null) {
				// Loaded from preferences once; later calls reuse the static field until a setter
				// or save changes it.
				nickName = AppContext.getPreference("nick_name", "");
			}

			// A whitespace-only name such as "  " stays in the field but is returned as "".
			if (nickName.trim().length() == 0) {
				return "";
			}

			return nickName;
		} else {
			// Reads the preference on every call and applies the same whitespace rule without
			// touching the static field.
			String n = AppContext.getPreference("nick_name", "");
			if (n.trim().length() == 0) {
				n = "";
			}
			return n;
		}
	}

	public static String getSignature(boolean cached) {
		if (cached) {
			if (signature == null) {
				signature = AppContext.getPreference("signature", "");
			}
			// Unlike the nickname, the signature is returned untrimmed.
			return signature;
		} else {
			return AppContext.getPreference("signature", "");
		}
	}

	public static int getRank(boolean cached) {
		if (rank == -1) {
			// A stored rank that is not a number makes parseInt throw NumberFormatException.
			rank = Integer.parseInt(AppContext.getPreference("rank", "0"));
		}

		return rank;
	}

	public static boolean hasNickName() {
		// Goes through the cached path, so a whitespace-only nickname counts as having none.
		return !TextUtils.isEmpty(getNickName(true));
	}

	public static boolean hasPhotoFile() {
		File file = new File(FileUtils.getPhotoFilePath());
		// Only checks that the file exists; it does not check that it decodes.
		return file.exists();
	}

}
