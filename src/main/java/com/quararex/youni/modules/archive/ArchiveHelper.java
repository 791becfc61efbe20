/*
 * Static helpers for toasts, alert and progress dialogs, dialog dismissal, external storage checks
 * and preferences. Both showAlertDialog overloads go through buildAlertDialog, which configures a
 * YNAlertDialog builder and returns the result of its show call. Every dialog built here consumes
 * the search key. Integer preferences live in the default SharedPreferences. The enabled-flag pair
 * instead goes through AppContext string preferences, storing "1" or "0" so that isSettingEnabled
 * reads back what setSettingEnabled wrote.
 */
package com.quararex.youni.modules.archive;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.modules.dialog.YNAlertDialog;

import java.io.File;

public class ArchiveHelper {
	/**
	 * 日志标识
	 */
	private static final String TAG = ArchiveHelper.class.getSimpleName();

	/**
	 * show a toast with a message
	 * 
	 * @param context
	 * @param message
	 */
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * show a toast with a message
	 * 
	 * @param context
	 * @param resId
	 */
	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each text argument is applied only when non-null, so passing null for a button's text leaves
	 * that button off the dialog; the result of builder.show() is returned as is.
	 */
	private static YNAlertDialog buildAlertDialog(Context context,
			CharSequence message, CharSequence title,
			CharSequence okButtonText,
			DialogInterface.OnClickListener okButtonClickedListener,
			CharSequence cancelButtonText,
			DialogInterface.OnClickListener cancelButtonClickedListener,
			CharSequence neutralButtonText,
			DialogInterface.OnClickListener neutralButtonClickedListener,
			DialogInterface.OnCancelListener cancelListener) {
		YNAlertDialog.Builder builder = new YNAlertDialog.Builder(context);
		if (message != null) {
			builder.setMessage(message);
		}
		if (title != null) {
			builder.setTitle(title);
		}
		if (okButtonText != null) {
			builder.setPositiveButton(okButtonText,
					okButtonClickedListener);
		}
		if (cancelButtonText != null) {
			builder.setNegativeButton(cancelButtonText,
					cancelButtonClickedListener);
		}
		// swallow the search key while the dialog is shown
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true marks the key as handled so the dialog does not act on it; every
				// other key, back included, returns false and keeps its normal handling.
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
					return true;
				default:
					return false;
				}
			}
		});
		return builder.show();
	}

	/**
	 * Build a alert dialog, and show it.
	 * 
	 * @param context
	 * @param message
	 * @param title
	 * @param okButtonText
	 * @param okButtonClickedListener
	 * @return
	 */
	public static YNAlertDialog showAlertDialog(
			Context context, CharSequence message,
			CharSequence title, CharSequence okButtonText,
			DialogInterface.OnClickListener okButtonClickedListener) {
		// Passes null for every cancel and neutral argument, so only the positive button can
		// appear.
		return buildAlertDialog(context, message, title,
				okButtonText, okButtonClickedListener, null,
				null, null, null, null);
	}

	/**
	 * Build a alert dialog, and show it.
	 * 
	 * @param context
	 * @param message
	 * @param title
	 * @param okButtonText
	 * @param okButtonClickedListener
	 * @param cancelButtonText
	 * @param cancelButtonClickedListener
	 * @return
	 */
	public static YNAlertDialog showAlertDialog(Context context,
			CharSequence message, CharSequence title,
			CharSequence okButtonText,
			DialogInterface.OnClickListener okButtonClickedListener,
			CharSequence cancelButtonText,
			DialogInterface.OnClickListener cancelButtonClickedListener) {
		// Same as the single-button form, plus a negative button when cancelButtonText is
		// non-null.
		return buildAlertDialog(context, message, title,
				okButtonText, okButtonClickedListener,
				cancelButtonText,
				cancelButtonClickedListener, null, null, null);
	}

	// always indeterminate and not cancelable, whatever the flags say
	public static ProgressDialog showProgressDialog(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelabel) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(null);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only the search key is consumed here; because the dialog is not cancelable, back
				// does not close it either, so the caller must dismiss it.
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
					return true;
				default:
					return false;
				}
			}
		});
		// The dialog is already visible when returned; pair it with dismissDialog.
		progressDialog.show();
		return progressDialog;
	}

	public static void dismissDialog(Dialog dialog) {
		// The null and isShowing checks let callers dismiss from several exit paths without
		// dismissing an unshown or already dismissed dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 判断扩展存储卡是否存在
	 * 
	 * @return
	 */
	public static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only and every other state return false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取扩展存储卡的目录
	 * 
	 * @return
	 */
	public static File getExternalStorageDir() {
		// The path is returned whatever the mount state, so check isExternalStorageMounted first.
		return Environment.getExternalStorageDirectory();
	}

	public static int getIntPref(Context context, String name, int def) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getInt(name, def);
	}

	public static void putIntPref(Context context, String name, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putInt(name, value);
		// commit writes before returning, so a getIntPref right after sees the new value.
		editPrefs.commit();
	}

	public static boolean isSettingEnabled(String key) {
		// An empty or missing value counts as disabled and any integer above zero as enabled, so
		// "1" from setSettingEnabled reads back true and "0" reads back false.
		String value = AppContext.getPreference(key, "");
		if (!TextUtils.isEmpty(value)) {
			int i = Integer.parseInt(value);
			if (i > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static void setSettingEnabled(String key, boolean enabled) {
		AppContext.putPreference(key, String.valueOf(enabled ? 1
				: 0));
	}
}
