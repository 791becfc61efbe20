/*
 * Launches the activities that supply a background picture: the camera, the image picker and the
 * in-app crop screen. Camera and picker results come back to the caller under the given request
 * code. Both set the temp_youni_call_activity preference to 1 before launching.
 */
package com.quararex.youni.modules.backpicture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.PictureCropActivity;

import java.io.File;
import java.util.List;

public final class PictureIntents {
	public static void startCamera(Activity activity, int code) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// The photo goes to camera.jpg in the wallpaper directory. Reading
		// WallpaperDir.wallpaperDir first runs that class's initializer, which creates the
		// directory.
		intent.putExtra("output", 
				Uri.fromFile(new File(WallpaperDir.wallpaperDir, 
						"camera.jpg")));
		
		AppContext.putPreference("temp_youni_call_activity", 
				String.valueOf(1));
		
		// Launches only if some app can handle the capture intent, and otherwise shows a toast.
		List<ResolveInfo> apps = activity
				.getPackageManager().queryIntentActivities(intent, 0);
		if (apps != null && apps.size() != 0) {
			activity.startActivityForResult(intent, code);
		} else {
			Toast.makeText(activity, R.string.no_available_app, 
					Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void startPick(Activity activity, int code) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		
		AppContext.putPreference("temp_youni_call_activity", 
				String.valueOf(1));
		
		try {
			// If no picker app exists, the exception is only logged and the caller gets no result.
			activity.startActivityForResult(intent, code);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	public static void startCrop(Activity activity, 
			String threadId, Uri imagePath, String oldIntentFrom) 
				throws ActivityNotFoundException {
		
		Intent cropIntent = new Intent(activity, PictureCropActivity.class);
		cropIntent.putExtra("number", threadId);
		// The URI is passed both as the path extra and as the intent data.
		cropIntent.putExtra("path", imagePath);
		cropIntent.putExtra("source", oldIntentFrom);
		cropIntent.setData(imagePath);
		activity.startActivity(cropIntent);
	}
}
