/*
 * Feeds a grid of emotion images from a list of drawable resource ids. The count is padded up to
 * full rows of five so every row is filled. Padding cells show the e00 drawable and have no item.
 * The public selected index marks one cell as pressed; callers change it and then call invalidate
 * to redraw.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quararex.youni.R;

import java.util.List;

public final class EmotionGridAdapter extends BaseAdapter {

	/** The cell shown pressed while a finger holds it; -1 for none. */
	public int selected = -1;


	/**
	 * Drawable resource ids shown in list order; the adapter only reads it with size and get.
	 */
	private final List<Integer> mEmotions;
	private LayoutInflater mInflater;
	
	public EmotionGridAdapter(Context context,List<Integer> emotions) {
		mEmotions = emotions;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object getItem(int position) {
		// Positions past the list fall in the padding cells and return null.
		return (position < mEmotions.size())? mEmotions.get(position) : null;
	}

	/**
	 * For 12 ids the count is 15 (12 / 5 + 1 = 3 rows of five); for 10 ids it stays 10, and for an
	 * empty list it is 0.
	 */
	@Override
	public int getCount() {
		// Rounds up to a whole number of rows of five cells.
		return (mEmotions.size() % 5 == 0) ? mEmotions.size() : ((mEmotions.size() / 5 + 1) * 5) ;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// Reuses the recycled cell when the grid passes one, and inflates a new one only
		// otherwise.
		if (row == null) {
			row = mInflater.inflate(R.layout.item_grid_emotion, parent, false);
		}

		ImageView image = (ImageView) row.findViewById(R.id.item_list_emotion_image);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (position < mEmotions.size()) {
			image.setImageResource(mEmotions.get(position));
		} else {
			image.setImageResource(R.drawable.e00);
		}

		// Set on every bind, so a recycled cell that was pressed for another position is cleared.
		row.setPressed(position == selected);
		return row;
	}

	/** Redraws the cells after selected changed. */
	public final void invalidate() {
		notifyDataSetChanged();
	}
}
