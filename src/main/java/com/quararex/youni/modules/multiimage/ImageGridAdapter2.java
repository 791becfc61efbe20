/*
 * Backs an Android grid of images in which each cell shows a text label and a thumbnail, with one
 * position drawn highlighted. The caller supplies the list through setImages, the thumbnail size
 * through setThumbnailSize and the highlighted position through setSelectedIndex. getView reads
 * all of these each time it binds a cell. Thumbnail loading is handed to the ImageLoader passed to
 * the constructor.
 */
package com.quararex.youni.modules.multiimage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;

import java.util.List;

public class ImageGridAdapter2 extends BaseAdapter
{
	private static final String TAG = ImageGridAdapter2.class.getSimpleName();
	private Context context;
	private int thumbnailWidth;
	private int thumbnailHeight;
	/**
	 * Starts at 0, so the first cell is highlighted until setSelectedIndex is called.
	 */
	private int selectedIndex;
	private LayoutInflater inflater;
	private List<ImageInfo> images;
	private ImageLoader listener;

	public ImageGridAdapter2(Context context, ImageLoader listener)
	{
		this.context = context;
		this.listener = listener;
		this.inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
	}

	/**
	 * Only stores the list and does not call notifyDataSetChanged, so a grid that is already shown
	 * keeps its old cells until something refreshes it.
	 */
	final public void setImages(List<ImageInfo> images)
	{
		this.images = images;
	}

	/**
	 * The size is only stored; it is passed to the loader during each getView, so only cells bound
	 * afterwards use the new size.
	 */
	final public void setThumbnailSize(int width, int height)
	{
		this.thumbnailWidth = width;
		this.thumbnailHeight = height;
	}

	/**
	 * notifyDataSetChanged rebinds the visible cells, so the old and the new selected cells swap
	 * their styles.
	 */
	final public void setSelectedIndex(int index)
	{
		this.selectedIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		if (images == null)
		{
			return 0;
		}
		return images.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null when no list has been set or the position is at or past the end.
		if ((images == null) || (images.isEmpty()) || (position >= images.size()))
		{
			return null;
		}
		return images.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are just positions, so they change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GridViewHolder holder;
		
		// The first time a cell is used, its layout is inflated and its child views are cached in
		// a holder stored as the view's tag; recycled views get the holder back from the tag and
		// skip the lookups.
		if (convertView == null)
		{
			convertView=inflater.inflate(R.layout.item_grid_image_root, parent,false);
			holder=new GridViewHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.text_file);
			holder.thumbnail=(ImageView)convertView.findViewById(R.id.img_file);
			holder.roundCorner=(ImageView)convertView.findViewById(R.id.img_roundcorner);
			convertView.setTag(holder);
		}
		else
		{
			holder = (GridViewHolder)convertView.getTag();
		}
		
		ImageInfo info = images.get(position);
		if(info!=null)
		{
			String imageDisplayName=info.getDisplayName();
			// The label is the display name followed by the getHeight value in parentheses when
			// that value is positive, for example "a.jpg(480)"; otherwise it is the name alone.
			int imageWidth=info.getHeight();
			StringBuilder displayName=new StringBuilder();
			displayName.append(imageDisplayName);
			if(imageWidth>0)
			{
				displayName.append("(").append(imageWidth).append(")");
			}
			String result=displayName.toString();
			holder.nameView.setText(result);
			// The target size is set again before every display call, because the same loader
			// serves every cell.
			listener.setTargetSize(thumbnailWidth, thumbnailHeight);
			listener.display(holder.thumbnail, info.getPath(), info.getWidth(), info.getIndex());
		}
	
		// Both branches set the background, text colour and corner drawable, because a recycled
		// view still carries the look of the cell it last showed.
		if(position==selectedIndex)
		{
			convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.nameView.setTextColor(this.context.getResources().getColor(R.color.wine_timeline_base_color_blue));
			holder.roundCorner.setBackgroundResource(R.drawable.bg_multi_root_round_selected);
		}
		else
		{
			convertView.setBackgroundColor(Color.parseColor("#e6e6e6"));
			holder.nameView.setTextColor(this.context.getResources().getColor(R.color.wine_timeline_base_color_black));
			holder.roundCorner.setBackgroundResource(R.drawable.bg_multi_root_round_normal);
		}
		return convertView;
	}
	

	private final class GridViewHolder
	{	
		TextView nameView;
		ImageView thumbnail;
		ImageView roundCorner;
	}
}
