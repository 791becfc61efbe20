/*
 * Builds a title-less dialog from the sdk_qp_dialog layout that shows an icon, a message and two
 * buttons. newInstance packs the icon resource, message and button labels into the arguments
 * Bundle. onActivityCreated reads them back into the views and then attaches any click listeners
 * set earlier. When the dialog closes for any reason, the optional dismiss callback runs.
 */
package com.quararex.youni.sdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;

/**
 * Icon对话框
 */
public class IconDialog extends DialogFragment {
	TextView mentionText;
	ImageView mentionIcon;
	TextView leftButton;
	TextView rightButton;
	/**
	 * Listeners live in fields and are attached only in onActivityCreated, so the setters must run
	 * before the dialog is shown; a null listener leaves its button without a handler.
	 */
	OnClickListener leftClickListener;
	OnClickListener rightClickListener;
	private BaseCallback dismissListener;

	public final void setLeftClickListener(View.OnClickListener listener) {
		this.leftClickListener = listener;
	}

	public final void setRightClickListener(View.OnClickListener listener) {
		this.rightClickListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private View findDialogView(int resid) {
		return getDialog().findViewById(resid);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The left label and listener go on the positiveButton view and the right ones on
		// negativeButton, matching the positive and negative arguments of newInstance.
		leftButton = (TextView) findDialogView(R.id.positiveButton);
		rightButton = (TextView) findDialogView(R.id.negativeButton);
		mentionIcon = (ImageView) findDialogView(R.id.sdk_mention_icon);
		mentionText = (TextView) findDialogView(R.id.sdk_mention_text);
		leftButton.setText(getArguments().getString("left"));
		rightButton.setText(getArguments().getString("right"));
		mentionIcon.setImageDrawable(getResources().getDrawable(getArguments().getInt("ic")));
		mentionText.setText(getArguments().getCharSequence("mention"));
		
		if (leftClickListener != null) {
			leftButton.setOnClickListener(leftClickListener);
		}

		if (rightClickListener != null) {
			rightButton.setOnClickListener(rightClickListener);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Color 0 is fully transparent, so only the layout's own drawing shows; taps outside the
		// dialog do not close it.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.sdk_qp_dialog);
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs after the framework's own dismiss handling; with no callback set, dismissal has no
		// further effect.
		if(dismissListener!=null){
			dismissListener.onEvent();
		}
	}

	public static IconDialog newInstance(int iconResId, CharSequence content, String positiveString, String negativeString) {
		IconDialog dialog = new IconDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("ic", iconResId);
		bundle.putString("left", positiveString);
		bundle.putString("right", negativeString);
		bundle.putCharSequence("mention", content);
		dialog.setArguments(bundle);
		return dialog;
	}

	public final void setDismissListener(BaseCallback listener) {
		this.dismissListener=listener;
	}

}
