/*
 * Grid adapter that holds up to nine image URIs, plus a decoded bitmap for each at the same index.
 * In mode 0, the grid shows the images and, while fewer than nine are held, a trailing add cell.
 * In mode 1 it shows only the images, each with a delete button. Every add and remove keeps
 * imageUris and bitmaps aligned, because getView reads the bitmap by the cell position.
 * recycleBitmaps frees the bitmaps on teardown.
 */
package com.quararex.youni.modules.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quararex.youni.R;
import com.quararex.youni.utils.BitmapUtils2;

import java.util.LinkedList;
import java.util.List;

public class MultiImageAdapter extends BaseAdapter {

	private static final String TAG = MultiImageAdapter.class.getSimpleName();

	private Context					context;
	private LayoutInflater			inflater;
	public List<Uri>				imageUris;
	private List<Bitmap>			bitmaps;
	/**
	 * 0 is the normal mode with an add cell; 1 is delete mode. Any other value makes getCount
	 * return 0.
	 */
	public int						mode;

	public MultiImageAdapter(Context context) {
		this.context = context;
		imageUris = new LinkedList<Uri>();
		bitmaps = new LinkedList<Bitmap>();
		mode = 0;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final boolean addImage(Uri uri) {
		boolean added = false;
		// The nine-image cap is checked before decoding, so a full adapter rejects the add without
		// loading anything.
		if (imageUris.size() < 9) {
			Bitmap b = null;
			try {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// The decode budget is a quarter of the screen's pixel count; for a 1080x1920
				// screen that is 518400. If decoding throws OutOfMemoryError, neither list changes
				// and false is returned.
				b = BitmapUtils2.loadRotatedBitmap(context, dm.widthPixels * dm.heightPixels / 4, uri);
				bitmaps.add(b);
			} catch (OutOfMemoryError e) {
				return added;
			}
			imageUris.add(uri);
			notifyDataSetChanged();
			added = true;
		}
		return added;
	}
	
	/**
	 * Adds images in list order until the cap is reached. For example, with seven images held and
	 * five offered, two are added and 2 is returned. An empty list returns 0.
	 */
	public final int addImages(List<Uri> list) {
		if (imageUris.size() < 9) {
			int addcount = 0;
			for (int i = 0; i < list.size(); i++) {
				Uri uri = list.get(i);
				Bitmap b = null;
				try {
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					b = BitmapUtils2.loadRotatedBitmap(context, dm.widthPixels * dm.heightPixels / 4, uri);
					bitmaps.add(b);
				} catch (OutOfMemoryError e) {
					return addcount;
				}
				imageUris.add(uri);
				addcount ++;
				// The cap is checked after every add, because the entry check only guards the
				// starting size.
				if (imageUris.size() == 9) {
					notifyDataSetChanged();
					return addcount;
				}
			}
			notifyDataSetChanged();
			return addcount;
		}
		return 0;
	}

	/**
	 * An out-of-range location returns null and changes nothing. Otherwise the bitmap at the same
	 * index is removed and recycled, so the two lists stay aligned.
	 */
	public final Uri removeImage(int location) {
		Uri uri = null;
		if (location >= 0 && location < imageUris.size()) {
			uri = imageUris.remove(location);
			Bitmap b = bitmaps.remove(location);
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
			notifyDataSetChanged();
		}
		return uri;
	}

	@Override
	public int getCount() {
		if (mode == 1) {
			return imageUris.size();
		} else if (mode == 0) {
			// The extra cell is the add button. For example, three images give four cells, while
			// nine images give nine.
			if (imageUris.size() < 9)
				return imageUris.size()+1;
			else
				return imageUris.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || imageUris == null)
			return null;
		// In mode 0, the position just past the last image is the add cell. It returns the marker
		// string "ADD_BUTTON", which MultiImagePreview compares against.
		if (mode == 0 && imageUris.size() < 9 && position == imageUris.size())
			return "ADD_BUTTON";
		if (position < imageUris.size())
			return imageUris.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_grid_multi_image, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.image);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
			convertView.setTag(holder);
		}

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Cells are sized from the shorter screen edge, so the grid fits in either orientation. A
		// 1080x1920 screen gives 540-pixel cells.
		int screenWidth = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;

		ViewGroup.LayoutParams lp = convertView.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(screenWidth / 2, screenWidth / 2);
		// Size and scale type are reset on every bind, because recycled views keep whatever
		// settings the previous position left.
		lp.width = screenWidth / 2;
		lp.height = screenWidth / 2;
		
		ViewHolder holder = (ViewHolder) convertView.getTag();

		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)holder.imageView.getLayoutParams();
		imageParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		imageParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		
		if (mode == 0 && position == imageUris.size()) {
			// With no images or one image, the grid has a single column. In that case the add cell
			// shrinks to wrap a small icon instead of filling a half-width square.
			if (imageUris.size()<=1) {
				imageParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				imageParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				holder.imageView.setImageResource(R.drawable.icn_multi_image_add_small);
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				holder.imageView.setImageResource(R.drawable.icn_multi_image_add);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		} else {
			if (imageUris.size()<=1) {
				// A lone image fills the full shorter edge to match the single column.
				lp.width = screenWidth;
				lp.height = screenWidth;
			}
			holder.imageView.setImageBitmap(bitmaps.get(position));
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		convertView.setLayoutParams(lp);

		if (mode == 1) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position is captured when the view is bound. Removing the last image also
					// drops back to mode 0, so the add cell reappears.
					removeImage(position);
					if (imageUris.isEmpty()) {
						mode = 0;
						notifyDataSetChanged();
					}
				}
			});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
			holder.deleteButton.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * Empties bitmaps but leaves imageUris as they are. clearImages in MultiImagePreview clears
	 * the URIs right after calling this.
	 */
	public final void recycleBitmaps() {
		while (!bitmaps.isEmpty()) {
			Bitmap b = bitmaps.remove(0);
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
	}

	private final class ViewHolder {
		ImageView	imageView;
		ImageView	deleteButton;
	}
}
