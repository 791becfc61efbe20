/*
 * Backs the room member grid: each occupant address gets a cell, then an add cell if the room is
 * not full and, for the room owner, a kick cell, the two extras told apart from members by
 * identity with private marker objects. deleteMode hides both extras and shows a kick icon on
 * other members' cells. The adapter is also the grid's click and long-click listener. A confirmed
 * kick shows the shared progressDialog and starts a MucKickTask, which reads room, context and
 * progressDialog from this adapter and dismisses the dialog when done.
 */
package com.quararex.youni.modules.muc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.UserStatusUtils;
import com.quararex.youni.activities.SelectMucContactsActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.sprite.desktop.DisplayUtils;
import com.quararex.youni.network.ServiceProxy;
import com.quararex.youni.utils.AccountUtils;

/**
 * mUC成员adapter，处理成员列表显示
 */
public final class MucMemberAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	RoomItem room;
	
	private boolean roomFull;	// 是否人满
	/**
	 * Toggled by long-press and the kick cell; cleared by updateRoom and exitDeleteMode.
	 */
	private boolean deleteMode = false;
	private String[] members;
	private LayoutInflater inflater;
	private ContactPhotoLoader avatarLoader;
	private Drawable selfAvatar;
	private String selfPhone;
	/**
	 * True only when this account owns the room; only then is the long-click listener set and the
	 * kick icon looked up.
	 */
	private boolean kickable;
	private int iconPadding;
	
	Context context;
	ProgressDialog progressDialog;
	
	private final Object addMarker = new Object();
	private final Object deleteMarker = new Object();
	
	/**
	 * 绑定时判断群成员个数，并确定是否人满等显示状态
	 */
	public MucMemberAdapter(Context context, RoomItem room, ContactPhotoLoader avatarLoader, GridView grid) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.room = room;
		members = room.getOccupantList();
		// A missing occupant list counts as full; e.g. 10 occupants with maxUsers 10 is full too,
		// so no add cell is offered.
		roomFull = (members == null) ? true : (members.length >= room.maxUsers);
		// preload own avatar
		Bitmap bitmap = PersonInfoManager.getCachedPhoto(true);
		if (bitmap != null) {
			selfAvatar = new BitmapDrawable(bitmap);
		}
		selfPhone = AccountUtils.getSelfPhoneNumber();
		this.avatarLoader = avatarLoader;
		kickable = AccountUtils.isSelfNumber(room.owner);
		grid.setOnItemClickListener(this);
		if (kickable) {
			grid.setOnItemLongClickListener(this);
		}
		iconPadding = DisplayUtils.dpToPx(this.context, 3.0F);
	}

	public void updateRoom(RoomItem room) {
		this.room = room;
		String[] occupants = room.getOccupantList();
		// Leaves delete mode when the list is gone, has grown (e.g. 4 members before, 5 now) or is
		// down to one occupant.
		if (deleteMode && (occupants == null || (members != null && members.length < occupants.length)
				|| occupants.length <= 1)) {
			deleteMode = false;
		}
		members = room.getOccupantList();
		roomFull = (members == null) ? true : (members.length >= room.maxUsers);
		notifyDataSetChanged();
	}
	
	/**
	 * Occupants, plus one add cell when not full, plus one kick cell when kickable with more than
	 * one occupant; delete mode drops both. E.g. 3 occupants, maxUsers 10, owner: 3 + 1 + 1 = 5.
	 */
	public int getCount() {
		if (members == null) {
			return 0;
		} else {
			int n = members.length;
			if (!roomFull && !deleteMode) {
				++n;
			}
			if (kickable && !deleteMode && members.length > 1) {
				++n;
			}
			return n;
		}
	}

	/**
	 * Must match getCount: positions below the occupant count are addresses, then add if not full,
	 * then kick; e.g. 3 occupants, not full, gives add at 3 and kick at 4, while a full room puts
	 * kick at 3. kickable and deleteMode are not checked here; getCount keeps those positions out
	 * of range.
	 */
	public Object getItem(int position) {
		if (members == null) {
			return false;
		}
		int index = members.length;
		if (position < index) {
			return members[position];
		}
		Object result = null;
		if (!roomFull) {
			if (position == index) {
				result = addMarker;
			} else {
				++index;
				if (position == index) {
					result = deleteMarker;
				}
			}
		} else {
			if (position == index) {
				result = deleteMarker;
			}
		}
		return result;
	}

	public long getItemId(int position) {
		return position;
	}

	// 群成员列表项的显示，删除模式下显示踢人按钮
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.muc_user_item, null);
			holder = new ViewHolder(convertView, kickable);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recycled views may still show the kick icon from an earlier bind, so it is hidden and
		// reshown below only in delete mode.
		if (holder.kickIcon != null) {
			holder.kickIcon.setVisibility(View.GONE);
		}
		
		Object obj = getItem(position);
		if (obj == addMarker) {
			// Cancels any pending avatar load on this recycled ImageView so it cannot overwrite
			// the fixed icon.
			avatarLoader.cancelLoad(holder.icon);
			holder.icon.setImageResource(R.drawable.muc_setting_add_icon);
			holder.name.setText(context.getString(R.string.muc_add_label));
			setStatusIcon(holder.name, 0);
		} else if (obj == deleteMarker) {
			avatarLoader.cancelLoad(holder.icon);
			holder.icon.setImageResource(R.drawable.muc_setting_delete_icon);
			holder.name.setText(context.getString(R.string.muc_kick_label));
			setStatusIcon(holder.name, 0);
		} else if (obj instanceof String) {
			final String address = (String)obj;
			if (AccountUtils.isSelfNumber(address)) {
				holder.name.setText(R.string.user_info_self);
				avatarLoader.cancelLoad(holder.icon);
				if (selfAvatar != null) {
					holder.icon.setImageDrawable(selfAvatar);
				} else {
					holder.icon.setImageResource(R.drawable.muc_user_default_icon);
				}
				setStatusIcon(holder.name, UserStatusUtils.getCurrentUserStatus(context, false));
			} else {
				// Other members show a short display name; memberId 0 gets the default icon,
				// otherwise the photo is loaded asynchronously by id.
				RoomItem.MemberInfo member = RoomManager.getMemberInfo(address, false, null);
				holder.name.setText(member.getShortDisplay());
				if (member.memberId == 0) {
					avatarLoader.cancelLoad(holder.icon);
					holder.icon.setImageResource(R.drawable.muc_user_default_icon);
				} else {
					avatarLoader.setPhoto(holder.icon, member.memberId, 0);
				}
				ServiceProxy conn = ((AppContext)context.getApplicationContext()).getNetworkApi();
				int status = UserStatusUtils.getUserStatus(conn, address, false);
				setStatusIcon(holder.name, status);
				if (holder.kickIcon != null && deleteMode) {
					holder.kickIcon.setVisibility(View.VISIBLE);
					// Each bind in delete mode sets a fresh listener capturing this cell's
					// address.
					holder.kickIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RoomItem.MemberInfo member = RoomManager.getMemberInfo(address, false, null);
							(new YNAlertDialog.Builder(context))
								.setTitle(R.string.inbox_delete_title)
								.setMessage(context.getString(R.string.muc_kick_dialog_text, member.getShortDisplay()))
								.setPositiveButton(R.string.inbox_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ServiceProxy conn = ((AppContext)context.getApplicationContext()).getNetworkApi();
										if (conn == null || !conn.isReady()) {
											Toast.makeText(context, R.string.muc_no_connect_server, Toast.LENGTH_SHORT).show();
										} else {
											if (progressDialog == null) {
												progressDialog = new ProgressDialog(context);
												progressDialog.setCancelable(false);
											}
											progressDialog.setMessage(context.getString(R.string.muc_kicking));
											progressDialog.show();
											// Only one kick runs at a time: if an earlier task has
											// not finished, the dialog shows but no new task
											// starts, and the earlier task dismisses it.
											if (kickTask == null || kickTask.getStatus() == AsyncTask.Status.FINISHED) {
												kickTask = new MucKickTask(MucMemberAdapter.this, conn, address);
												kickTask.execute();
											}
										}
									}
								})
								.setNegativeButton(R.string.inbox_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create()
								.show();
						}
					});	
				}
			}
		}
		return convertView;
	}

	private void setStatusIcon(TextView view, int status) {
		// Any positive status shows the online dot; zero or less, as for the add and kick cells,
		// clears drawable and padding.
		if (status > 0) {
			view.setCompoundDrawablesWithIntrinsicBounds(
					context.getResources().getDrawable(R.drawable.youni_online_green), null, null, null);
			view.setCompoundDrawablePadding(iconPadding);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			view.setCompoundDrawablePadding(0);
		}
	}

	private AsyncTask<Integer, Integer, Boolean> kickTask;
	
	public void cancelKick() {
		if (kickTask != null && !kickTask.isCancelled()) {
			// cancel(false) lets a running call finish, but a cancelled AsyncTask skips
			// onPostExecute, so no toast appears and the dialog is not dismissed by the task.
			kickTask.cancel(false);
		}
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!kickable) {
			return false;
		}
		Object obj = ((Adapter)parent.getAdapter()).getItem(position);
		if (obj == null || !(obj instanceof String) || AccountUtils.isSelfNumber((String)obj)) {
			// if no one is here, or it is myself, or the click on delete or add item
			return false;
		}
		View deleteIcon = view.findViewById(R.id.kickIv);
		if (deleteIcon == null) {
			return false;
		} else {
			// Long-pressing another member toggles delete mode; returning true keeps the grid from
			// also firing a click.
			deleteMode = !deleteMode;
			notifyDataSetChanged();
			return true;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In delete mode taps do nothing; kicking goes through the kick icon's own listener.
		if (deleteMode) {
			return;
		}
		Object obj = ((Adapter)parent.getAdapter()).getItem(position);
		if (obj == addMarker) {
			Intent intent = new Intent(context, SelectMucContactsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("flag", 2);
			bundle.putParcelable("room", room);
			intent.putExtras(bundle);
			context.startActivity(intent);
		} else if (obj == deleteMarker) {
			// The kick cell only exists outside delete mode, so this toggle turns delete mode on.
			deleteMode = !deleteMode;
			notifyDataSetChanged();
		} else if (obj instanceof String) {
			String address = (String)obj;
			// Tapping one's own cell does nothing; here self is matched by plain equality with
			// selfPhone, not isSelfNumber.
			if (!address.equals(selfPhone)) {
				Intent intent = new Intent(context, UserInfoWallActivity.class);
				intent.putExtra("mobile", address);
				boolean isContact = false;
				boolean isRobot = false;
				ContactFinder.ContactInfo2 contact = ContactFinder.findContact(address);
				if (contact != null) {
					// isContact needs a found contact with a positive id; isYouni carries its
					// isRobot flag; both are false when no contact is found.
					isContact = contact.id > 0;
					isRobot = contact.isRobot;
				}
				intent.putExtra("isContact", isContact);
				intent.putExtra("isYouni", isRobot);
				context.startActivity(intent);
			}
		}
	}

	// 删除模式
	public boolean exitDeleteMode() {
		// Returns true only when delete mode was on and has just been turned off.
		boolean changed = deleteMode;
		if (deleteMode) {
			deleteMode = false;
			notifyDataSetChanged();
		}
		return changed;
	}

	/**
	 * 成员列表项的视图
	 */
	static final class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView kickIcon;

		ViewHolder(View view, boolean kickable) {
			icon = (ImageView)view.findViewById(R.id.iconIv);
			name = (TextView)view.findViewById(R.id.nameTv);
			if (kickable) {
				// kickIcon stays null for non-owners, which is why getView checks it before use.
				kickIcon = (ImageView)view.findViewById(R.id.kickIv);	
			}
		}
	}

}
