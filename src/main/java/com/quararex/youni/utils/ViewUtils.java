package com.quararex.youni.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quararex.youni.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Helpers shared by the screens: tiled backgrounds, network state, opening links, phone number
 * keys (sid: the number's digits without separators or the +86 prefix, last digit first, so that
 * the first seven characters are the number's caller-id match) and gzip of request bodies.
 */
public final class ViewUtils {
	private static final String TAG = "YouNi";
	private static final String[] SENSITIVE_WORDS = { "admin", "administrator", "system", "官方",
			"客服", "管理员", "系统" };

	private ViewUtils() {
	}

	/** Nothing to set up ahead: the helpers read the system state at each call. */
	public static void init() {
		Log.d(TAG, "ViewUtils ready in process " + Process.myPid());
	}

	// ---- backgrounds

	/** Gives view the drawable resId tiled over its whole area. */
	public static void applyBackground(Context context, View view, int resId) {
		if (view == null) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bitmap == null) {
			view.setBackgroundResource(resId);
			return;
		}
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		drawable.setDither(true);
		view.setBackground(drawable);
	}

	public static void setBackground(Context context, View view, int resId) {
		applyBackground(context, view, resId);
	}

	public static void setBackgroundRes(Context context, View view, int resId) {
		applyBackground(context, view, resId);
	}

	public static void setBackgroundResource(Context context, View view, int resId) {
		applyBackground(context, view, resId);
	}

	public static void setTiledBackground(Context context, View view, int resId) {
		applyBackground(context, view, resId);
	}

	// ---- activities

	/** Hides the soft keyboard of a closing activity. */
	public static void onFinish(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
	}

	public static void onActivityFinish(Activity activity) {
		onFinish(activity);
	}

	/** True when external storage is usable; else shows a dialog saying so and returns false. */
	public static boolean ensureStorage(Context context, FragmentManager fragmentManager) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		new StorageDialog().show(fragmentManager, "sdcard_not_working");
		return false;
	}

	public static final class StorageDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setMessage(R.string.sdcard_not_working)
					.setPositiveButton(android.R.string.ok, null).create();
		}
	}

	// ---- links

	private static void view(Context context, Uri uri, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (packageName != null) {
			intent.setPackage(packageName);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no activity for " + uri);
		}
	}

	public static void openUrl(Context context, String url) {
		view(context, Uri.parse(url), null);
	}

	public static void openWebUrl(Context context, String url) {
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		view(context, Uri.parse(url), null);
	}

	/** Opens a link that one of this app's own screens handles. */
	public static void openLocalUrl(Context context, String url) {
		view(context, Uri.parse(url), context.getPackageName());
	}

	/** Opens a link that another installed app handles. */
	public static void openAppUrl(Context context, String url) {
		view(context, Uri.parse(url), null);
	}

	/** Starts the activity class named by target, or views target as a link. */
	public static void openTarget(Activity activity, String target) {
		if (TextUtils.isEmpty(target)) {
			return;
		}
		if (!target.contains(":")) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(activity.getPackageName(), target));
			try {
				activity.startActivity(intent);
				return;
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "no activity " + target);
				return;
			}
		}
		openUrl(activity, target);
	}

	// ---- network

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWirelessEnabled(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** "wifi", "mobile" and the like, in lower case; null with no connection. */
	public static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return null;
		}
		return info.getTypeName().toLowerCase();
	}

	/** True when a location provider is on. */
	public static boolean canLocate(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		List<String> providers = lm.getProviders(true);
		if (providers != null && !providers.isEmpty()) {
			return true;
		}
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wm != null && wm.isWifiEnabled() && lm.getAllProviders().contains(
				LocationManager.NETWORK_PROVIDER);
	}

	public static String getProcessName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null
				: am.getRunningAppProcesses();
		if (processes != null) {
			int pid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return context.getPackageName();
	}

	public static String getLogTag(Context context) {
		return "[" + getProcessName(context) + ":" + Process.myPid() + "]";
	}

	public static void logException(Exception e) {
		Log.e(TAG, e.getMessage(), e);
	}

	// ---- numbers and contacts

	/** The number without separators and without a leading +86 / 0086 country prefix. */
	public static String normalizeNumber(String number) {
		if (number == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if ((c >= '0' && c <= '9') || c == '*' || c == '#' || (c == '+' && sb.length() == 0)) {
				sb.append(c);
			} else if (Character.isLetter(c) || c == '@' || c == '_' || c == '.') {
				return number.trim();
			}
		}
		String digits = sb.toString();
		if (digits.startsWith("+86")) {
			digits = digits.substring(3);
		} else if (digits.startsWith("0086")) {
			digits = digits.substring(4);
		} else if (digits.length() == 13 && digits.startsWith("86")) {
			digits = digits.substring(2);
		}
		return digits;
	}

	public static String normalizeAddress(String address) {
		return normalizeNumber(address);
	}

	public static String formatNumber(String number) {
		return normalizeNumber(number);
	}

	/** The sid of a phone number: its normalized digits, last first. Other addresses stay as they are. */
	public static String toSid(String number) {
		if (TextUtils.isEmpty(number)) {
			return number;
		}
		String normalized = normalizeNumber(number);
		if (!normalized.equals(number.trim()) || TextUtils.isDigitsOnly(normalized)) {
			return new StringBuilder(normalized).reverse().toString();
		}
		return normalized;
	}

	public static String getSid(String number) {
		return toSid(number);
	}

	public static String phoneToSid(String number) {
		return toSid(number);
	}

	public static String encodeSid(String number) {
		return toSid(number);
	}

	public static String toSdid(String number) {
		return toSid(number);
	}

	/** A phone book contact id: positive. */
	public static boolean isContact(long contactId) {
		return contactId > 0;
	}

	public static boolean isSavedContact(long contactId) {
		return isContact(contactId);
	}

	public static boolean isContactIdValid(long contactId) {
		return isContact(contactId);
	}

	public static boolean isValidContactId(long contactId) {
		return isContact(contactId);
	}

	public static boolean isValid(long contactId) {
		return isContact(contactId);
	}

	// ---- text

	/** True when spans can be added to text in place. */
	public static boolean isMarkable(CharSequence text) {
		return text instanceof Spannable;
	}

	public static boolean containsSensitiveWord(CharSequence text) {
		if (text == null) {
			return false;
		}
		String lower = text.toString().toLowerCase();
		for (String word : SENSITIVE_WORDS) {
			if (lower.contains(word)) {
				return true;
			}
		}
		return false;
	}

	// ---- money

	/** a - b, exact to the cent. */
	public static float subtract(float a, float b) {
		return new BigDecimal(Float.toString(a)).subtract(new BigDecimal(Float.toString(b)))
				.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	public static float subtractPrice(float a, float b) {
		return subtract(a, b);
	}

	// ---- gzip

	public static byte[] encodeBytes(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			gzip.close();
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	public static byte[] encodePayload(byte[] data) {
		return encodeBytes(data);
	}

	public static byte[] gunzip(byte[] data) {
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	public static byte[] unGzip(byte[] data) {
		return gunzip(data);
	}
}
