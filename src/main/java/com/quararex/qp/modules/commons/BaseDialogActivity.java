/*
 * Gives dialog-based screens a fixed portrait-style orientation, a kept-on screen and a set of
 * dialog helpers. A single wait dialog is created lazily, reused while it exists and cleared after
 * dismissal. Managed dialogs are built by id through onCreateDialog and refreshed in
 * onPrepareDialog. These dialogs read the shared message, title, icon and layout fields, and
 * currentDialog holds the last one built. The one-button, confirm and choice helpers build dialogs
 * through DialogUtils or WineAlertDialog, and their confirm handlers cancel the dialog before
 * running a ConfirmCallback.
 */
package com.quararex.qp.modules.commons;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.quararex.qp.modules.wallet.DialogUtils;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

@SuppressLint("HandlerLeak")
public class BaseDialogActivity extends BaseActivity implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {
	/**
	 * Read by showLoading, showLoadingDialog and dialogs 1, 2, 6 and 7. When it is null or empty,
	 * "" is passed on and the wait dialog falls back to 请稍候.
	 */
	private CharSequence message;
	/**
	 * Null after dismissWaitDialog has closed it. This is a separate dialog from managed ids 1 and
	 * 2, which use this package's LoadingDialog type.
	 */
	protected com.quararex.qp.widget.LoadingDialog waitDialog;
	private String title;

	/**
	 * Last dialog built by onCreateDialog or rebuilt in onPrepareDialog; each one gets this
	 * activity as its dismiss listener.
	 */
	private Dialog currentDialog = null;
	/**
	 * Set on every onPrepareDialog call and passed to removeDialog for ids 6 and 7.
	 */
	private int dialogId;

	/**
	 * Layout and icon are handed to the QpDialog builders for ids 6 and 7 only.
	 */
	private int layout;
	private Drawable icon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is fixed and the screen kept on for every dialog-based screen.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public final void showLoading() {
		showWaitDialog(TextUtils.isEmpty(message) ? "" : message.toString(),
				true);
	}

	/**
	 * Same as showLoading: both forward the message field with cancelable true.
	 */
	public final void showLoadingDialog() {
		showWaitDialog(TextUtils.isEmpty(message) ? "" : message.toString(),
				true);
	}

	/**
	 * Only one wait dialog is shown at a time; a call while one is visible is ignored, including
	 * its message. The cancelable argument is not used; the dialog is always cancelable.
	 */
	private void showWaitDialog(String msg, boolean cancelable) {
		// A dialog that exists but is hidden is reused and gets the new message instead of being
		// rebuilt.
		if (waitDialog == null || !waitDialog.isShowing()) {
			if (waitDialog == null) {
				waitDialog = new com.quararex.qp.widget.LoadingDialog(BaseDialogActivity.this);
			}
			waitDialog.setCancelable(true);
			waitDialog
					.setMessage(TextUtils.isEmpty(msg) ? "请稍候" : msg);
			waitDialog.show();
		}
	}

	/**
	 * Does nothing when no dialog exists or it is hidden, and any exception from dismiss is
	 * swallowed, so callers can invoke it without checking first.
	 */
	public final void dismissWaitDialog() {
		try {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
				// Cleared after dismissal so the next showWaitDialog builds a new dialog.
				waitDialog = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * An id other than 1, 2, 6 or 7 leaves currentDialog unchanged, so the previously built dialog
	 * is returned again, or null if none was built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		switch (id) {
		// Id 1 is an indeterminate loader that cannot be cancelled; id 2 is the same but
		// cancelable.
		case 1:
			final LoadingDialog waitDialog = new LoadingDialog(this);
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
			currentDialog = waitDialog;
			break;
		case 2:
			LoadingDialog waitDialog2 = new LoadingDialog(this);
			waitDialog2.setIndeterminate(true);
			waitDialog2.setCancelable(true);
			currentDialog = waitDialog2;
			break;

		// At creation id 6 has only a confirm button while id 7 also has cancel; both send clicks
		// to this activity's onClick.
		case 6:
			QpDialog.Builder builder7 = new QpDialog.Builder(this);
			builder7.setMessage(message);
			builder7.setTitle(title);
			builder7.setPositiveButton(R.string.qp_sure, this);
			builder7.setIcon(icon);
			builder7.setLayout(layout);
			currentDialog = builder7.create();
			break;

		case 7:
			QpDialog.Builder builder = new QpDialog.Builder(this);
			builder.setIcon(icon);
			builder.setMessage(message);
			builder.setTitle(title);
			builder.setLayout(layout);
			builder.setPositiveButton(R.string.qp_sure, this);
			builder.setNegativeButton(R.string.qp_cancle, this);
			currentDialog = builder.create();
			break;
		}
		if (currentDialog != null) {
			currentDialog.setOnDismissListener(this);
		}
		return currentDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Remembers the last prepared id, which cases 6 and 7 use to remove the managed dialog.
		this.dialogId = id;

		// Loaders get the current message each time they are prepared, since onCreateDialog never
		// sets it.
		switch (id) {
		case 1:
			final LoadingDialog waitDialog = (LoadingDialog) dialog;
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
			waitDialog.setMessage(message);
			break;
		case 2:
			final LoadingDialog waitDialog2 = (LoadingDialog) dialog;
			waitDialog2.setIndeterminate(true);
			waitDialog2.setCancelable(true);
			waitDialog2.setMessage(message);
			break;

		case 6:
			// The managed dialog is removed and rebuilt so that changed message, title, icon or
			// layout take effect; unlike creation, id 6 gets a cancel button here.
			this.removeDialog(dialogId);
			QpDialog.Builder builder7 = new QpDialog.Builder(this);
			builder7.setIcon(icon);
			builder7.setMessage(message);
			builder7.setTitle(title);
			builder7.setLayout(layout);
			builder7.setPositiveButton(R.string.qp_sure, this);
			builder7.setNegativeButton(R.string.qp_cancle, this);
			this.currentDialog = builder7.create();
			showRebuilt(dialog);
			break;

		case 7:
			this.removeDialog(dialogId);
			QpDialog.Builder builder = new QpDialog.Builder(this);
			builder.setIcon(icon);
			builder.setMessage(message);
			builder.setTitle(title);
			builder.setLayout(layout);
			builder.setPositiveButton(R.string.qp_sure, this);
			builder.setNegativeButton(R.string.qp_cancle, this);
			currentDialog = builder.create();
			showRebuilt(dialog);

			break;
		}

	}

	/**
	 * The stale managed dialog still appears once; its show listener dismisses it at once and
	 * shows the rebuilt dialog, whose dismissal this activity then hears.
	 */
	private void showRebuilt(final Dialog stale) {
		final Dialog rebuilt = currentDialog;
		rebuilt.setOnDismissListener(this);
		stale.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				d.dismiss();
				rebuilt.show();
			}
		});
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {

	}

	public final void showJsonErrorDialog(final int status) {
		String title = getResources().getString(R.string.qp_tip);
		String msg = getResources().getString(R.string.common_json_error);
		// The status argument and this icon are not used; the dialog always shows the generic JSON
		// error text.
		Drawable icon = getResources().getDrawable(
				R.drawable.qp_ic_dialog_warning);
		// The button goes to this activity's onClick, which dismisses only when the id matches one
		// of the two button view ids.
		DialogUtils.showOneButtonDialog(this, title, msg, getString(R.string.qp_sure),
				this);
	}

	public final void showMessage(final CharSequence msg) {
		// Uses the tip title and a confirm button; clicks go to this activity's onClick, as in
		// showJsonErrorDialog.
		DialogUtils.showOneButtonDialog(this, getString(R.string.qp_tip), msg, getString(R.string.qp_sure), this);
	}

	public final void showMessageWithCallback(final CharSequence msg, final ConfirmCallback callback) {
		// The dialog is cancelled before the callback runs, so the callback may open another
		// dialog.
		DialogUtils.showOneButtonDialog(this, getString(R.string.qp_tip), msg, getString(R.string.qp_sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
				callback.onConfirm();;
			}
		});
	}
	
	/**
	 * 创建A dialog
	 */
	public final WineAlertDialog.Builder createConfirmDialog(final CharSequence message, final ConfirmCallback callback) {
		 // The builder is returned without being shown so the caller can adjust it before creating
		 // it. Its only button carries the confirm label but is set through setNegativeButtonText.
		 return new WineAlertDialog.Builder(this)
        		.setTitle(getString(R.string.qp_tip))
        		.setMessage(message)
        		.setNegativeButtonText(getString(R.string.qp_sure), new DialogInterface.OnClickListener() {
        			
        			@Override
        			public void onClick(final DialogInterface dialog, final int which) {
        				dialog.cancel();
        				callback.onConfirm();
        			}
        		});
	}

	/**
	 * 提示对话框
	 */
	public final void showConfirmDialog(final CharSequence message, final ConfirmCallback callback) {
		// Confirm cancels the dialog and then runs the callback; cancel only cancels the dialog
		// and never runs it.
		new WineAlertDialog.Builder(this)
        		.setTitle(getString(R.string.qp_tip))
        		.setMessage(message)
        		.setPositiveButton(R.string.qp_sure
        				, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						callback.onConfirm();
					}
				})
				.setNegativeButton(R.string.qp_cancle, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();				
				}
			})
				.create().show();
	}
	
	/**
	 * 选择对话框
	 */
	public final void showChoiceDialog(final CharSequence message, final String positive, final String negative, final int defaultButton, final ConfirmCallback callback) {
		// defaultButton is not used; only the positive button ever calls the callback.
		new WineAlertDialog.Builder(this)
    		.setTitle(getString(R.string.qp_tip))
    		.setMessage(message)
    			.setPositiveButtonText(positive
    					, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (1 == 1) {
						callback.onConfirm();
					}
				}
			})
			.setNegativeButtonText(negative, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (1 == 0) {
					callback.onConfirm();
				}
			}
		})
			.create().show();
}

	/**
	 * Called from a button handler after that dialog has been cancelled; it is never called from a
	 * negative or cancel button in this class.
	 */
	public interface ConfirmCallback {
		public void onConfirm();
	}

	@Override
	public void onClick(final DialogInterface arg0, final int buttonId) {
		// Compared against view ids rather than DialogInterface button constants; either match
		// just dismisses the dialog.
		if (buttonId == R.id.positiveButton) {
			arg0.dismiss();

		} else if (buttonId == R.id.negativeButton) {
			arg0.dismiss();
		}
	}



}
