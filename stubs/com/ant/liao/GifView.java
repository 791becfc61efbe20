// Stand-in for the GIF player view of an outside library (com.ant.liao.GifView): an ImageView that
// shows the image it is given and plays a GIF file for the sum of its frame delays times the
// repeat count (0: without end), then tells its handler (what 0). Only the members the app calls.
package com.ant.liao;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class GifView extends ImageView {

	/** How frames cover the view. */
	public enum b_2 {
		COVER
	}

	/** Ids (see {@link #a}) whose GIF is playing. */
	private static final Set<Long> playingIds = new HashSet<Long>();

	/** The id of the message this view shows. */
	public long a;

	private Handler handler;
	private boolean notifyDone;
	private boolean busy;
	private int repeat = 1;
	private String path;
	private b_2 mode = b_2.COVER;

	private final Runnable finished = new Runnable() {
		public void run() {
			synchronized (playingIds) {
				playingIds.remove(a);
			}
			if (notifyDone && handler != null) {
				handler.sendEmptyMessage(0);
			}
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static boolean b(long id) {
		synchronized (playingIds) {
			return playingIds.contains(id);
		}
	}

	public static void a(long id) {
		synchronized (playingIds) {
			playingIds.add(id);
		}
	}

	public void a(Handler handler) {
		this.handler = handler;
	}

	/** Whether the handler hears the end of play. */
	public void b(boolean notifyDone) {
		this.notifyDone = notifyDone;
	}

	public void a(b_2 mode) {
		this.mode = mode;
	}

	public void a(int repeat) {
		this.repeat = repeat;
	}

	/** The playing flag, set and cleared by the caller. */
	public boolean a() {
		return busy;
	}

	public void a(boolean busy) {
		this.busy = busy;
	}

	public void b(String path) {
		this.path = path;
	}

	public String b() {
		return path;
	}

	/** Plays the GIF file. */
	public void a(String path) {
		c();
		this.path = path;
		a(a);
		if (repeat > 0) {
			postDelayed(finished, (long) totalDelay(path) * repeat);
		}
	}

	/** Stops playing. */
	public void c() {
		removeCallbacks(finished);
	}

	/** Stops and forgets the file. */
	public void f() {
		c();
		path = null;
	}

	/** Stops, forgets the file and clears the playing flag. */
	public void g() {
		f();
		busy = false;
	}

	/** The sum of the frame delays of a GIF file in ms (its graphic control extensions). */
	private static int totalDelay(String path) {
		int total = 0;
		if (path == null) {
			return total;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] data = new byte[in.available()];
			int n = in.read(data);
			for (int i = 0; i + 5 < n; i++) {
				if ((data[i] & 0xff) == 0x21 && (data[i + 1] & 0xff) == 0xf9 && data[i + 2] == 4) {
					total += ((data[i + 4] & 0xff) | (data[i + 5] & 0xff) << 8) * 10;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return total;
	}
}
