/*
 * Feeds a fixed grid of eight cells with cover images decoded from the cover files of emotion
 * packages, filling cells past the list with the e00 drawable. Row height is fixed at one sixth of
 * the screen height through one LayoutParams object kept in a static field. That field is shared
 * by every instance and every row. Callers set selected and call invalidate to redraw the pressed
 * cell.
 */
package com.quararex.youni.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.emotion.EmotionPackageInfo;
import com.quararex.youni.utils.BitmapUtils2;

import java.io.File;
import java.util.List;

public final class PhotoGridAdapter extends BaseAdapter {

	/** The cell shown pressed while a finger holds it; -1 for none. */
	public int selected = -1;


	private final List<EmotionPackageInfo> mPhotos;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Captured from the first cell bound and reused for all later cells, so the height set on it
	 * applies to every cell in every instance once it is set.
	 */
	private static ViewGroup.LayoutParams sLayoutParams;
	private static final int COLUMN_COUNT = 4;
	
	public PhotoGridAdapter(Context context,List<EmotionPackageInfo> photos) {
		mPhotos = photos;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	@Override
	public Object getItem(int position) {
		return (position < mPhotos.size())? mPhotos.get(position) : null;
	}

	@Override
	public int getCount() {
		// Always two rows of four. With three packages, positions 3 to 7 are filler; packages past
		// index 7 are not shown.
		return COLUMN_COUNT * 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.item_grid_emotion, parent, false);
		}

		if (sLayoutParams != null) {
			row.setLayoutParams(sLayoutParams);
		}
		ImageView image = (ImageView) row.findViewById(R.id.item_list_emotion_image);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (position < mPhotos.size()) {
			int scale = 120;
			Uri uri = Uri.fromFile(new File(mPhotos.get(position).coverPath));
			// The cover is decoded again on each bind, passing 14400 (120 times 120) as the size
			// argument.
			Bitmap bitmap = BitmapUtils2.decodeSampledBitmap(mContext, 
					scale * scale, uri);
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.e00);
		}

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics(); 
		int screenHeight = dm.heightPixels;
		// For a 1920-pixel-high screen each cell is 320 pixels high.
		int itemHeight =  screenHeight/6;

		if (sLayoutParams == null) {
			sLayoutParams = row.getLayoutParams();
			sLayoutParams.height = itemHeight;
			row.setLayoutParams(sLayoutParams);
		}

		row.setPressed(position == selected);
		return row;
	}

	/** Redraws the cells after selected changed. */
	public final void invalidate() {
		notifyDataSetChanged();
	}
}
