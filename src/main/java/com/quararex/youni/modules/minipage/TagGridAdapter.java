/*
 * Grid adapter that shows text tags as colored cells, each with a delete icon. Cells are recycled
 * through TagViewHolder. Tapping delete removes the item and sends message 2 to the supplied
 * Handler, whose owner is left to refresh the grid.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;

import java.util.ArrayList;

public final class TagGridAdapter extends BaseAdapter{
    private ArrayList<String> items;
    private LayoutInflater inflater;
    private Handler handler;
    
    public TagGridAdapter(Context context, ArrayList<String> items, Handler handler) { 
    	// The list always starts empty; items appear only after setItems or addItem.
    	this.items = new ArrayList<String> ();
    	inflater = LayoutInflater.from(context);
    	this.handler = handler;
    }
    
    @Override
	public final int getCount() {
		return items.size();
	}
    
    private String getItemAt(int position) { 
		return items.get(position);
	}
    
    @Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}
    
	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view already carries its holder as a tag, so only the binding has to repeat.
		if (null != convertView) { 
			TagViewHolder holder = (TagViewHolder) convertView.getTag();
			bindTag(position, holder);
		} else { 
			convertView = inflater.inflate(R.layout.layout_grid_item_minipage_tag_settings, parent, false);
			TagViewHolder holder = new TagViewHolder(convertView);
			convertView.setTag(holder);
			bindTag(position, holder);
		}
		return convertView;
	}
	
	private void bindTag(final int position, final TagViewHolder holder) { 
		// Colors cycle over three fixed values by position. For example, position 4 gives 4 % 3 =
		// 1, the second color.
		switch (position % 3) { 
		case 0:
			holder.rootView.setBackgroundColor(0xFF5395E0);
			break;
		case 1:
			holder.rootView.setBackgroundColor(0xFFF4CF6D);
			break;
		case 2:
			holder.rootView.setBackgroundColor(0xFFCD79BC);
			break;
		}
		holder.nameView.setText(getItemAt(position));
		// A new listener is set on every bind so that it captures the current position. The
		// removal itself does not call notifyDataSetChanged.
		holder.deleteView.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 
				removeItemAt(position);
				handler.sendEmptyMessage(2);
			}
		});
	}
	
	public final void removeItemAt(int position) { 
		items.remove(position);
	}

	public final void removeItem(String item) { 
		items.remove(item);
	}
	
	public final void addItem(String item) { 
		items.add(item);
	}

	/**
	 * Keeps the given list object itself, so later edits through this adapter and getItems share
	 * it with the caller.
	 */
	public final void setItems(ArrayList<String> items) { 
		this.items = items;
	}
	
	public final ArrayList<String> getItems() { 
		return items;
	}
	
	public final class TagViewHolder { 
		public View rootView;
		public TextView nameView;
		public ImageView deleteView;
		
		public TagViewHolder(View rootView) { 
			this.rootView = rootView;
			nameView = (TextView) rootView.findViewById(R.id.tag_name);
			deleteView = (ImageView) rootView.findViewById(R.id.tag_delete);
		}
	}
}
