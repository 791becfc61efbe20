/*
 * Drives an A-to-Z section index bar: touches on the bar view are mapped to one of 28 vertical
 * bands, a thumb image follows the finger, a toast shows the band's letter, '#' or an icon, and
 * the list jumps to that band's row offset. The band boundaries are computed on the first touch
 * and cached in positions. Each toast update posts a numbered message to a Handler, and
 * handleMessage hides the toast only for the newest number, so the toast disappears 300 ms after
 * the last update.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;

import java.util.ArrayList;

public final class ProgressOverlay implements Handler.Callback {
	
	/**
	 * 29 band boundaries in the bar parent's coordinates; band i runs from positions[i] inclusive
	 * to positions[i+1] exclusive.
	 */
	private ArrayList<Integer> positions = new ArrayList<Integer>();
	private boolean initialized = false;
	private ListView listView;
	/**
	 * Row to select for each band index 0..27; -1 means the band has no rows and the list is left
	 * where it is. Needs at least 28 entries.
	 */
	private int[] sectionOffsets;
	private View selectedView;
	private ImageView toastThumb;
	private ViewGroup toastContainer;
	private TextView toastText;
	private ImageView toastImage;
	private Context context;
	private Handler handler;
	private int selectedIndex;
	/**
	 * Band shown by the previous toast update, -1 before the first.
	 */
	private int lastIndex = -1;
	private MediaPlayer player;
    /**
     * When false, touches in band 0 still move the list but show no toast.
     */
    private boolean MarkFirstLetter = true;
    /**
     * Bumped for every delayed hide message; handleMessage compares against it so only the newest
     * message acts.
     */
    private int msgSeq = 0; //消息序列
    
    public ProgressOverlay(final Context context, ListView listView,
			int[] sectionOffsets, View imageBottom) {
		super();
		this.context = context;
		this.listView = listView;
		this.sectionOffsets = sectionOffsets;
		this.selectedView = imageBottom;
		// The thumb and toast container are looked up in the bar's parent, so the bar must sit in
		// a layout holding these ids; the toast text and image sit inside the container.
		this.toastThumb = (ImageView) ((View) this.selectedView.getParent())
				.findViewById(R.id.quick_search_thumb);
		this.toastContainer = (ViewGroup) ((View) this.selectedView.getParent())
				.findViewById(R.id.toast_container);
		this.toastText = (TextView) this.toastContainer
				.findViewById(R.id.toast_text);
		this.toastImage = (ImageView) this.toastContainer
				.findViewById(R.id.toast_image);
		this.handler = new Handler(this);
		this.selectedView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Band boundaries come from the bar's layout on the first touch and are reused on
				// every later touch.
				if (!initialized) {
					WindowManager windowManager = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics displayMetrics = new DisplayMetrics();
					windowManager.getDefaultDisplay()
							.getMetrics(displayMetrics);
					Resources resources = context.getResources();
					float density = resources.getDisplayMetrics().density;
					int height = selectedView.getBottom()
							- selectedView.getTop();
					float selectedPadding = resources
							.getDimension(R.dimen.search_bar_padding);
					float offset = selectedView.getTop() + selectedPadding;
					// 28 sections: @, A-Z and #
					float each = (height - selectedPadding * 2f) / 28f;
					// Example: height 290 and padding 5 give each = 280 / 28 = 10, so boundaries
					// are top+5, top+15, ..., top+285; the two ends are then widened to top and
					// top+290 so the padding belongs to the first and last bands.
					for (int i = 0; i <= 28; i++) {
						int pos = (int) (offset + i * each);
						positions.add(pos);
					}
					positions.set(0, selectedView.getTop());
					positions.set(28, selectedView.getTop() + height);
					initialized = true;
				}
				int action = event.getAction();
				// getY() is relative to the bar, so adding its top puts the touch in the same
				// coordinates as positions.
				int eventY = (int) event.getY() + selectedView.getTop();
				// Touches above or below the bar release the pressed state and hide the thumb, but
				// are still consumed.
				if (eventY < positions
						.get(0) || eventY >= positions.get(28)) {
					selectedView.setPressed(false);
					toastThumb.setVisibility(View.GONE);
					return true;
				}
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					selectedView.setPressed(true);
					// 0 is View.VISIBLE; action is reused to hold it and no longer holds the event
					// action.
					toastThumb.setVisibility((action = 0));
					int toastThumbHeight = toastThumb.getDrawable()
							.getIntrinsicHeight();
					// Centres the thumb on the finger, then keeps it inside the bar: with first
					// 100, last 400 and thumb height 40, a touch at 110 gives 90, raised to 100,
					// and a touch at 390 gives 370, lowered to 360.
					int toastThumbTopMargin = eventY - (toastThumbHeight / 2);
					int first = positions.get(0);
					int last = positions.get(28);
					if (toastThumbTopMargin < first) {
						toastThumbTopMargin = first;
					} else if (toastThumbTopMargin + toastThumbHeight > last) {
						toastThumbTopMargin = last - toastThumbHeight;
					}
					FrameLayout.LayoutParams toastThumbLayoutParams = (FrameLayout.LayoutParams) toastThumb
							.getLayoutParams();
					toastThumbLayoutParams.topMargin = toastThumbTopMargin;
					toastThumb.setLayoutParams(toastThumbLayoutParams);
					// Finds the one band containing eventY; the bounds check above ensures there
					// is one.
					for (int i = 0; i < 28; i++) {
						if (eventY >= positions.get(i)
								&& eventY < positions.get(i + 1)) {
							if (i != 0 || MarkFirstLetter) {
								switch (i) { // 非第一位：0非字母区，其它：A=1...Z=26
								case 0:
									break;
								case 27:
									toastText.setText("#");
									break;
								default:
									// Bands 1..26 map to 'A'..'Z', e.g. i = 3 gives (char)(3 + 'A'
									// - 1) = 'C'.
									toastText.setText(String.valueOf((char) (i + 'A' - 1)));
									break;
								}
								toastContainer.setVisibility((action = 0));
								// Band 0 shows the icon image in place of text.
								if (i == 0) {
									toastText.setVisibility(View.GONE);
									toastImage.setVisibility(action);
								} else {
									toastText.setVisibility(action);
									toastImage.setVisibility(View.GONE);
								}
	
								if (lastIndex >= 0) {
									if (lastIndex == 0) {
									} else if ((lastIndex > 0)
											&& (lastIndex < 27)) {
									} else {
									}
								}
								lastIndex = i;
								// Schedules the toast to hide in 300 ms unless a newer update
								// bumps msgSeq first.
								handler.sendEmptyMessageDelayed(++msgSeq, 300);
							}
							
							selectedIndex = i;
							// Band 0 always scrolls to the top row when it has an offset; other
							// bands use their stored row.
							if (sectionOffsets[i] != -1) {
								if (i == 0) {
									listView.setSelection(0);
								} else {
									// The hosts' offsets already count the list's header rows.
									listView.setSelection(sectionOffsets[i]);
								}
							}
							break;
						}
					}
					break;
				// Lifting the finger hides only the thumb; the toast stays until the pending hide
				// message runs.
				case MotionEvent.ACTION_UP:
					selectedView.setPressed(false);
					toastThumb.setVisibility(View.GONE);
					break;
				default:
					selectedView.setPressed(false);
					toastThumb.setVisibility(View.GONE);
					break;
				}
				return true;
			}

		});
	}

    //停顿后，让#消失
     public final boolean handleMessage(Message msg) { 
        // Messages from earlier updates carry an older what value and are ignored.
        if (msg.what == msgSeq)
			if (toastContainer != null)
			toastContainer.setVisibility(View.GONE);
        return true;
    } 
	public final void releasePlayer() {
		// stop() is tried only while playing and its IllegalStateException is printed; the player
		// is then released and cleared, so a repeated call does nothing.
		if (player != null && player.isPlaying()) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	/**
	 * Clears MarkFirstLetter whatever the argument is, so band 0 stops showing the toast.
	 */
	public final void disableFirstLetter(boolean MarkFirstLetter) {
		this.MarkFirstLetter = false;
	}
	
	/**
	 * Sets the band-0 toast icon to the at drawable; the argument is not read.
	 */
	public final void showAtIcon(int lastIndex) {
		toastImage.setImageResource(R.drawable.contacts_list_at);
	}
	
}
