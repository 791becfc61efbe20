/*
 * Binds a list of ImageInfo items into grid cells, sizing each cell from the screen and dimension
 * resources and handing its thumbnail to an ImageLoader. The caller supplies items, loader,
 * checked paths and the animated position through setters, then triggers a rebind. getView reads
 * all of these on each bind. It marks a cell checked when its path is in the checked list and
 * shows a GIF badge by file suffix.
 */
package com.quararex.youni.modules.multiimage;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quararex.youni.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of images inside one folder, marking checked paths, GIFs and a one-time fade on the last
 * tapped cell.
 */
public class ImageGridAdapter extends BaseAdapter {
	private static final String TAG = ImageGridAdapter.class.getSimpleName(); 
	private Context context;
	private List<ImageInfo> items;
	private ImageLoader loader;
	private LayoutInflater inflater;
	
	private int cellWidth;
	private int cellHeight;
	
	private Animation fadeAnimation;	
	/**
	 * A value of -1 means no cell fades; any other value is consumed by the first getView for that
	 * position.
	 */
	private int animatePosition = -1;
	
	/**
	 * Holds the caller's list by reference, so the caller's later additions and removals show on
	 * the next rebind; while null, check views keep whatever background they last had.
	 */
	private ArrayList<String> checkedPaths;
	
	 
	/**
	 * Cell width dimension divided by cell height dimension, e.g. 200/250 = 0.8, so a 245-wide
	 * cell becomes (int)(245/0.8) = 306 high.
	 */
	private float aspectRatio;	
	private int rootLayoutWidth;
	private int cellHorGap;
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Stored as the view's tag so a recycled view skips the findViewById lookups.
	 */
	private final class ViewHolder {
		ImageView thumbView;
		ImageView checkView;
		
		ImageView gifView;
	}
	
	public ImageGridAdapter(Context context, ImageLoader loader) {
		this.context = context;
		this.loader = loader; 
		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayoutWidth = this.context.getResources().getDimensionPixelSize(R.dimen.multiimage_root_layout_width);
		cellHorGap = this.context.getResources().getDimensionPixelSize(R.dimen.multiimage_cell_hor_gap);
		aspectRatio = this.context.getResources().getDimensionPixelSize(R.dimen.multiimage_cell_width) / (float)this.context.getResources().getDimensionPixelSize(R.dimen.multiimage_cell_height);
		
		// Screen size is read once here; getView takes the smaller side, so portrait and landscape
		// values give the same cell width.
		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		fadeAnimation = AnimationUtils.loadAnimation(this.context, R.anim.alpha_action);
	}		
	
	public void setCheckedPaths(ArrayList<String> checkedPaths) {
		this.checkedPaths = checkedPaths;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells before setItems.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing for a missing list or a position past the end.
		return ((items == null) || items.isEmpty() || position >= items.size()) ? 
				null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
			holder = new ViewHolder();
			holder.thumbView = (ImageView) convertView.findViewById(R.id.img_file);
			holder.checkView = (ImageView) convertView.findViewById(R.id.checkbox);
			
			holder.gifView = (ImageView) convertView.findViewById(R.id.image_gif);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); 
		}
		
		// Two columns share the shorter screen side minus the folder column and three gaps; e.g.
		// 720 - 200 - 3*10 = 490 gives cells 245 wide.
		int width = ((screenWidth>screenHeight)?screenHeight:screenWidth) - rootLayoutWidth - cellHorGap*3;
		
		// Height keeps the configured cell aspect ratio; ratio 1.0 with 245 width gives 245 high.
		int layoutHeight = (int) ((width / 2) / aspectRatio);
		int layoutWidth = width/2;
		
		LayoutParams layout = convertView.getLayoutParams();
		if (layout == null) {
			layout = new LayoutParams(layoutWidth, layoutHeight);
		}
		// Written on every bind so a recycled view takes the size computed for the current screen.
		layout.width = layoutWidth;
		layout.height = layoutHeight;
		
		ImageInfo item = items.get(position);
		if (item != null)  {
			String path = item.getPath();
			// Width here holds the media id, passed on as the thumbnail index.
			int index = item.getWidth();

			if (this.loader != null) {
				// Loader size is shared, so the last bound cell's size applies to all decodes.
				this.loader.setTargetSize(layout.width, layout.height);
				this.loader.display(holder.thumbView, path, index, 0);
			}
		}	

	
		// Reads the same item again for the check mark and GIF badge.
		String path = items.get(position).getPath();
		
		if (holder.checkView != null && checkedPaths != null) {
			if (checkedPaths.contains(path)) {
				holder.checkView.setBackgroundResource(R.drawable.checkbox_multiimage_checked);
			} else {
				holder.checkView.setBackgroundResource(R.drawable.checkbox_multiimage_normal);
			}
		}
		
		// The animation plays once for that position and is then cleared.
		if (animatePosition == position) {
			// Reset before starting the animation so a later rebind of the same position does not
			// fade it again.
			animatePosition = -1;
			holder.thumbView.startAnimation(fadeAnimation);
		}
		
		// Files ending exactly in lower-case ".gif" get the GIF badge.
		if (!TextUtils.isEmpty(path) && path.endsWith(".gif")) {
			holder.gifView.setVisibility(View.VISIBLE);
		} else {
			holder.gifView.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Takes the list by reference; contents changed later appear after notifyDataSetChanged.
	 */
	public final void setItems(List<ImageInfo> items) {
		this.items = items;
	}
	
	public final void setLoader(ImageLoader loader) {
		this.loader = loader;
	}
	
	public final void setCellSize(int width, int height) {
		cellWidth = width;
		cellHeight = height;		
	}

	/**
	 * Set before a rebind so the next getView for that position plays the fade.
	 */
	public final void setAnimatePosition(int animatePosition) {
		this.animatePosition = animatePosition;
	}
}
