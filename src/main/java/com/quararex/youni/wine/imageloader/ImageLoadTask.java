/*
 * Runnable that decodes one url's bitmap through a subclass and posts it as message 1000, with the
 * url in its data bundle, to the handler given at construction.
 */
package com.quararex.youni.wine.imageloader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public abstract class ImageLoadTask implements Runnable {

	private static final String TAG = "ImageLoadTask";
	
	private Handler handler;
	
	/**
	 * 0 is created, 1 running, 2 finished; isFinished tests for 2, which is also reached when
	 * cancelled before start.
	 */
	private int state;
	private volatile boolean cancelled;
	
	public String url;
	
	public final boolean isFinished() {
		return state==2;
	}
	
	public ImageLoadTask(Handler createdInMyThread, String url) {
		this.state = 0;
		this.url = url;
		
		this.handler = createdInMyThread;
	}
	
	public final void cancel() {
		cancelled = true;
	}
	
	@Override
	public void run() {
		if (cancelled) {
			state = 2;
			return ;
		}

		state = 1;
		
		Bitmap bitmap = null;
		try {
			bitmap = decodeBitmap(url);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, e.toString());
			bitmap = null;
			System.gc();
		}
		// A bitmap decoded after cancel is recycled instead of posted.
		if (bitmap != null && !cancelled) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("url", url);
			msg.setData(data);
			
			msg.obj = bitmap;
			msg.what = 1000;
			
			handler.sendMessage(msg);
		} else if (bitmap != null && cancelled) {
			bitmap.recycle();
		}
		
		state = 2;
	}
	
	protected abstract Bitmap decodeBitmap(String url);
}
