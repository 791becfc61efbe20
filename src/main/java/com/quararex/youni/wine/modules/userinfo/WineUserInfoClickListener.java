/*
 * Handles clicks on the user info page by the clicked view's id, reading state from the owning
 * WineUserInfoPageFragment and then starting another activity, showing a toast or menu, or
 * switching the content tab. Most actions that need the viewed user's data first check
 * fragment.userInfo and show a network error toast when it is null. The three tab cases share one
 * pattern: mark one of the three tab views selected, record currentTab, then either clear and
 * refresh or reload, depending on whether that tab's content was loaded before.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.activity.WineExchangeCard;
import com.quararex.youni.wine.activity.WineFriendManagerActivity;
import com.quararex.youni.wine.activity.WineSomebodysFriendListActivity;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.storage.NameLookup;

public final class WineUserInfoClickListener implements View.OnClickListener {

	private WineUserInfoPageFragment fragment;
	/**
	 * Captured once in the constructor; if the fragment had no activity then, getActivity returns
	 * null and every click is ignored.
	 */
	private Activity activity;

	public WineUserInfoClickListener(WineUserInfoPageFragment pageFragment) {
		this.fragment = pageFragment;
		this.activity = pageFragment.getActivity();
	}
	
	@Override
	public final void onClick(View v) {

		if (null != activity) {
			switch (v.getId()) {
			case R.id.back:// 后退
				activity.finish();
				break;
			case R.id.btn_invite: {
				Intent inviteIntent = new Intent(activity, ContactSelectActivity.class);
				inviteIntent.putExtra("is_batch_invite", true);
				inviteIntent.putExtra("title", activity.getString(R.string.contacts_tab_batch_invite));
				inviteIntent.putExtra("is_fitler", false);
				activity.startActivity(inviteIntent);
				break;
			}
			case R.id.btn_more_menu:
				// On the user's own page the action sheet holds only the feedback entry; for other
				// users the fragment shows its own menu.
				if (fragment.isSelf) {
					fragment.actionSheet = ActionSheet.newInstance(new CharSequence[] { fragment.feedbackText },
							fragment.feedbackListener, null);
					fragment.actionSheet.show(fragment.fragmentManager);
					break;
				}
				fragment.showMoreMenu();
				break;
			case R.id.portrait:
				Intent intentData = new Intent(activity, UserInfoWallActivity.class);
				// For another user the name and mobile extras are added only when a chat id is
				// known; otherwise the wall opens with no extras.
				if (fragment.isSelf) {
					intentData.putExtra("name", PersonInfoManager.getNickName(true));
					intentData.putExtra("mobile", AccountUtils.getSelfPhoneNumber());
				} else {
					if (null != fragment.chatId) {
						intentData.putExtra("name", NameLookup.getName(fragment.userSdid));
						intentData.putExtra("mobile", fragment.chatId);
					}
				}

				activity.startActivity(intentData);
				break;
			case R.id.btn_add_black:
				fragment.showBlacklistDialog();
				break;
			case R.id.chat_with_sb:
				openChat(fragment, activity);
				break;
			case R.id.exchange_card: {
				if (null == fragment.userInfo) {
					Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// This exchange needs the viewed user's phone; a null or empty phone shows a
				// dedicated toast instead.
				if (TextUtils.isEmpty(fragment.userInfo.phone)) {
					Toast.makeText(activity, R.string.wine_no_phone_number, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				Intent cardIntent = new Intent(activity, WineExchangeCard.class);
				cardIntent.putExtra("mobile", fragment.userInfo.phone);
				activity.startActivity(cardIntent);
				break;
			}
			case R.id.friend_manager: {
				// The own page opens the friend manager before the userInfo check, so it works
				// even when profile data failed to load.
				if (fragment.isSelf) {
					activity.startActivity(new Intent(activity, WineFriendManagerActivity.class));
					return;
				}
				if (null == fragment.userInfo) {
					Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				Intent friendsIntent = new Intent(activity, WineSomebodysFriendListActivity.class);
				friendsIntent.putExtra("user_sdid", fragment.userInfo.sdid);
				friendsIntent.putExtra("name", fragment.userInfo.nickname);
				friendsIntent.putExtra("my_wine_friend", fragment.isFriend);
				activity.startActivity(friendsIntent);
				break;
			}
			case R.id.friend_status:
				if (null == fragment.userInfo) {
					Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// 如果是好友
				if (fragment.isFriend) {
					// 如果有手机号码
					if (null != fragment.chatId) {
						// For a friend, a known chat id opens the chat; without one, the card
						// exchange screen is opened with the sdid alone.
						openChat(fragment,activity);
					} else {
						Intent intent = new Intent(activity, WineExchangeCard.class);
						intent.putExtra("exchange_wine_friend_sdid", fragment.userInfo.sdid);
						activity.startActivity(intent);
					}
				} else {// 非好友，所有的都是交换名片
					if (null == fragment.userInfo || TextUtils.isEmpty(fragment.userInfo.sdid)) {
						Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					Intent intent = new Intent(activity, WineExchangeCard.class);
					intent.putExtra("exchange_wine_friend_sdid", fragment.userInfo.sdid);
					// Only the non-friend branch adds this extra with value 1; the friend branch
					// above sends the sdid alone.
					intent.putExtra("exchange_wine_friend", 1);
					activity.startActivity(intent);
				}
				break;
			case R.id.group_manager:
				// Nothing happens when the user has no rooms, so the groups screen is never opened
				// empty.
				if (null != fragment.rooms && fragment.rooms.length > 0) {
					Intent intent = new Intent(activity, WineUserInfoGroupsActivity.class);
					intent.putExtra(WineUserInfoGroupsActivity.roomCardsKey, fragment.rooms);
					activity.startActivity(intent);
				}
				break;
			case R.id.create_tab:// 创建的内容被点击
				// The footer is hidden before the checks, so even a click that returns early for
				// an empty list or for the active tab hides it.
				fragment.hideFooter();
				if (fragment.isListEmpty()) {
					return;
				}
				// Tab ids map to currentTab values 1 for created, 2 for favorite and 3 for own
				// content; clicking the tab that is already active does nothing.
				if (fragment.currentTab == 1) {
					return;
				} else {
					fragment.createTab.setSelected(true);
					fragment.favoriteTab.setSelected(false);
					fragment.selfTab.setSelected(false);
				}
				fragment.currentTab = 1;
				// The first visit to a tab clears the list and refreshes it; later visits call
				// reload instead.
				if (!fragment.createLoaded) {
					fragment.clearAndRefresh();
				} else {
					fragment.reload();
				}
				break;
			case R.id.favorite_tab:
				// 收藏内容
				fragment.hideFooter();
				if (fragment.isListEmpty()) {
					return;
				}
				if (fragment.currentTab == 2) {
					return;
				} else {
					fragment.createTab.setSelected(false);
					fragment.favoriteTab.setSelected(true);
					fragment.selfTab.setSelected(false);
				}
				fragment.currentTab = 2;
				if (!fragment.favoriteLoaded) {
					fragment.clearAndRefresh();
				} else {
					fragment.reload();
				}
				break;
			case R.id.self_tab:// 自己的内容被点击
				fragment.hideFooter();
				if (fragment.isListEmpty()) {
					return;
				}
				if (fragment.currentTab == 3) {
					return;
				} else {
					fragment.createTab.setSelected(false);
					fragment.favoriteTab.setSelected(false);
					fragment.selfTab.setSelected(true);
				}
				fragment.currentTab = 3;
				if (!fragment.myselfLoaded) {
					fragment.clearAndRefresh();
				} else {
				    fragment.reload();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds a ConversationInfo whose address is fragment.chatId and passes it to ChatActivity as
	 * the "item" extra; a null userInfo shows the network error toast instead.
	 */
	public static void openChat(WineUserInfoPageFragment fragment, final Activity activity) {
		if (null == fragment.userInfo) {
			Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		} else {
			ConversationInfo item = new ConversationInfo();
			item.address = fragment.chatId;
			Intent i = new Intent(activity, ChatActivity.class);
			i.putExtra("item", item);
			activity.startActivity(i);
		}
	}

	/**
	 * Opens the card exchange screen by the viewed user's sdid; a missing userInfo and an empty
	 * sdid both show the same network error toast.
	 */
	public static void openExchangeCard(WineUserInfoPageFragment fragment, final Activity activity) {
		if (null == fragment.userInfo) {
			Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(fragment.userInfo.sdid)) {
			Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(activity, WineExchangeCard.class);
			intent.putExtra("exchange_wine_friend_sdid", fragment.userInfo.sdid);
			activity.startActivity(intent);
		}
	}

}
