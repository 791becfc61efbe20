/*
 * ImageView that plays a GIF from a file path. setGifResource releases any earlier playback, shows
 * a first frame taken from a shared weak cache or from a new GifDecoder, starts that decoder
 * thread and launches a FrameReader that pulls frames and hands each to the view. Detaching from
 * the window releases both, and loadGif hands a URL to GifLoader.
 */
package com.quararex.youni.wine.widget.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.widget.imageview.Scrollable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 显示GIF动画的视图，调用setGifResource即可开始播放
 * 
 */
public class GifView extends ImageView implements Scrollable {
	private GifDecoder decoder;
	private boolean looping = true;
	private FrameReader frameReader;
	private Handler handler = new Handler();
	private int loopCount;
	private boolean cacheEnabled;
	/**
	 * Shared by every GifView and keyed by path; weak references let cached first frames be
	 * collected, and entries are only added while cacheEnabled is true.
	 */
	private static Map<String, WeakReference<GifFrame>> frameCache = new HashMap<String, WeakReference<GifFrame>>();

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context) {
		super(context);
	}

	/**
	 * Applied to the running decoder and remembered for decoders created later.
	 */
	public final void setLooping(boolean looping) {
		if (decoder != null) {
			decoder.setLooping(looping);
		}
		this.looping = looping;
	}

	public final void setGifResource(String fileName) {
		try {
			if (TextUtils.isEmpty(fileName)) {
				// Not an IOException, so this escapes the catch below to the caller.
				throw new NullPointerException("setGifResource fileName is null");
			}
			releaseDecoder();
			WeakReference<GifFrame> reference = frameCache.get(fileName);
			GifFrame firstFrame = null;
			if (reference != null && reference.get() != null) {
				firstFrame = reference.get();
			}
			// On a cache miss, or a cached frame without a bitmap, the first frame comes from a
			// decoder built with true; a usable cached frame gets a decoder built with false.
			if (firstFrame == null || firstFrame.image == null) {
				decoder = new GifDecoder(fileName, true);
				firstFrame = decoder.getFrame();
				if (cacheEnabled) {
					frameCache.put(fileName, new WeakReference<GifFrame>(firstFrame));
				}
			} else {
				decoder = new GifDecoder(fileName, false);
			}

			if (firstFrame != null && firstFrame.image != null) {
				setImageBitmap(firstFrame.image);
			}
			decoder.setLooping(looping);
			decoder.setLoopCount(loopCount);
			
			decoder.start();

            frameReader = new FrameReader(decoder, this);
            frameReader.execute(new Void[0]);
            
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public final void setGifFile(File file) {
		if (file != null) {
			setGifResource(file.getAbsolutePath());
		}
	}
	
	public final void loadGif(String url) {
		GifLoader.getInstance().load(url, this);
	}
	
	private void releaseDecoder() {
		// The decoder is only interrupted and released while its thread has not terminated, and
		// the reader only cancelled while running; both references are cleared either way.
		if (decoder != null && decoder.getState() != Thread.State.TERMINATED) {
			decoder.interrupt();
			decoder.release();
		}
		decoder = null;
		if (frameReader != null && frameReader.getStatus() == BackgroundTask.TaskStatus.RUNNING){
			frameReader.cancel(true);
		}
		frameReader = null;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		DebugLog.log();
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		DebugLog.log();
		return super.onSaveInstanceState();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseDecoder();
		System.gc();
	}
	
	public final GifDecoder getDecoder() {
		return decoder;
	}

	@Override
	public final boolean canScroll(int percent) {
		return true;
	}

	static final class FrameReader extends BackgroundTask {
		private GifDecoder decoder;
		private WeakReference<GifView> viewRef;
		private boolean paused;
		private Object pauseLock = new Object();

		@Override
		protected final void onPreExecute() {
			GifFrame gf = decoder.getFrame();
			if (gf != null && gf.image != null) {
				showFrame(gf.image);
			}
		}

		@Override
		protected final void onProgressUpdate(Object... values) {
			GifFrame[] frames = (GifFrame[]) values;
			GifFrame gf = frames[0];
			if (gf != null && gf.image != null) {
				showFrame(gf.image);
			} else {
				DebugLog.log();
			}
		}

		private void showFrame(Bitmap bitmap) {
			GifView gifView = viewRef.get();
			// Frames are dropped once the view is collected or has moved to another decoder, so a
			// stale reader cannot overwrite a newer GIF.
			if (gifView != null && decoder != null && gifView.getDecoder() == decoder) {
				gifView.setImageBitmap(bitmap);
			}
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return readFrames();
		}

		/**
		 * Returns true when nextFrame yields no frame or bitmap, false if the thread is
		 * interrupted.
		 */
		private Boolean readFrames() {
			DebugLog.log();
			boolean stop = false;
			try {
				do {
					if (paused) {
						synchronized (pauseLock) {
							pauseLock.wait();
						}
					}
					GifFrame gf = decoder.nextFrame();
					if (gf != null && gf.image != null) {
						publishProgress(new GifFrame[] { gf });
						// Thread.sleep takes milliseconds, so each frame's delay is read as
						// milliseconds.
						Thread.sleep(gf.delay);
					} else {
						DebugLog.log();
						stop = true;
					}
				} while (!stop);
			} catch (InterruptedException e) {
				e.printStackTrace();
				DebugLog.log();
				return false;
			}
			DebugLog.log();
			return true;

		}

		public FrameReader(GifDecoder decoder, GifView gifView) {
			this.decoder = decoder;
			// Weak so a running reader does not keep a detached view alive.
			viewRef = new WeakReference<GifView>(gifView);
		}
	}
}
