package com.quararex.youni.wine.modules.guide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.io.File;

public final class PicCropper {

	/**
	 * Crops the camera picture that ChoosePicDialog saved as "tmp" in the cache directory to a
	 * 300x300 square. The bitmap comes back as the "data" extra under request code 2.
	 */
	public static void startCrop(Fragment fragment) {
		File tempFile = new File(MediaFileUtils.getCacheDir(fragment.getActivity()), "tmp");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(tempFile), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		try {
			fragment.startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(fragment.getActivity(), "Can't crop the picture", Toast.LENGTH_LONG).show();
		}
	}
}
