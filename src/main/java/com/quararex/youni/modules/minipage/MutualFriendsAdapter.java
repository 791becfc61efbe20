/*
 * Binds a list of mutual-friend items to grid cells, each showing a name and an avatar loaded
 * through ContactPhotoLoader. setFriends must run before the adapter is attached, since it stores
 * the list and creates the inflater that getView uses, and getCount reads the list directly. The
 * cell height comes from setItemHeight and is applied when a cell is first inflated.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;

import java.util.List;

/**
 * 共同好友列表适配器
 *
 */
public final class MutualFriendsAdapter extends BaseAdapter {
	
	private Context context;
	private List<MutualFriendItem> friends;
	private LayoutInflater inflater;
	/**
	 * -1 equals LayoutParams.MATCH_PARENT, so cells fill the parent's height until setItemHeight
	 * is called.
	 */
	private int itemHeight = -1;
	private ContactPhotoLoader avatarLoader;
	
	public MutualFriendsAdapter(Context context, ContactPhotoLoader loader) {
		this.context = context;
		this.avatarLoader = loader;
	}

	/**
	 * 设置数据源
	 */
	public void setFriends(List<MutualFriendItem> friends) {
		this.friends = friends;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 获得列表项的数量
	 */
	@Override
	public int getCount() {
		return friends.size();
	}

	/**
	 * 获得 MutualFriendItem
	 */
	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	/**
	 * 获得itemId
	 * 直接返回position
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Affects only cells inflated afterwards; recycled cells keep the height they were created
	 * with.
	 */
	public void setItemHeight(int height) {
		itemHeight = height;
	}
	

	/**
	 * 加载item对应的好友布局
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;
        View item = convertView;
        if (item == null) {
        	// Inflating without a parent gives the view no layout params, so they are set
        	// explicitly on the next line.
        	item = inflater.inflate(R.layout.item_grid_mutual_friends, null);                   
            item.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
            holder = new FriendViewHolder();
            holder.name = (TextView) item.findViewById(R.id.text_name);
            holder.avatar = (ImageView) item.findViewById(R.id.img_friend);
            item.setTag(holder);
        } else {
            holder = (FriendViewHolder) item.getTag();
        }
        
        MutualFriendItem friend = friends.get(position);
        // A null item leaves the recycled cell showing whatever it last displayed.
        if (friend != null) {
    		holder.name.setText(friend.getName());
    		long uid = friend.getUid();
        	// A uid of -1 shows the default portrait instead of loading a photo.
        	if (uid == -1) {
        		this.avatarLoader.setPhotoResource(holder.avatar, 0, R.drawable.default_portrait);
        	} else {
        		this.avatarLoader.setPhoto(holder.avatar, uid, 0);
        	}
        }
        return item;
	}
	
    private final class FriendViewHolder {
         TextView name;
         ImageView avatar;
    }	
}
