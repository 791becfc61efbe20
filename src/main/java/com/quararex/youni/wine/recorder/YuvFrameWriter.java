/*
 * Records YUV frames through an encoder on a separate writer thread. encodeFrame queues a
 * FrameInfo only while the state is RUN. WriteFrameRunnable polls that queue, hands each frame to
 * FFmpegInvoke for encoding into mPath at 480 by 480, and puts used frames into a free queue that
 * getFreeFrameBufferForPreview draws from. The expected order is prepare,
 * startAndPauseImmediately, resume and pause, then stop; isStopped turns true only after the
 * thread has drained the queue and released the encoder.
 */
package com.quararex.youni.wine.recorder;

import java.io.File;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class YuvFrameWriter {
	private final static String LOG_TAG = YuvFrameWriter.class.getSimpleName();

	private final static boolean DEBUG = false;

	private Queue<FrameInfo> mFrameBuffers;
	private Queue<FrameInfo> mFreeFrameBuffers;
	private WriteFrameRunnable mWriteRunnable;
	private Thread mWriteThread;
	RecordState state = RecordState.STOP;

	long mLastFrameMillus = 0L;

	String mPath;

	public YuvFrameWriter(String path) {

		mPath = path;

		mFrameBuffers = new LinkedBlockingQueue<FrameInfo>();

		mFreeFrameBuffers = new LinkedBlockingQueue<FrameInfo>();

		mWriteRunnable = new WriteFrameRunnable(mFrameBuffers, mFreeFrameBuffers, path);
	}

	public void clearFreeFrameBuffer() {
		mFreeFrameBuffers.clear();
	}

	public byte[] getFreeFrameBufferForPreview(int width, boolean prepared) {

		byte[] result = null;
        // Buffers whose length differs from width are removed while scanning, so a size change
        // empties the pool of old buffers.
        if (mFreeFrameBuffers.size() != 0) {
            Iterator<FrameInfo> iterator = mFreeFrameBuffers.iterator();
            while (iterator.hasNext()) {
                FrameInfo info = iterator.next();
                if (info.size == width) {
                    result = info.data;
                    iterator.remove();
                    break;
                }
                else iterator.remove();
            }
        }

		if (null == result) {

			// When prepared, the pool is filled with about 5 MB of width-byte buffers, e.g. 11
			// buffers of 460800 bytes, since 10 reach only 4608000; the caller still gets a newly
			// allocated array.
			if (prepared) {
				long allocationSize = 0;
				while (allocationSize < 5000000L) {
					allocationSize += width;
					mFreeFrameBuffers.add(new FrameInfo(new byte[width]));
				}
			} else {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = new byte[width];
		}
		return result;
	}

	public void prepare() {
		// stopped goes false here and returns to true only at the end of run, so isStopped stays
		// false for the whole recording.
		mWriteRunnable.recording = true;
		mWriteRunnable.stopped = false;
		if (new File(mPath).exists()) new File(mPath).delete();
		state = RecordState.PREPARE;
	}

	public void reset() {

		// Dropping queued frames first lets the writer thread reach an empty queue and exit soon
		// after stop; the loop below waits for that before a new thread is started paused.
		mFrameBuffers.clear();
		stop();
		while (!mWriteRunnable.stopped);
		release();
		prepare();
		startAndPauseImmediately();
		pause();

	}

	public void startAndPauseImmediately() {
		// A new thread object is created on each start, running the same runnable.
		mWriteThread = new Thread(mWriteRunnable);
		mWriteThread.start();
		state = RecordState.PAUSE;
	}

	public void stop() {
		// Frames already queued are still encoded, because the writer exits only once the queue is
		// empty.
		mWriteRunnable.recording = false;
		state = RecordState.STOP;
		mFreeFrameBuffers.clear();
	}

	byte[] getBuffer(int imageWidth, int imageHeight) {
		// This is the size of a YUV 4:2:0 square of the shorter side: 640x480 gives 480 * 480 * 3
		// / 2 = 345600 bytes.
		int l = imageWidth >= imageHeight ? imageHeight : imageWidth;
		return new byte[l * l * 3 / 2];
	}

	public void encodeFrame(final byte[] data, int imageWidth, int imageHeight, boolean front, int crop_left, int crop_top, int crop_right, int crop_bottom, int rotate, int Y,
			boolean cropped) {
		if (RecordState.RUN == state && data != null) {
			// The first frame after start has no previous time, so cTime is 0 and the frame is
			// accepted; the array is queued by reference, not copied.
			long cTime = mLastFrameMillus == 0L ? 0 : System.currentTimeMillis() - mLastFrameMillus;
			// frames arriving less than 33 ms after the previous one are dropped
			if (cTime <= 0 || cTime >= 33) {
				mLastFrameMillus = System.currentTimeMillis();
				mFrameBuffers.add(new FrameInfo(data, imageWidth, imageHeight, front, crop_left, crop_top, crop_right, crop_bottom, rotate, Y, cropped));
			}
		}
	}

	public void release() {
		mWriteThread = null;
	}

	public void pause() {
		if (RecordState.RUN == state) {
			state = RecordState.PAUSE;
		}
	}

	public void resume() {
		if (RecordState.PAUSE == state) {
			state = RecordState.RUN;
		}
	}

	public boolean isStopped() {
		if (!mWriteRunnable.recording && mWriteRunnable.stopped) {
			return true;
		}
		return false;
	}

	public int getLeftProcessingFrameNb() {
		return mFrameBuffers.size();
	}

	public static class FrameInfo {

		public FrameInfo(byte[] data) {
			cropped = false;
			this.data = data;
			this.size = data.length;
		}

		public FrameInfo(byte[] data, int rotate, int Y) {
			cropped = true;
			this.data = data;
			this.size = data.length;
			this.rotation = rotate;
			this.resolution = Y;
		}

		public FrameInfo(byte[] data, int imageWidth, int imageHeight, boolean front, int crop_left, int crop_top, int crop_right, int crop_bottom, int rotate, int Y, boolean cropped) {
			this.cropped = cropped;
			this.data = data;
			this.size = data.length;
			this.width = imageWidth;
			this.height = imageHeight;
			this.front = front;
			this.crop_left = crop_left;
			this.crop_top = crop_top;
			this.crop_right = crop_right;
			this.crop_bottom = crop_bottom;
			this.rotation = rotate;
			this.resolution = Y;
		}

		byte[] data;
		int size;
		int width;
		int height;
		int crop_left;
		int crop_top;
		int crop_right;
		int crop_bottom;
		int rotation;
		int resolution;
		boolean front;
		boolean cropped = true;
	}

	private enum RecordState {
		PREPARE, RUN, PAUSE, STOP
	}

	public void setImageFormat(int format) {
		if (mWriteRunnable != null) {
			mWriteRunnable.format = format;
		}
	}

	public static class WriteFrameRunnable implements Runnable {

		/**
		 * Both flags are volatile because the outer object writes them from its caller's thread
		 * while run reads them on the writer thread.
		 */
		private volatile boolean stopped = true;
		private volatile boolean recording = false;
		private Queue<FrameInfo> waitingFrameBuffers;
		private Queue<FrameInfo> recycleFrameBuffers;
		private FFmpegInvoke mInvoker;
		boolean mInited = false;
		String mPath;
		byte[] mBuffer = null;

		private int format;

		private WriteFrameRunnable(Queue<FrameInfo> frameBuffers, Queue<FrameInfo> recycledBuffers, String path) {
			waitingFrameBuffers = frameBuffers;
			recycleFrameBuffers = recycledBuffers;
			mPath = path;
			mBuffer = new byte[480 * 480 * 3 / 2];
			mInvoker = new FFmpegInvoke();
		}

		@Override
		public void run() {
			if (!mInited) {
				mInvoker.initYuvEncoder(mPath, 480, 480);
				mInited = true;
			}

			if (mInited) {

				FrameInfo frameItem = null;
				while (true) {
					frameItem = waitingFrameBuffers.poll();
					if (frameItem != null) {
						mInvoker.encodeYuvFrame(frameItem.data, frameItem.width, frameItem.height, frameItem.rotation, frameItem.front, frameItem.cropped, frameItem.crop_left, frameItem.crop_top,
								frameItem.crop_right, frameItem.crop_bottom, format);
						if (recording) {
							// Uncropped frames always go back to the pool; cropped ones go back
							// only while the pool holds under 5 MB, so with 345600-byte frames it
							// stops growing at 15.
							if (!frameItem.cropped || recycleFrameBuffers.size() * frameItem.size < 5000000L) {
								recycleFrameBuffers.add(frameItem);
							}
						}

					} else {
						if (!recording) // 结束录制 才退出循环
							break;
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// stopped is set only after the encoder is released, so isStopped cannot report
				// true while the encoder is still open.
				mInvoker.releaseYuvEncoder();
				stopped = true;
			}

			// Resetting mInited makes the next thread's run initialize the encoder again.
			mInited = false;
		}

	}

}
