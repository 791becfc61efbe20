/*
 * User list with follow and unfollow buttons. Each row shows one of the two buttons, depending on
 * user.following. A click sends a UserInfoRequest with the user's sdid to the create or destroy
 * URL through RequestDispatcher. FollowResponseListener then finds that user in the list, sets the
 * flag according to which URL was called, and refreshes the list with notifyDataSetChanged.
 */
package com.quararex.youni.wine.adapter;

import android.text.TextUtils;
import android.view.View;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.http.ResultCallback;
import com.quararex.youni.wine.api.ResultCodeResponse3;
import com.quararex.youni.wine.api.UserInfoRequest;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.storage.NameLookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class SimpleUserAdapter extends UserListAdapter {

	/**
	 * Static and holding only a weak reference, so a pending request does not keep the adapter
	 * alive; if the adapter has been collected, the result is dropped.
	 */
	private static final class FollowResponseListener implements ResultCallback {
		WeakReference<SimpleUserAdapter> adapterRef;

		public FollowResponseListener(SimpleUserAdapter adapter) {
			adapterRef = new WeakReference<SimpleUserAdapter>(adapter);
		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onResult(BaseRequest request, BaseResponse response) {
			// The casts assume the dispatcher passes back the UserInfoRequest it was given and a
			// ResultCodeResponse3; any other type throws ClassCastException.
			ResultCodeResponse3 result = (ResultCodeResponse3) response;
			final UserInfoRequest userInfoRequest = (UserInfoRequest) request;
			// Only result code 0 changes state; any other code leaves the button as it was.
			if (result.getResultCode() == 0) {
				SimpleUserAdapter adapter = adapterRef.get();
				if (adapter != null) {
					// indexOf finds the entry through WineUser.equals against a probe built from
					// the request's uid.
					WineUser probe = new WineUser(userInfoRequest.getUid());
					int index = adapter.users.indexOf(probe);
					if (index >= 0) {
						WineUser user = adapter.users.get(index);
						// The URL comparisons must match the constants set in followClickListener,
						// since they decide whether the flag becomes true or false.
						if ("http://service.example/uic/friendships/create.json".equals(request.getUrl())) {
							user.following = true;
						} else if ("http://service.example/uic/friendships/destroy.json".equals(request.getUrl())) {
							user.following = false;
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The user comes from the tag that bindViewHolder puts on whichever button is visible.
	 */
	private View.OnClickListener followClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			WineUser wineUser = (WineUser) v.getTag();
			if (wineUser == null)
				return;
			switch (v.getId()) {
			case R.id.follow_sb:
				UserInfoRequest followReq = new UserInfoRequest();
				followReq.setUid(wineUser.sdid);
				followReq.setUrl("http://service.example/uic/friendships/create.json");
				followReq.setContentType("application/octet-stream");
				RequestDispatcher.send(followReq, new FollowResponseListener(SimpleUserAdapter.this),
						AppContext.getInstance(), true, false);
				break;
			case R.id.cancel_follow_sb:
				UserInfoRequest unfollowReq = new UserInfoRequest();
				unfollowReq.setUid(wineUser.sdid);
				unfollowReq.setUrl("http://service.example/uic/friendships/destroy.json");
				unfollowReq.setContentType("application/octet-stream");
				RequestDispatcher.send(unfollowReq, new FollowResponseListener(SimpleUserAdapter.this),
						AppContext.getInstance(), true, false);
				break;
			}
		}
	};

	/**
	 * Keeps the given list itself rather than a copy, so the caller and the adapter see the same
	 * elements and following flags.
	 */
	public SimpleUserAdapter(ArrayList<WineUser> users) {
		this.users = users;
	}

	@Override
	protected final View.OnClickListener getClickListener() {
		return followClickListener;
	}

	@Override
	protected final void bindViewHolder(WineUser user, ViewHolder holder) {
		String username = NameLookup.getName(user.sdid);
		if (!TextUtils.isEmpty(username)) {
			holder.nickText.setText(username);
		} else if (!TextUtils.isEmpty(user.nickname)) {
			holder.nickText.setText(user.nickname);
		} else {
			holder.nickText.setText(R.string.wine_default_name);
		}
		// Only the visible button gets the user tag, so the click handler always acts on the state
		// being shown.
		if (user.following) {
			holder.followButton.setVisibility(View.GONE);
			holder.cancelFollowButton.setVisibility(View.VISIBLE);
			holder.cancelFollowButton.setTag(user);
		} else {
			holder.followButton.setVisibility(View.VISIBLE);
			holder.cancelFollowButton.setVisibility(View.GONE);
			holder.followButton.setTag(user);
		}
	}

}
