/*
 * Feeds a GridView with square thumbnails from a caller-supplied list of paths. The adapter keeps
 * that list by reference, so the owner must call notifyDataSetChanged after changing it. A shared
 * expanded flag drives getCount, getItem and getView together. Collapsed, the grid adds a trailing
 * add tile while the list is under the limit. Expanded, it shows only thumbnails, each with a
 * delete button.
 */
package com.quararex.youni.wine.modules.publish;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.widget.gif.GifUtils;

import java.util.ArrayList;

public final class ImagePreviewAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private final int itemSize;
	private ArrayList<String> images;
	/**
	 * Identity sentinel that getItem returns past the last image; isPlaceholder and getView
	 * compare against it with ==.
	 */
	private Object placeholderItem = new Object();

	private int maxCount;

	private boolean expanded;

	public ImagePreviewAdapter(Context context, ArrayList<String> images, int columnNum, GridView gview) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.images = images;
		int horizontalSpace = 16; // DPs
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels - gview.getPaddingLeft() - gview.getPaddingRight();
		// The cell edge is a quarter of the usable width minus 16 dp. For example, a 1080 px
		// screen with no padding at density 3 gives 270 - 48 = 222 px.
		this.itemSize = (int) (screenWidth / 4 - (horizontalSpace * dm.density));
		this.maxCount = 9;
	}

	// Flip expand mode.
	public void toggleExpanded() {
		this.expanded = !this.expanded;
		notifyDataSetChanged();
	}

	/**
	 * Only clears the flag; the grid changes after the next notifyDataSetChanged.
	 */
	public void collapse() {
		this.expanded = false;
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public int getCount() {
		// With no images the grid is empty, without an add tile either.
		if (this.images.isEmpty()) {
			return 0;
		}
		if (this.expanded) {
			return this.images.size();
		} else {
			// A maxCount of zero or less means no limit. With the limit of 9, three images give
			// four cells, the last being the add tile, while nine images give nine cells.
			if (this.maxCount <= 0 || this.images.size() < this.maxCount) {
				// Show one extra item for the "add new" button.
				return this.images.size() + 1;
			} else {
				// Hide the "add new" button.
				return this.images.size();
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return position > this.images.size() - 1 ? this.placeholderItem : this.images.get(position);
	};

	public boolean isPlaceholder(Object o) {
		return o == this.placeholderItem;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImagePreviewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wine_publish_item_image_preview, null);
			holder = new ImagePreviewHolder(convertView);
			// The size is set only on first inflation; recycled views keep it.
			ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
			layoutParams.width = itemSize;
			layoutParams.height = itemSize;
			holder.imageView.setLayoutParams(layoutParams);
			convertView.setTag(holder);
		} else {
			holder = (ImagePreviewHolder) convertView.getTag();
		}
		Object item = getItem(position);
		if (item instanceof String) {
			final String path = (String) item;
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageView.loadUrl(path);
			// Delete removes this path through the hosting PublishActivity and does nothing in any
			// other context.
			if (expanded) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (context instanceof PublishActivity) {
							((PublishActivity) context).removeImage(path);
						}
					}
				});
			} else {
				// A recycled view may still carry a listener from an expanded cell, so the
				// listener is cleared as well as the button hidden.
				holder.deleteButton.setVisibility(View.GONE);
				holder.deleteButton.setOnClickListener(null);
				holder.deleteButton.setClickable(false);
			}

			if (GifUtils.isGifFile(path)) {
				holder.gifIcon.setVisibility(View.VISIBLE);
			} else {
				holder.gifIcon.setVisibility(View.GONE);
			}
		} else if (item == placeholderItem) {
			holder.imageView.setImageResource(R.drawable.wine_publish_icon_image_preview_add);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
			holder.deleteButton.setVisibility(View.GONE);
			holder.deleteButton.setOnClickListener(null);
			holder.deleteButton.setClickable(false);
			holder.gifIcon.setVisibility(View.GONE);
		}

		return convertView;
	}

	static final class ImagePreviewHolder {
		BasicLazyLoadImageView imageView;
		View deleteButton;
		ImageView gifIcon;

		ImagePreviewHolder(View view) {
			this.imageView = (BasicLazyLoadImageView) view.findViewById(R.id.image_preview_iv);
			this.deleteButton = view.findViewById(R.id.delete_btn);
			this.gifIcon = (ImageView) view.findViewById(R.id.image_gif);
		}

	}

}
