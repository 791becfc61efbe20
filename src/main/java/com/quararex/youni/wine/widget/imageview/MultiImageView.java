package com.quararex.youni.wine.widget.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineMedia;

import java.util.ArrayList;

/**
 * The thumbnails of a post: up to nine images in a grid, or one video thumbnail. Each cell is
 * tagged with its WineMedia; taps go to the ImageGridListener.
 */
public class MultiImageView extends ViewGroup implements View.OnClickListener {

	public interface ImageGridListener {
		/** An image of the grid was tapped. */
		void onClick(MultiImageView v, ArrayList<WineMedia> images, int position);

		/** The video thumbnail was tapped. */
		void openImage(MultiImageView v, ArrayList<WineMedia> images);
	}

	private static final int MAX_IMAGES = 9;
	private static final int SPACING_DP = 4;

	private final BasicLazyLoadImageView[] cells = new BasicLazyLoadImageView[MAX_IMAGES];
	private ArrayList<WineMedia> medias = new ArrayList<WineMedia>();
	private boolean video;
	private int count;
	private ImageGridListener listener;
	private final int spacing;

	public MultiImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = (int) (context.getResources().getDisplayMetrics().density * SPACING_DP + 0.5f);
		for (int i = 0; i < MAX_IMAGES; i++) {
			BasicLazyLoadImageView cell = new BasicLazyLoadImageView(context);
			cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.setOnClickListener(this);
			cells[i] = cell;
			addView(cell);
		}
	}

	public final void setOnImageClickListener(ImageGridListener listener) {
		this.listener = listener;
	}

	/** Shows the images of the list, at most nine. */
	public final void setImages(ArrayList<WineMedia> images) {
		bind(images, false);
	}

	/** Shows the thumbnail of the first media as a video. */
	public final void setMedias(ArrayList<WineMedia> medias) {
		bind(medias, true);
	}

	public final BasicLazyLoadImageView getImageView(int index) {
		return cells[index];
	}

	private void bind(ArrayList<WineMedia> list, boolean isVideo) {
		medias = list != null ? list : new ArrayList<WineMedia>();
		video = isVideo;
		count = Math.min(medias.size(), isVideo ? 1 : MAX_IMAGES);
		for (int i = 0; i < MAX_IMAGES; i++) {
			BasicLazyLoadImageView cell = cells[i];
			if (i < count) {
				WineMedia media = medias.get(i);
				cell.setTag(media);
				cell.setVisibility(View.VISIBLE);
				cell.loadUrl(media.contentThumbnailUrl);
			} else {
				cell.setTag(null);
				cell.setVisibility(View.GONE);
			}
		}
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		if (listener == null) {
			return;
		}
		for (int i = 0; i < count; i++) {
			if (cells[i] == v) {
				if (video) {
					listener.openImage(this, medias);
				} else {
					listener.onClick(this, medias, i);
				}
				return;
			}
		}
	}

	/** One image takes two thirds of the width at its own aspect ratio; more fill a grid. */
	private int columns() {
		return count == 1 ? 1 : (count == 2 || count == 4) ? 2 : 3;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (count == 0) {
			setMeasuredDimension(width, 0);
			return;
		}
		int cellWidth = (width - 2 * spacing) / 3;
		int cellHeight = cellWidth;
		if (count == 1) {
			WineMedia media = medias.get(0);
			cellWidth = width * 2 / 3;
			float ratio = media.getWidth() > 0 && media.getHeight() > 0 ? media.getHeight() * 1f / media.getWidth() : 1f;
			cellHeight = (int) (cellWidth * Math.max(0.5f, Math.min(2f, ratio)));
		}
		int childWidth = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < count; i++) {
			cells[i].measure(childWidth, childHeight);
		}
		int rows = (count + columns() - 1) / columns();
		setMeasuredDimension(width, rows * cellHeight + (rows - 1) * spacing);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int columns = columns();
		for (int i = 0; i < count; i++) {
			View cell = cells[i];
			int x = (i % columns) * (cell.getMeasuredWidth() + spacing);
			int y = (i / columns) * (cell.getMeasuredHeight() + spacing);
			cell.layout(x, y, x + cell.getMeasuredWidth(), y + cell.getMeasuredHeight());
		}
	}
}
