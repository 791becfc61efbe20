package com.quararex.youni.wine.widget.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Decodes a GIF file on its own thread, one frame ahead of the reader: start() begins decoding
 * and nextFrame() hands the frames over in order, then null once playback is over.
 */
public final class GifDecoder extends Thread {
	/** Frames are taken from the animation every 100 ms. */
	private static final int FRAME_DELAY = 100;
	private static final GifFrame END = new GifFrame(null, 0);

	private final Movie movie;
	private final BlockingQueue<GifFrame> frames = new ArrayBlockingQueue<GifFrame>(1);
	private GifFrame current;
	private boolean looping;
	private int loopCount;
	private volatile boolean released;

	/**
	 * With decodeFirst the first frame is decoded at once and getFrame returns it before start.
	 */
	public GifDecoder(String fileName, boolean decodeFirst) throws IOException {
		movie = Movie.decodeFile(fileName);
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			throw new IOException("cannot decode gif " + fileName);
		}
		if (decodeFirst) {
			current = render(0);
		}
	}

	public final void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * How many times a looping animation plays; 0 or less plays it without end.
	 */
	public final void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public final GifFrame getFrame() {
		return current;
	}

	/**
	 * Waits for the next frame; null once the last loop has played or the decoder was released.
	 */
	public final GifFrame nextFrame() throws InterruptedException {
		if (released) {
			return null;
		}
		GifFrame frame = frames.take();
		if (frame == END) {
			return null;
		}
		current = frame;
		return frame;
	}

	public final void release() {
		released = true;
		frames.clear();
		frames.offer(END);
	}

	@Override
	public void run() {
		int duration = movie.duration();
		int loops = 0;
		try {
			while (!released) {
				int time = 0;
				do {
					frames.put(render(time));
					time += FRAME_DELAY;
				} while (time < duration && !released);
				loops++;
				// A still image (no duration) is shown once.
				if (duration <= 0 || !looping || (loopCount > 0 && loops >= loopCount)) {
					break;
				}
			}
			frames.put(END);
		} catch (InterruptedException e) {
			// released while waiting for the reader
		}
	}

	private GifFrame render(int time) {
		Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
		movie.setTime(time);
		movie.draw(new Canvas(bitmap), 0, 0);
		return new GifFrame(bitmap, FRAME_DELAY);
	}
}
