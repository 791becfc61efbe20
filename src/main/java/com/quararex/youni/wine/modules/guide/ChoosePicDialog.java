/*
 * Offers gallery or camera as a picture source and launches the chosen app for a result: request
 * code 1 for the gallery, 0 for the camera. Launches go through targetFragment when set, otherwise
 * through the hosting activity, so that object receives onActivityResult. The title shows only
 * when non-empty.
 */
package com.quararex.youni.wine.modules.guide;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.io.File;

@SuppressLint("ValidFragment")
public final class ChoosePicDialog extends DialogFragment {
	/**
	 * Set by the one-argument setter below, separate from the framework's two-argument target;
	 * only this field decides who starts the activity.
	 */
	Fragment targetFragment;

	public final void setTargetFragment(Fragment fragment) {
		this.targetFragment = fragment;
	}

	String title;

	protected final void openGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			// Extras request a 1:1 crop scaled to 300x300 with the bitmap returned in the result
			// data; the picking app decides whether it honours them.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);

			if (targetFragment == null)
				getActivity().startActivityForResult(intent, 1);
			else
				targetFragment.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "Can't open gallery",
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		WineAlertDialog.Builder builder = new WineAlertDialog.Builder(
				getActivity());
		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);
		Resources resources = getResources();
		builder.setItems(new String[] {
				resources.getString(R.string.set_back_picture_gallery),
				resources.getString(R.string.set_back_picture_camera) },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// which follows the items array order: 0 is gallery, 1 is camera.
						switch (which) {
						case 0: {
							openGallery();
							break;
						}
						case 1: {

							// The camera output file lives under a cache directory, so capture is
							// refused when external storage is not mounted.
							if (!Environment.getExternalStorageState()
									.equalsIgnoreCase(
											Environment.MEDIA_MOUNTED)) {
								Toast.makeText(getActivity(),
										"Please insert the memory card.",
										Toast.LENGTH_LONG).show();
							} else {
								// The camera writes the full image to this fixed "tmp" file, so
								// the result handler must read it from here; each capture
								// overwrites the last.
								File tempFile = new File(MediaFileUtils
										.getCacheDir(getActivity()), "tmp");

								Intent openCameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								openCameraIntent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(tempFile));

								if (targetFragment == null)
									getActivity().startActivityForResult(
											openCameraIntent, 0);
								else
									targetFragment.startActivityForResult(
											openCameraIntent, 0);
							}

							break;
						}
						}

					}
				});
		return builder.create();
	}
}
