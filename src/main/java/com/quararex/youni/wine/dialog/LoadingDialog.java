/*
 * A dimmed dialog showing an image above a message line. Type 1 spins the image with a rotate
 * animation while the dialog is started; any other type shows a fixed image resource instead. The
 * static show helpers build, configure and display one in a single call.
 */
package com.quararex.youni.wine.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;

public class LoadingDialog extends Dialog {

	/**
	 * Field initializers run after the Dialog constructor, so the window already exists here.
	 */
	private final Window window = getWindow();

	private ImageView progressImage;
	
	private TextView messageView;

	private int type = 1;
	
	private Animation rotateAnimation;
	
	public LoadingDialog(Context context) {
		super(context, R.style.wine_dialog);
		// type keeps its default of 1, so this dialog spins and the 0 resource id is never used.
		initView(context, 0);
	}
	
	public LoadingDialog(Context context, int type, int resid) {
		super(context, R.style.wine_dialog);
		this.type = type;
		initView(context, resid);
	}
	
	private void initView(Context context, int resid) {
		WindowManager.LayoutParams layoutparams = window.getAttributes();
        layoutparams.dimAmount = 0.5F;
        getWindow().setAttributes(layoutparams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Window features must be requested before content is set, so this has to precede
		// setContentView.
		window.requestFeature(1);
		window.setContentView(R.layout.wine_progress_dialog);
		getWindow().setBackgroundDrawableResource(0x106000d);
		this.progressImage = (ImageView)window.findViewById(R.id.progress_img);
		this.messageView = (TextView)window.findViewById(R.id.message_textview);
		// For type 1 the animation is only loaded here; onStart runs it and onStop clears it, and
		// both skip other types, where it stays null.
		if(type == 1) {
			rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.wine_progress_dialog_rotate);
		}else {
			progressImage.setImageResource(resid);
		}
	}

	public final void setMessage(CharSequence charsequence) {
		this.messageView.setText(charsequence);
	}

	@Override
	public void show() {
		super.show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(type == 1)
			this.progressImage.startAnimation(rotateAnimation);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(type == 1)
			this.progressImage.clearAnimation();
	}

	public static LoadingDialog show(Context context, CharSequence charsequence,
			CharSequence charsequence1) {
		LoadingDialog loadingdialog = new LoadingDialog(context);
		// The first text argument is not used; the title is set to null and only the message is
		// shown.
		loadingdialog.setTitle(null);
		loadingdialog.setMessage(charsequence1);
		loadingdialog.show();
		return loadingdialog;
	}

	/**
	 * The dialog is cancelable by the user as flag says, and oncancellistener hears its cancel.
	 */
	public static LoadingDialog show(Context context, CharSequence charsequence,
			CharSequence charsequence1, boolean flag, DialogInterface.OnCancelListener oncancellistener) {
		LoadingDialog loadingdialog = new LoadingDialog(context);
		loadingdialog.setTitle(charsequence);
		loadingdialog.setMessage(charsequence1);
		loadingdialog.setCancelable(flag);
		loadingdialog.setOnCancelListener(oncancellistener);
		loadingdialog.show();
		return loadingdialog;
	}
	
}
