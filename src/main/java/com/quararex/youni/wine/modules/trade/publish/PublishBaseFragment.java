/*
 * Base fragment for the publish screens, supplying a lazily created non-cancelable loading dialog,
 * a tip-titled confirmation dialog, and an abort-edit prompt that finishes the activity.
 */
package com.quararex.youni.wine.modules.trade.publish;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;

public class PublishBaseFragment extends Fragment {
	private LoadingDialog progressDialog;
	
	protected void dismissProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	/**
	 * Reuses one dialog and only creates or shows it while the activity is alive.
	 */
	protected void showProgress(String text) {
		if (getActivity() == null || getActivity().isFinishing())
			return;
		
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(getActivity());
			progressDialog.setCancelable(false);
		}
		
		progressDialog.setMessage(text);
		progressDialog.show();
	}
	
	/**
	 * Not cancelable, so the user must choose a button; the negative button has no listener.
	 */
	protected final void showConfirmDialog(String message, String positiveButton, DialogInterface.OnClickListener positiveClick,
			String negativeButton, final DialogInterface.OnClickListener negativeClick) {
		WineAlertDialog alertDialog = new WineAlertDialog.Builder(getActivity())
				.setTitleResId(R.string.wine_publish_tip_title).setMessage(message)
				.setPositiveButtonText(positiveButton, positiveClick)
				.setNegativeButtonText(negativeButton, (DialogInterface.OnClickListener) null).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	/**
	 * Finishes the activity when the user confirms, then hides the soft keyboard.
	 */
	protected final void confirmAbortEdit() {
		showConfirmDialog(getString(R.string.wine_publish_abort_edit), 
				getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
						hideKeyboard();
					}
				}, getString(R.string.cancel), null);
	}
	
	public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
        		Context.INPUT_METHOD_SERVICE);
        // Uses the focused view's window token, so a view must hold focus.
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }
}
