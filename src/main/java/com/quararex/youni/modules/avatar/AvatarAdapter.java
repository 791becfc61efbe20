/*
 * Feeds avatars to a list view, with preset avatars first and remote items after them, split at
 * presetCount. Presets come from BuiltinAvatar by type when the adapter is built. Remote items
 * arrive later through setRemoteItems, which refreshes the view. getView loads each image through
 * AvatarLoader and shows a marker on the item whose URL equals selectedUrl.
 */
package com.quararex.youni.modules.avatar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quararex.youni.R;

import java.util.ArrayList;

public final class AvatarAdapter extends BaseAdapter {

    private ArrayList<AvatarItem> remoteItems;
    private ArrayList<BuiltinAvatar> presetAvatars;
    private LayoutInflater inflater;
    /**
     * Fixed at construction, so every position below this value is a preset.
     */
    private int presetCount;
    private AvatarLoader imageLoader;
    /**
     * The same type is used to pick presets and to set up the AvatarLoader.
     */
    private int loadMode;
    private String selectedUrl;

    public AvatarAdapter(Context context, int type, String selectedUrl) {
        inflater = LayoutInflater.from(context);
        presetAvatars = BuiltinAvatar.getAvatarsByType(type);
        presetCount = presetAvatars == null ? 0 : presetAvatars.size();
        this.selectedUrl = selectedUrl;
        loadMode = type;
        imageLoader = new AvatarLoader(context, loadMode);
    }

    public final void setRemoteItems(ArrayList<AvatarItem> remoteItems) {
        this.remoteItems = remoteItems;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return presetCount + (remoteItems == null ? 0 : remoteItems.size());
    }

    @Override
    public final Object getItem(int position) {
        // With 3 presets, position 4 maps to remoteItems index 1. Any position from presetCount up
        // requires remoteItems to be set.
        return position < presetCount ? presetAvatars.get(position) : remoteItems.get(position - presetCount);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.avatar_item_view, null);
        }
        AvatarItem remoteItem;
        BuiltinAvatar presetAvatar;
        ImageView coverView = (ImageView) convertView.findViewById(R.id.avatarIv);
        View usingView = convertView.findViewById(R.id.using_view);
        Object item = getItem(position);
        String url = null;
        if (item instanceof BuiltinAvatar) {
            presetAvatar = (BuiltinAvatar) item;
            // Clears any URL tag left on a recycled view that last showed a remote item.
            coverView.setTag(null);
            imageLoader.loadResource(presetAvatar.resourceId, coverView);
            url = presetAvatar.getUrl();
        } else if (item instanceof AvatarItem) {
            remoteItem = (AvatarItem) item;
            url = remoteItem.smallImgUrl;
            // The tag records which URL this possibly recycled view now shows.
            coverView.setTag(url);
            imageLoader.loadAvatar(url, coverView);
        }
        // Presets and remote items are matched the same way, by URL. A null selectedUrl marks no
        // item.
        if (this.selectedUrl != null && this.selectedUrl.equals(url)) {
            usingView.setVisibility(View.VISIBLE);
        } else {
            usingView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
