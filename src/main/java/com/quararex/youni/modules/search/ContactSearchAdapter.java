/*
 * Shows contacts and group chat rooms as search results, on top of SearchResultAdapter, which runs
 * the query on its search thread and maps list positions to matched cursor rows. createQuery
 * supplies the contacts query. newView builds each row with a holder and one reusable ContactTag
 * on its clickable area. bindItemView fills the row from the cursor and uses column 3 to choose
 * between room and person rendering, rewriting the tag on every bind. onClick then opens the room
 * settings or user info screen for whichever row the tag describes.
 */
package com.quararex.youni.modules.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.ContactsActivity;
import com.quararex.youni.activities.MucSettingActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.modules.avatar.AvatarLoader;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.modules.muc.RoomManager;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.providers.YouniContracts;

/**
 * One adapter instance is the click listener for every row's click view, and the ContactTag on the
 * clicked view is the only thing that tells rows apart.
 */
public class ContactSearchAdapter extends SearchResultAdapter implements
        View.OnClickListener {

    /**
     * Compared with a room's owner id to decide whether the detail line shows the self label or
     * the owner's name.
     */
    private String selfId = "";
    /**
     * Gap in pixels between the name text and its status icon, computed once in the constructor.
     */
    private int iconPadding;
    /**
     * Loads room avatars, while contact photos go through photoFetcher; each branch of
     * bindItemView cancels the other loader on the reused image view.
     */
    private AvatarLoader avatarLoader;
    private ContactPhotoLoader photoFetcher;

    /**
     * The tag stays on the click view and is rewritten on every bind, so a click reflects the row
     * currently shown.
     */
    final static class ContactTag {
        boolean isRoom;
        String name;
        String mobile;
        RoomItem room;
    }

    /**
     * Holds the row's child views, looked up once in newView and read back through the row view's
     * tag on every bind.
     */
    private final class ViewHolder {
        private ImageView photoView;
        private TextView nameView;
        private TextView detailView;
        private View clickView;
    }

    /**
     * The base constructor copies the pinyin database and starts the search thread, so creating
     * this adapter already starts background work.
     */
    public ContactSearchAdapter(Context context,
            ContactPhotoLoader photoFetcher, boolean isSmsEnabled) {
        super(context);
        Resources resource = context.getResources();
        avatarLoader = new AvatarLoader(context);
        this.photoFetcher = photoFetcher;
        // Five density-independent pixels rounded to whole pixels, for example 5 × 1.5 + 0.5 gives
        // 8 at density 1.5.
        iconPadding = (int) (resource.getDisplayMetrics().density * 5.0f + 0.5);
    }

    /**
     * Keeps rows with contact_id of at least -1 plus the one fixed id in the selection, sorted by
     * header letter and then by pinyin name, so the unfiltered list is grouped by initial.
     */
    @Override
    protected final SearchQuery createQuery() {
        // Column 2 is indexed as the key and column 3 as the value; SearchQuery fixes these to 2
        // and 3 anyway.
        return new SearchQuery(mContext.getContentResolver(), 2, 3,
                YouniContracts.ContactsTable.contactsUri,
                ContactsActivity.ContactColumns.PROJECTION,
                "((contact_id >= -1 OR contact_id=-10000000000000))",
                null, // selectionArgs
                "header_letter asc, pinyin_name ASC"
                );
    }

    @Override
    public View newView(final Context context, final Cursor cursor,
            final ViewGroup parent) {
        // Inflated with attachToRoot false because the list view attaches the row itself.
        View convertView = LayoutInflater.from(context).inflate(
                R.layout.item_list_contact_search, parent, false);

        ViewHolder holder = new ViewHolder();
        convertView.setTag(holder);
        holder.photoView = (ImageView) convertView
                .findViewById(R.id.contact_photo);
        holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
        holder.detailView = (TextView) convertView
                .findViewById(R.id.contact_detail);
        holder.clickView = convertView.findViewById(R.id.click_view);
        // Every row shares this adapter as its listener; the tag set just below is what onClick
        // reads.
        holder.clickView.setClickable(true);
        holder.clickView.setOnClickListener(this);
        // One tag per inflated row, reused and overwritten by each later bind of that row.
        ContactTag tag = new ContactTag();
        holder.clickView.setTag(tag);
        return convertView;
    }

    private void setStatusDrawable(TextView name, boolean youni,
            String number, boolean checkSms, ServiceProxy connection) {
        // App users get the online icon. Otherwise the yellow icon appears only when checkSms is
        // set and UserStatusUtils reports the number as a non-contact. In every other case the
        // icon is removed, which clears one left on a recycled view.
        if (youni) {
            name.setCompoundDrawablesWithIntrinsicBounds(mContext
                    .getResources().getDrawable(R.drawable.youni_online),
                    null, null, null);
            name.setCompoundDrawablePadding(iconPadding);
        } else if (checkSms
                && UserStatusUtils.isNonContact(connection, number, false)) {
            name.setCompoundDrawablesWithIntrinsicBounds(mContext
                    .getResources().getDrawable(
                            R.drawable.youni_offline_yellow), null, null,
                    null);
            name.setCompoundDrawablePadding(iconPadding);
        } else {
            name.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    null);
        }
    }

    /**
     * The base getView has already moved the cursor to the matched row. position is the list
     * position, which the highlight helpers use to find this row's highlight word in matchIds.
     */
    @Override
    public final void bindItemView(View view, Context context, Cursor cursor,
            int position) {
        // Column 3 holds either a room id or a phone number and decides which branch renders the
        // row.
        String id = cursor.getString(3);
        if (MucHelper.hasMucDomain(id)) {
            RoomItem item = RoomManager.getRoom(id);
            // A room missing from the room manager clears the recycled view and its click tag.
            if (item == null) {
                ViewHolder emptyHolder = (ViewHolder) view.getTag();
                photoFetcher.cancelLoad(emptyHolder.photoView);
                AvatarLoader.cancelLoad(emptyHolder.photoView);
                emptyHolder.photoView.setImageDrawable(null);
                emptyHolder.nameView.setText("");
                emptyHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, null, null);
                emptyHolder.detailView.setText("");
                ContactTag emptyTag = (ContactTag) emptyHolder.clickView.getTag();
                // isRoom true with room null makes onClick return without opening anything for
                // this blank row.
                emptyTag.isRoom = true;
                emptyTag.name = null;
                emptyTag.mobile = null;
                emptyTag.room = null;
                return;
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // The contact photo load is cancelled first so an older request cannot overwrite the
            // room avatar.
            photoFetcher.cancelLoad(holder.photoView);
            avatarLoader.loadAvatarWithFallback(item.roomJid,
                    item.extraData, holder.photoView
            );
            String name = item.getDisplayName(mContext);
            ContactTag tag = (ContactTag) holder.clickView.getTag();
            tag.isRoom = true;
            tag.name = name;
            tag.room = item;
            setPinyinHighlight(holder.nameView, name, position);
            // A null or empty owner leaves the detail line blank. Any other owner shows the self
            // label when it equals selfId, and otherwise the member name from RoomManager.
            if (item.owner == null || item.owner.length() == 0) {
                holder.detailView.setText("");
            } else {
                if (item.owner.equals(selfId)) {
                    holder.detailView.setText(mContext.getString(
                            R.string.muc_rooms_owner,
                            mContext.getString(R.string.user_info_self)));
                } else {
                    holder.detailView.setText(mContext.getString(
                            R.string.muc_rooms_owner,
                            RoomManager.getMember(item.owner).getName()));
                }
            }

            // Rooms show online whenever the network connection is up, not per member.
            ServiceProxy connection = ((AppContext) context
                    .getApplicationContext()).getNetworkApi();
            setStatusDrawable(
                    holder.nameView,
                    (connection == null || !connection.isReady()) ? false : true,
                    null, false, connection);
        } else {
            String name;
            // Ids starting with "krobot" are shown with the localized robot name in place of the
            // stored name.
            if (id != null && id.startsWith("krobot")) {
                name = context.getString(R.string.youni_robot);
            } else {
                name = cursor.getString(2);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // This clears any pending room-avatar load before the contact photo is set on the
            // recycled view.
            AvatarLoader.cancelLoad(
                    holder.photoView);
            // Column 1 is passed to the contact photo loader as the key of the photo to show.
            photoFetcher.setPhoto(holder.photoView,
                    cursor.getInt(1), 0);
            setPinyinHighlight(holder.nameView, name, position);
            setDigitHighlight(holder.detailView, id, position);

            ServiceProxy connection = AppContext.getInstance()
                    .getNetworkApi();
            // Column 6 greater than zero marks the contact as an app user; it only counts while
            // connected.
            boolean online = (connection != null && connection.isReady() && cursor
                    .getInt(6) > 0);
            int type = cursor.getInt(4);
            // Only types 1 and 2 can get the yellow icon; an offline contact of any other type
            // gets no icon.
            boolean checkSms = type == 1 || type == 2;
            setStatusDrawable(holder.nameView, online, id, checkSms, connection);
            // tag.room is not cleared here, but onClick reads it only when isRoom is true, so a
            // room left from an earlier bind is never used.
            ContactTag tag = (ContactTag) holder.clickView.getTag();
            tag.isRoom = false;
            tag.name = name;
            tag.mobile = id;
        }
    }

    @Override
    public void onClick(View view) {
        ContactTag tag = (ContactTag) view.getTag();
        if (tag.isRoom && tag.room == null) {
            return;
        }
        // Rooms open the room settings screen; people open the user info wall with name and
        // number.
        if (tag.isRoom) {
            Intent intent = new Intent(mContext, MucSettingActivity.class);
            Bundle bundle = new Bundle();
            // The RoomItem travels as a Parcelable under the key room, while the user info screen
            // gets the name and number as two string extras.
            bundle.putParcelable("room", tag.room);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, UserInfoWallActivity.class);
            intent.putExtra("name", tag.name);
            intent.putExtra("mobile", tag.mobile);
            mContext.startActivity(intent);
        }
    }
}
