/*
 * Base ListView adapter for user rows. getView inflates the shared row layout, caches a ViewHolder
 * in the view's tag, tags the photo and container with the row's WineUser, loads the avatar, and
 * then calls the subclass's bindViewHolder. Subclasses supply the row button listener through
 * getClickListener, and ViewHolder attaches it when the holder is created. The position field is
 * set before each bindViewHolder call so that subclasses can spot the last row. Photo taps open
 * the user info page.
 */
package com.quararex.youni.wine.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import java.util.ArrayList;

public abstract class UserListAdapter extends BaseAdapter {
	/**
	 * Subclasses read, index and replace this list directly.
	 */
	protected ArrayList<WineUser> users;

	/**
	 * Meaningful only during bindViewHolder: it holds the index of the row being bound.
	 */
	protected int position;

	private LayoutInflater inflater;

	/**
	 * Caches getClickListener's result; a null result is asked for again on the next getView.
	 */
	private View.OnClickListener itemClickListener;

	/**
	 * Inner rather than static so that it can reach the enclosing adapter's listeners. They are
	 * read once, at construction, so the holder keeps whatever listener existed when its row was
	 * first inflated.
	 */
	public final class ViewHolder {
		public BasicLazyLoadImageView photo;

		public TextView nickText;

		public TextView nameText;

		public TextView chatButton;

		public TextView exchangeButton;

		public Button followButton;

		public Button cancelFollowButton;

		public ImageView statusIcon;

		public TextView blackListStatus;

		public View blackListCheckContainer;

		private TextView blackListCheckText;

		public CheckBox blackListCheck;

		public TextView rewardPrice;

		public View container;

		public ImageView realnameIcon;

		public ImageView contactIcon;

		public View divider;

		public ViewHolder(View view) {
			container = (RelativeLayout) view.findViewById(R.id.container);
			divider = view.findViewById(R.id.divide_line);
			photo = (BasicLazyLoadImageView) view.findViewById(R.id.wine_user_photo);
			// The placeholder is shown while loadUrl fetches the avatar.
			photo.setPlaceholderResId(R.drawable.default_portrait_normal);
			nickText = (TextView) view.findViewById(R.id.wine_user_nick);
			nameText = (TextView) view.findViewById(R.id.wine_user_name);
			followButton = (Button) view.findViewById(R.id.follow_sb);
			cancelFollowButton = (Button) view.findViewById(R.id.cancel_follow_sb);
			statusIcon = (ImageView) view.findViewById(R.id.wine_user_status);
			chatButton = (TextView) view.findViewById(R.id.chat_with_sb);
			exchangeButton = (TextView) view.findViewById(R.id.exchange_card);
			blackListStatus = (TextView) view.findViewById(R.id.black_list_status);
			blackListCheckContainer = view.findViewById(R.id.black_list_check_container);
			blackListCheckText = (TextView) view.findViewById(R.id.black_list_check_text);
			blackListCheck = (CheckBox) view.findViewById(R.id.black_list_check);

			photo.setOnClickListener(UserListAdapter.this.photoClickListener);
			blackListCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checkbox state enables or disables its label text.
					blackListCheckText.setEnabled(isChecked);
				}
			});
			// itemClickListener is already filled in here, because getView fetches it before it
			// creates any holder.
			followButton.setOnClickListener(itemClickListener);
			cancelFollowButton.setOnClickListener(itemClickListener);
			chatButton.setOnClickListener(itemClickListener);
			exchangeButton.setOnClickListener(itemClickListener);
			blackListCheck.setOnClickListener(itemClickListener);

			this.rewardPrice = (TextView) view.findViewById(R.id.sharer_reward_price);
			this.realnameIcon = (ImageView) view.findViewById(R.id.wine_user_realname);
			this.contactIcon = (ImageView) view.findViewById(R.id.wine_user_in_contact);
		}
	}

	/**
	 * Reads the user from the photo tag that getView sets on each bind.
	 */
	private View.OnClickListener photoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			WineUser wineUser = (WineUser) v.getTag();
			if (wineUser == null)
				return;
			switch (v.getId()) {
			case R.id.wine_user_photo:
				Intent intent = new Intent(AppContext.getInstance(), WineUserInfoPageActivity.class);
				// Only another user's page gets the id and name extras; a null sdid or the current
				// account starts the page without them.
				if (wineUser.sdid != null && !wineUser.sdid.equals(AccountUtils.getNumAccount())) {
					intent.putExtra("user_sdid", wineUser.sdid);
					intent.putExtra("name", wineUser.nickname);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getInstance().startActivity(intent);

				break;
			}
		}
	};

	/**
	 * The inflater is taken from the application context, so no Activity is needed to build the
	 * adapter.
	 */
	public UserListAdapter() {
		users = new ArrayList<WineUser>();
		inflater = LayoutInflater.from(AppContext.getInstance());
	}

	protected abstract View.OnClickListener getClickListener();

	@Override
	public Object getItem(int position) {
		return getWineUser(position);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	public final WineUser getWineUser(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fetched lazily because a subclass's field initializers run after this constructor;
		// calling getClickListener there would give null in SimpleUserAdapter.
		if (itemClickListener == null) {
			itemClickListener = getClickListener();
		}
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wine_layout_item_user_list, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Must be set before bindViewHolder, which reads it to find the last row.
		this.position = position;
		// The first row hides its divider; some subclasses later set it back to VISIBLE in
		// bindViewHolder.
		if (position == 0)
			holder.divider.setVisibility(View.GONE);
		else
			holder.divider.setVisibility(View.VISIBLE);
		WineUser user = users.get(position);
		holder.photo.setTag(user);
		holder.photo.loadUrl(user.headImgUrl);
		holder.container.setTag(user);
		bindViewHolder(user, holder);
		return convertView;
	}

	protected abstract void bindViewHolder(WineUser user, ViewHolder holder);

	/**
	 * Replaces the list reference only; the caller must call notifyDataSetChanged for the rows to
	 * update.
	 */
	public final void setUsers(ArrayList<WineUser> users) {
		this.users = users;
	}

	/**
	 * Skips users already present, using equals; [A,B] plus [B,C] gives [A,B,C]. A user repeated
	 * within the batch is added once, because the first copy is present by the time the second is
	 * checked.
	 */
	public final void addUsers(ArrayList<WineUser> users) {
		for (int i = 0, size = users.size(); i < size; i++) {
			WineUser user = users.get(i);
			if (!this.users.contains(user))
				this.users.add(user);
		}
	}

	public final int getUserCount() {
		// Returns 0 when the list has been set to null.
		return users != null ? users.size() : 0;
	}

	public static void reset() {
	}
}
