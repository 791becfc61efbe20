/*
 * Shows the saved splash image full screen for a stored duration, then opens YouniActivity and
 * closes. onCreate counts the launch, sets up the view, starts SplashLoadTask and starts
 * UpdateSplashService. The task reads the duration and decodes the image. onPostExecute shows the
 * image and schedules hideRunnable on the shared handler.
 */
package com.quararex.youni.modules.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.utils.async.BackgroundTask;

public class SplashActivity extends Activity {
    private Handler handler = new Handler();
    private ImageView imageView;
    private long showDuration;
    SplashLoadTask adTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	SharedPreferences prefs = getApplicationContext().getSharedPreferences("splash_setting", Context.MODE_PRIVATE);
		// leave_count drops by one on each launch and goes below zero when unset, e.g. 0 becomes
		// -1. Nothing here reads it to decide whether to show the image.
		int leaveCount = prefs.getInt("leave_count", 0);
		prefs.edit().putInt("leave_count", leaveCount - 1).commit();
		
    	ViewGroup.LayoutParams fp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.setContentView(imageView, fp);

        // 异步加载广告内容
        adTask = new SplashLoadTask();
        adTask.execute();

        // Fetches the next splash image in the background, at most once a day.
        startService(new Intent(this, UpdateSplashService.class));
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	adTask.cancel(true);
    	// Removing hideRunnable stops a pending switch to YouniActivity once the splash is gone.
    	handler.removeCallbacks(hideRunnable);
    }
    
    final class SplashLoadTask extends BackgroundTask {
		@Override
        protected final Object doInBackground(Object... params) {
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("splash_setting", Context.MODE_PRIVATE);

			showDuration = prefs.getLong("show_duration", 3000);
    		// Durations over 8000 ms are capped, e.g. a stored 10000 gives 8000. The default is
    		// 3000.
    		showDuration = showDuration > 8000L ? 8000L : showDuration;
    		
			String imagePath = prefs.getString("splash_image_path", null);
	        if(TextUtils.isEmpty(imagePath)) {
	        	return null;
	        }

	        // null when no path is saved or decoding fails. onPostExecute then shows no image but
	        // still waits showDuration before moving on.
	        return BitmapFactory.decodeFile(imagePath);
        }
		
		@Override
		protected final void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			
			imageView.setImageBitmap(bitmap);
			handler.postDelayed(hideRunnable, showDuration);
		}
	}

    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashActivity.this, YouniActivity.class);
            SplashActivity.this.startActivity(intent);
            SplashActivity.this.finish();
        }
    };
}
