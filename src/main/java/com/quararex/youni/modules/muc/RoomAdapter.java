package com.quararex.youni.modules.muc;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.activities.MucSettingActivity;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.utils.AccountUtils;

public class RoomAdapter extends CursorAdapter {

    private AvatarLoader avatarCache;

    /**
     * userId, avatarId and photoLoader come from setUserInfo and are used only for rows whose
     * holder has the user layout, that is when showMembers is true.
     */
    private String userId;
    private long avatarId;
    private ContactPhotoLoader photoLoader;

    private Context context;
    private LayoutInflater inflater;

    /**
     * When true each row shows a user strip instead of an occupant count; when false the count
     * shows, except in a ContactsActivity, where the count view is INVISIBLE and still takes its
     * space.
     */
    private boolean showMembers;

    /**
     * Cleared by disableItemClick; while false, bindView attaches no avatar click listener.
     */
    private boolean clickEnabled = true;

    /**
     * Cleared by hideStatusIcon; while false, the status icon is always GONE.
     */
    private boolean statusVisible = true;

    public RoomAdapter(Context context, Cursor cursor, boolean showMembers) {
        super(context, null);
        this.context = context;
        inflater = LayoutInflater.from(context);
        avatarCache = new AvatarLoader(context);

        this.showMembers = showMembers;
    }

    public final void setUserInfo(String userId, long avatarId,
            ContactPhotoLoader photoLoader) {
        this.userId = userId;
        this.avatarId = avatarId;
        this.photoLoader = photoLoader;
    }

    public final void disableItemClick(boolean disable) {
        clickEnabled = false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.muc_room_item, null);

        ViewHolder holder = new ViewHolder();
        holder.avatarView = (ImageView) view.findViewById(R.id.photoIv);
        holder.nameView = (TextView) view.findViewById(R.id.nameTv);
        holder.descView = (TextView) view.findViewById(R.id.descTv);
        holder.privateView = (ImageView) view.findViewById(R.id.privateIv);

        // Stored in the holder only when it will be filled; bindView skips a null countView, so
        // rows that hide it need no further check.
        TextView countView = (TextView) view.findViewById(R.id.timeTv);

        if (showMembers) {
            countView.setVisibility(View.GONE);
        } else {
            if (ContactsActivity.class.isInstance(this.context)) {
                countView.setVisibility(View.INVISIBLE);
            } else {
                holder.countView = countView;
            }
        }
        holder.statusView = (ImageView) view.findViewById(R.id.statusIv);

        View userLayout = view.findViewById(R.id.user_layout);
        if (showMembers) {
            holder.userLayout = userLayout;
            holder.userAvatarView = (ImageView) view
                    .findViewById(R.id.user_photo_iv);
        }

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A new RoomItem per bind lets the click listener below keep this row's values after the
        // cursor moves on.
        final RoomItem item = new RoomItem();
        item.loadFromCursor(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();

        // The tag records which extraData this avatar view was last bound with.
        holder.avatarView.setTag(item.extraData);
        avatarCache.loadAvatarWithFallback(item.roomJid, item.extraData,
                holder.avatarView);
        if (clickEnabled) {
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Intent intent = new Intent(RoomAdapter.this.context,
                            MucSettingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("room", item);
                    intent.putExtras(bundle);
                    RoomAdapter.this.context.startActivity(intent);
                }
            });
        }
        holder.nameView.setText(item.getDisplayName(this.context));

        // Empty when there is no owner; the user's own number shows the self label in blue, any
        // other owner shows its member short display in gray, and both are wrapped in the
        // muc_rooms_owner string.
        if (item.owner == null || item.owner.length() == 0) {
            holder.descView.setText("");
        } else {
            String owner;
            final String phoneNumber = AccountUtils.getSelfPhoneNumber();
            if (item.owner.equals(phoneNumber)) {
                owner = this.context.getString(R.string.user_info_self);
                holder.descView.setTextColor(Color.parseColor("#3898f2"));
            } else {
                owner = RoomManager.getMemberInfo(item.owner, true, null).getShortDisplay();
                holder.descView.setTextColor(Color.parseColor("#929292"));
            }
            owner = this.context.getString(R.string.muc_rooms_owner, owner);
            holder.descView.setText(owner);
        }

        if (holder.countView != null) {
            int count = item.getOccupantCount();
            // A room with no occupants shows an empty string rather than a count of 0.
            if (count > 0) {
                holder.countView.setText(this.context.getString(
                        R.string.muc_user_count, Integer.valueOf(count)));
            } else {
                holder.countView.setText("");
            }
        }
        if (statusVisible) {
            ServiceProxy api = ((AppContext) this.context.getApplicationContext())
                    .getNetworkApi();
            // The status icon shows only while the app's network API exists and reports ready.
            if (api != null && api.isReady()) {
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setVisibility(View.GONE);
            }
        } else {
            holder.statusView.setVisibility(View.GONE);
        }

        if (holder.userLayout != null) {
            // containsUser compares userId with each occupant through AccountUtils.isSameNumber;
            // on a match the user's photo for avatarId is loaded, provided a photoLoader was set.
            if (item.containsUser(userId)) {
                holder.userLayout.setVisibility(View.VISIBLE);
                if (photoLoader != null) {
                    photoLoader.setPhoto(holder.userAvatarView, avatarId, 0);
                }
            } else {
                holder.userLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns a new RoomItem built from the row at position instead of the Cursor the base
        // class returns.
        Cursor cursor = (Cursor) super.getItem(position);
        RoomItem room = new RoomItem();
        room.loadFromCursor(cursor);
        return room;
    }

    public final void hideStatusIcon(boolean statusVisible) {
        this.statusVisible = false;
    }

    /**
     * Fields left null in newView mark parts of the row that bindView must skip.
     */
    private final static class ViewHolder {

        ImageView avatarView;

        TextView nameView;

        TextView descView;

        TextView countView;

        ImageView statusView;

        View userLayout;

        ImageView userAvatarView;

        ImageView privateView;
    }
}
