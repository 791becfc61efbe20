/*
 * Shows a user's profile as a refreshable list of posts under a header with the avatar, name,
 * gender, friend status and three post tabs (created, favorited, own). onCreate reads the target
 * sdid from the arguments and decides whether the page belongs to the logged-in account, and
 * createHeaderView builds the header and routes its clicks to one shared
 * WineUserInfoClickListener. UserProfileTask runs on every resume and every fetch, and hands its
 * result to updateUserInfo, which sets the friend and blacklist state. fetchFeeds sends blocking
 * post-list requests for the current tab, repeating when the tab changes mid-request, and caches
 * the logged-in user's own timelines through ResourceDao. The more menu shows a different number
 * of items depending on that state, and its listener shifts the tapped index to match; the
 * blacklist dialog updates server settings and can also add a local SMS blacklist row.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sd.android.mms.data.ContactNameResolver;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.providers.BlacklistContract;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.BackupRestoreHelper;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.wine.api.PostListRequest;
import com.quararex.youni.wine.api.ResourceFeedResponse;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.NetworkUtils;
import com.quararex.youni.wine.modules.userlist.ServerSettings;
import com.quararex.youni.wine.storage.ResourceDao;
import com.quararex.youni.wine.storage.SdidNameCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment behind the profile page; it also receives list item clicks and the host activity's
 * more-button callback.
 */
public class WineUserInfoPageFragment extends WineTimelineBaseFragment
        implements AdapterView.OnItemClickListener, WineMainActivity.OnMoreClickListener {
	
	final static String TAG = WineUserInfoPageFragment.class.getSimpleName();

	Activity activity;

	/** 用户信息 */
	WineUser userInfo;
	/**
	 * Sdid of the profile being shown; null or empty means the logged-in account.
	 */
	String userSdid;
	private String userName; // 用户名
	private boolean specialUser; // 官方用户
	/**
	 * Set in onCreate and never changed afterwards; it picks the self layout in createHeaderView
	 * and is sent as the owner in fetchFeeds.
	 */
	boolean isSelf = false; // 用户信息为当前登录用户
	/** 与此人的聊天子Id */
	String chatId = null;
	// 群组信息
	RoomInfo rooms[] = null;
	boolean showTabs = true;
	boolean loadingMore = false;

	// 是好友
	boolean isFriend = false;

	CharSequence manageFriendsText;

	// Footer
	View footerView;

	CharSequence feedbackText;

	/**
	 * Last sorted result per tab from fetchFeeds; all three are set back to null when the user is
	 * blacklisted.
	 */
	ArrayList<WineResource> myselfTimeline;
	ArrayList<WineResource> favoriteTimeline;
	ArrayList<WineResource> createTimeline;

	/**
	 * Set to true once the matching tab's request returns result code 0.
	 */
	boolean createLoaded = false;
	boolean favoriteLoaded = false;
	boolean myselfLoaded = false;

	/**
	 * Values for currentTab, which getFeeds and fetchFeeds read to choose the tab's data source.
	 */
	private static final int TAB_SELF = 3;
	private static final int TAB_FAVORITE = 2;
	private static final int TAB_CREATE = 1;
	int currentTab = TAB_CREATE;

	private WineUserInfoClickListener clickListener;
	private View friendManagerView;
	private View groupManagerView;
	private Button backButton;

	private TextView titleView;
	private ImageView moreMenuButton;
	TextView friendManagerText;

	ImageView genderImage;
	ImageView friendStatusIcon;
	TextView friendStatusText;
	private View friendStatusView;

	private View headView;

	private BasicLazyLoadImageView portraitView;
	TextView friendText;
	/**
	 * Loaded in onCreate; its blacklist decides blacked in updateUserInfo and is edited and
	 * uploaded by showBlacklistDialog.
	 */
	ServerSettings serverSettings = new ServerSettings();
	ActionSheet.ActionSheetListener feedbackListener;
	ActionSheet.ActionSheetListener moreActionListener;

	/**
	 * True while the shown user is on the server blacklist; it picks the add or remove wording in
	 * the menu and dialog.
	 */
	boolean blacked;
	/**
	 * Progress dialog for the blacklist upload; any earlier one is dismissed before a new one is
	 * shown.
	 */
	LoadingDialog progressDialog;
	LoadingDialog deleteProgressDialog;

	/**
	 * Arguments read by onCreate are "user_sdid" and, for other users, "name".
	 */
	public static WineUserInfoPageFragment newInstance(Bundle data) {
		WineUserInfoPageFragment f = new WineUserInfoPageFragment();
		f.setArguments(data);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		if (data != null) {
			userSdid = data.getString("user_sdid");
			// An empty sdid or one equal to the logged-in account both mean the self page; the
			// "name" argument is read only for other users.
			if (TextUtils.isEmpty(userSdid)
					|| userSdid.equals(AccountUtils.getNumAccount())) {
				isSelf = true;
			} else {
				userName = data.getString("name");
			}
			// The official check runs for the self page too, so an official account viewing its
			// own page is also marked special.
			if (WineUser.isOfficial(userSdid)) {
				specialUser = true;
			}
		} else {
			isSelf = true;
		}
		// Settings are loaded here so the blacklist is ready before the first profile result
		// reaches updateUserInfo.
		serverSettings.load();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final View createHeaderView() {
		// Stored for the dialogs and anonymous listeners below, which use it after this method
		// returns.
		activity = getActivity();

		headView = LayoutInflater.from(attachedContext).inflate(
				R.layout.wine_layout_user_info_page_head_view, null);
		// One listener instance handles the portrait, tabs, friend views, back and more buttons;
		// it gets this fragment so it can call back into it.
		clickListener = new WineUserInfoClickListener(this);
		// 好友管理
		friendManagerView = headView.findViewById(R.id.friend_manager);
		// 群组管理
		groupManagerView = headView.findViewById(R.id.group_manager);
		friendManagerText = (TextView) headView
				.findViewById(R.id.friend_manager_text);
		createTab = (ViewGroup) headView.findViewById(R.id.create_tab);
		favoriteTab = (ViewGroup) headView.findViewById(R.id.favorite_tab);
		selfTab = (ViewGroup) headView.findViewById(R.id.self_tab);
		portraitView = (BasicLazyLoadImageView) headView
				.findViewById(R.id.portrait);
		friendText = (TextView) headView.findViewById(R.id.friend_text);
		genderImage = (ImageView) headView.findViewById(R.id.gender);
		friendStatusIcon = (ImageView) headView
				.findViewById(R.id.friend_status_icon);
		friendStatusText = (TextView) headView
				.findViewById(R.id.friend_status_text);
		friendStatusView = headView.findViewById(R.id.friend_status);
		// The created-posts tab is always the starting tab, matching currentTab's initial value.
		createTab.setSelected(true);
		currentTab = TAB_CREATE;
		// Also hides the empty-text view, so nothing below the header shows before the first load.
		hideFooter();

		// 窄屏下限制名称长度, 避免标题显示不完整
		int width = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		TextView name = (TextView) headView.findViewById(R.id.name);
		// getWidth is in pixels: on a display 480 pixels wide the name is capped at 4 ems.
		if (width < 500) {
			name.setMaxEms(4);
		}
		if (isSelf) {
			name.setText(PersonInfoManager.getNickName(true));
			friendManagerText.setText(R.string.wine_friends_manager);
			portraitView.setOnClickListener(clickListener);
			feedbackListener = new ActionSheet.ActionSheetListener() {
				@Override
				public final void onClick(ActionSheet actionSheet, int index) {
					if (index == 0) {
						openFeedbackChat();
					}
				}
			};
			// On the self page the title bar is wired only when hosted by
			// WineUserInfoPageActivity; in other hosts titleView, moreMenuButton and backButton
			// stay null.
			if (activity instanceof WineUserInfoPageActivity) {
				titleView = (TextView) activity.findViewById(R.id.title_text);
				moreMenuButton = (ImageView) activity
						.findViewById(R.id.btn_more_menu);
				moreMenuButton.setVisibility(View.VISIBLE);
				moreMenuButton.setOnClickListener(clickListener);
				titleView.setText(PersonInfoManager.getNickName(true));
				activity.findViewById(R.id.back)
						.setOnClickListener(clickListener);
				backButton = (Button) activity.findViewById(R.id.back);
				backButton.setOnClickListener(clickListener);
			}
		} else {
			// For other users the host activity's title bar views are used without checking the
			// activity type.
			titleView = (TextView) activity.findViewById(R.id.title_text);
			moreMenuButton = (ImageView) activity
					.findViewById(R.id.btn_more_menu);
			portraitView.setOnClickListener(clickListener);
			// The name comes from SdidNameCache first, then the "name" argument, then the default
			// string.
			String rname = SdidNameCache.getName(userSdid, userName);
			if (!TextUtils.isEmpty(rname)) {
				titleView.setText(rname);
				name.setText(rname);
			} else if (!TextUtils.isEmpty(userName)) {
				titleView.setText(userName);
				name.setText(userName);
			} else {
				titleView.setText(R.string.wine_default_name);
				// 设定默认名称
				name.setText(R.string.wine_default_name);
			}
			// Official accounts get neither the mutual-friends entry nor the more menu.
			if (specialUser) {
				friendManagerView.setVisibility(View.GONE);
				moreMenuButton.setVisibility(View.GONE);
			} else {
				friendManagerView.setVisibility(View.VISIBLE);
				friendManagerText.setText(R.string.wine_mutual_friends);
				moreMenuButton.setVisibility(View.VISIBLE);
				moreMenuButton.setOnClickListener(clickListener);
			}
			activity.findViewById(R.id.back)
					.setOnClickListener(clickListener);
			moreActionListener = new ActionSheet.ActionSheetListener() {
				@Override
				public final void onClick(ActionSheet dialog, int which) {
					// 菜单中没有聊天项时, 序号后移一位
					if (!isFriend && chatId == null) {
						++which;
					}
					if (which == 0) {
						// 聊天
						if (chatId == null) {
							WineUserInfoClickListener.openExchangeCard(
									WineUserInfoPageFragment.this, activity);
						} else {
							WineUserInfoClickListener.openChat(
									WineUserInfoPageFragment.this, activity);
						}
					} else if (which == 1) {
						// 加入或移出黑名单
						showBlacklistDialog();
					} else if (which == 2) {
						// 删除好友
						showDeleteFriendDialog();
					}
				}
			};
		}
		
		// VIP users get a badge drawn at the right end of the name.
		if (WineUser.isVip(userSdid)) {
            ((TextView)headView.findViewById(R.id.name)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_wine_v, 0);
    }
		Drawable d = getActivity().getResources().getDrawable(R.drawable.blue_bg);
		// Sets the list's header background and progress image.
		listView.setHeaderStyle(BitmapFactory.decodeResource(getResources(), R.drawable.wine_progress_flower_white), d);
		createTab.setOnClickListener(clickListener);
		favoriteTab.setOnClickListener(clickListener);
		selfTab.setOnClickListener(clickListener);
		friendManagerView.setOnClickListener(clickListener);
		friendStatusView.setOnClickListener(clickListener);
		manageFriendsText = activity.getResources().getString(
				R.string.wine_userinfo_manage_friends);
		feedbackText = activity.getResources().getString(
				R.string.wine_userinfo_feedback);

		// Kept for showing the action sheets in onClick and showMoreMenu.
		fragmentManager = getFragmentManager();

		return headView;
	}

	FragmentManager fragmentManager;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Ends the list's refresh state half a second after the activity is created.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				listView.completeRefresh();
			}
		}, 500);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The profile is fetched again on every resume, so friend and blacklist state picks up
		// changes made on other screens.
		new UserProfileTask(userSdid, this).execute(new Void[]{});
	}
	
	/**
	 * Clears the shown posts before reloading, so the list stays empty until new data arrives.
	 */
	final void reload(){
		feeds.clear();
		adapter.notifyDataSetChanged();
		reloadFeeds(false);
	}
	
	final void clearList(){
		feeds.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Like clearList, but also ends the list's refresh state.
	 */
	final void clearAndRefresh(){
		feeds.clear();
		adapter.notifyDataSetChanged();
		listView.completeRefresh();
	}

	/**
	 * Does nothing on a null result. isFriend always follows the latest profile, while blacked is
	 * recomputed only for non-official other users.
	 */
	final void updateUserInfo(WineUser user) {
		if (user != null) {
			isFriend = user.friend;
				if (!isSelf) {
					if (specialUser) {
						moreMenuButton.setVisibility(View.GONE);
					} else {
						moreMenuButton.setVisibility(View.VISIBLE);
						 
					// Uses contains with a Blacker built from the phone and sdid, so the match
					// depends on ServerSettings.Blacker's equality.
					if (serverSettings.getBlackList().contains(
							new ServerSettings.Blacker(user.phone,
									user.sdid))) {
						blacked = true;
					} else {
						blacked = false;
					}
						// Shown here for any non-official stranger or friend; the friend branch
						// below hides it again.
						friendStatusView.setVisibility(View.VISIBLE);
					}
				}
				portraitView.loadUrl(user.headImgUrl);
				// Friends see the friend label and, if rooms is non-empty, group management;
				// everyone else sees the friend-request prompt.
				if (isFriend) {
					friendStatusView.setVisibility(View.GONE);
					friendText.setVisibility(View.VISIBLE);
					// 群组管理
					if (rooms != null && rooms.length > 0) {
						groupManagerView.setVisibility(View.VISIBLE);
						groupManagerView.setOnClickListener(clickListener);
					} else {
						groupManagerView.setVisibility(View.GONE);
					}
				} else {
					groupManagerView.setVisibility(View.GONE);
					friendStatusText.setText(R.string.wine_userinfo_request_friend);
					friendStatusIcon.setImageResource(R.drawable.wine_icon_request_friend);
					friendText.setVisibility(View.GONE);
				}
				// Friends, the self page and official users never keep the stranger tip footer
				// that updateFooter may add.
				if (isFriend || (isSelf || specialUser)) {
					if (footerView != null) {
						listView.removeFooterView(footerView);
						footerView = null;
					}
				}
				// Gender is read from the userInfo field, not from the argument, and only when
				// hosted by WineUserInfoPageActivity: 0 shows male, 1 female, and any other value
				// hides the icon.
				if (userInfo != null && activity instanceof WineUserInfoPageActivity){
					if (userInfo.sex == 0) {
	        			genderImage.setImageResource(R.drawable.wine_userinfo_icon_male);
	        			genderImage.setVisibility(View.VISIBLE);
					} else if (userInfo.sex == 1) {
						genderImage.setVisibility(View.VISIBLE);
	        			genderImage.setImageResource(R.drawable.wine_userinfo_icon_female);
	        		} else {
	        			genderImage.setVisibility(View.GONE);
	        		}
				}
			}
		}

	// 打开与反馈机器人的聊天
	private void openFeedbackChat() {
		// Builds a robot conversation with threadId -1 and a fixed address, and passes it to
		// ChatActivity as the "item" extra.
		ConversationInfo info = new ConversationInfo();
		info.displayName = getString(R.string.wine_feedback_robot_name);
		info.address = "1000001";
		info.threadId = -1;
		info.isRobot = true;
		Intent intent = new Intent(attachedContext, ChatActivity.class);
		intent.putExtra("item", info);
		startActivity(intent);
	}
	
	@Override
	public final boolean canGoBack() {
		return super.canGoBack();
	}

	/**
	 * 载入用户profile
	 */
	public final void loadUserInfo() {
		// Starts the same profile task as onResume; fetchFeeds calls it before each tab request.
		new UserProfileTask(userSdid, this).execute(new Void[]{});
	}

	@SuppressWarnings("deprecation")
	final void showDeleteFriendDialog() {
		WineAlertDialog.Builder builder = new WineAlertDialog.Builder(
				getActivity()).setTitleResId(
				R.string.wine_userinfo_delete_friend_dlg_title);
		builder.setMessageResId(R.string.wine_userinfo_delete_friend_dlg_message);
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When offline the dialog still closes but no delete is started.
				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					Toast.makeText(getActivity(),
							R.string.wine_netWork_not_available,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The progress dialog is shown before the task starts, and the task gets this
				// fragment so it can report back.
				deleteProgressDialog = new LoadingDialog(activity);
				deleteProgressDialog.show();
				new FriendDeleteTask(AccountUtils.getNumAccount(), userSdid, activity, WineUserInfoPageFragment.this).execute(new Void[]{});
				
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
					}
				});

		builder.create().show();
	}

	@SuppressWarnings("deprecation")
	final void showBlacklistDialog() {
	// The checkbox for also blocking SMS is offered only when adding to the blacklist and a chatId
	// exists.
	boolean hasChat = chatId != null;
		
		WineAlertDialog.Builder builder = new WineAlertDialog.Builder(
				getActivity())
				.setTitleResId(R.string.wine_speaker_dialog_title);
		if (blacked) {
			builder.setMessageResId(R.string.wine_remove_black_msg);
		} else {
			builder.setMessageResId(R.string.wine_add_black_msg);
			if (hasChat) {
			// The checkbox toggles its own checked state on each click.
			builder.setCheckBox(getResources().getString(
				R.string.wine_add_black_check_msg),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				final CheckedTextView check = (CheckedTextView) v;
				if (check.isChecked()) {
				    check.setChecked(false);
						} else {
				    check.setChecked(true);
						}
					}
			});

			}
		}
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
						// Nothing happens if the profile has not been loaded yet.
						if (userInfo != null) {
							// Built from chatId and the profile's sdid; the same object is removed
							// from or added to the blacklist below.
							ServerSettings.Blacker blacker = new ServerSettings.Blacker(
									chatId, userInfo.sdid);
							if (blacked) {
								// The flag and local settings change first, then the whole updated
								// blacklist is uploaded and RemoveBlacklistCallback gets the
								// result.
								blacked = !blacked;
								serverSettings.getBlackList().remove(blacker);
								serverSettings.save();
								SettingsSyncRequest request = new SettingsSyncRequest();
								request.setBlackers(serverSettings
										.getBlackList());
								// A leftover progress dialog is dismissed so only one is shown at
								// a time.
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
								progressDialog = new LoadingDialog(getActivity());
								progressDialog.show();
								ApiRequests
										.uploadUserConfig(
												request,
												new ServerSettings.SaveSettingsCallback(
														serverSettings
																.getSettings(),
														new RemoveBlacklistCallback(
																WineUserInfoPageFragment.this)),
												null, getActivity()
														.getApplicationContext());
							} else {
								blacked = !blacked;
								serverSettings.getBlackList().add(blacker);
								serverSettings.save();
								SettingsSyncRequest request = new SettingsSyncRequest();
								request.setBlackers(serverSettings
										.getBlackList());
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
								// 拉黑之后清空其帖子
								clearList();
								createTimeline = null;
								myselfTimeline = null;
								favoriteTimeline = null;
								progressDialog = new LoadingDialog(getActivity());
								progressDialog.show();
								ApiRequests
										.uploadUserConfig(
												request,
												new ServerSettings.SaveSettingsCallback(
														serverSettings
																.getSettings(),
														new AddBlacklistCallback(
																WineUserInfoPageFragment.this)),
												null, getActivity()
														.getApplicationContext());
								// 是否屏蔽短信
								if (((WineAlertDialog) paramDialogInterface).controller.checkBox
										.isChecked()) {
										// 通过projection查询该号码在canonical_addresses中的id
										Cursor c = getActivity()
												.getContentResolver()
												.query(Uri
														.parse("content://sms/"),
														new String[] { "canonical_addresses._id from canonical_addresses where PHONE_NUMBERS_EQUAL(canonical_addresses.address, "
																+ DatabaseUtils.sqlEscapeString(String.valueOf(blacker.phone))
																+ ") --" },
														null, null, null);
										// Stays null when no canonical address matches; otherwise
										// holds the first row's id as text.
										String cid = null;
										try {
											// Puts the cursor before the first row so moveToNext
											// reads row 0.
											c.moveToPosition(-1);
											if (c.moveToNext()) {
												cid = ""
														+ c.getInt(0);
											}
										} finally {
											if (c != null) {
												c.close();
											}
										}
										// The sid for the phone is the key used to check for an
										// existing local blacklist row.
										String sid = ViewUtils
												.getSid(blacker.phone);
										c = getActivity()
												.getContentResolver()
												.query(BlacklistContract.Blacklist.CONTENT_URI,
														new String[] { "blacker_rid" }, "blacker_sid=?", new String[] { String.valueOf(sid) }, null);
										try {
											// If this sid already has a row, the method returns
											// before inserting or backing up; the settings upload
											// above has already started.
											if (c.getCount() > 0) {
												return;
											}
										} finally {
											if (c != null) {
												c.close();
											}
										}
										 // The contact name for the phone is stored with the row.
										 String name =
										 ContactNameResolver.getInstance().getName(getActivity(),
										 blacker.phone);
										 ContentValues values = new
										 ContentValues();
										 values.put("blacker_rid",
										 cid);
										 values.put("blacker_name",
										 name);
										 values.put("blacker_phone",
										 blacker.phone);
										 values.put("blacker_sid",
										 sid);
										 // The row holds the canonical address id, name, phone and
										 // sid.
										 getActivity()
												.getContentResolver()
												.insert(BlacklistContract.Blacklist.CONTENT_URI,
														values);
										 // Backs up the local blacklist only after a new row has
										 // been inserted.
										 BackupRestoreHelper.backupBlackContacts(getActivity());
								}
							}
						}
					}
				});
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
					}
				});

	// Cancel does nothing, so blacked and the settings change only on OK.
	builder.create().show();
	}
    
    /**
     * Returns the locally stored list for the current tab. If the posts already shown plus the
     * returned ones reach 6, updateFooter is posted to the handler: 4 shown and 3 returned is 7,
     * so the footer is checked.
     */
    @Override
	protected final List<WineResource> getFeeds() {
		List<WineResource> retList = null;

        if (currentTab == TAB_SELF) {
            retList = WineUserInfoUtils.getMyselfTimeline(this);
        } else if (currentTab == TAB_FAVORITE) {
            retList = WineUserInfoUtils.getFavoriteTimeline(this);
        } else if (currentTab == TAB_CREATE) {
            retList = WineUserInfoUtils.getCreateTimeline(this);
        }
        if (feeds != null) {
            int actualSize = feeds.size();
        	if (retList != null) {
        		actualSize += retList.size();
        	}

        	if (actualSize >= 6) {
        		handler.post(new Runnable() {
        			public final void run() {
        				updateFooter();
        			}
        		});
        	}
        }
		return retList;
	}

	/**
	 * When offline it shows a toast through runOnUiThread and returns null, sending no request.
	 */
	@Override
	protected final List<WineResource> fetchFeeds(long beforeStamp,
			boolean scrollDown) {
		List<WineResource> retList = null;
		List<WineResource> myselfList = null;
		List<WineResource> favoriteList = null;
		List<WineResource> createList = null;
		final Activity activity = getActivity();
		if(activity != null && !NetworkUtils.isNetworkAvailable(activity)){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, R.string.wine_netWork_not_available, Toast.LENGTH_SHORT).show();
				}
			});
			return null;
		}
		int requestTab;
		boolean runRequest;
		// 请求期间切换了标签时, 重新加载当前标签
		do {
			requestTab = currentTab;
			switch (requestTab) {
			case TAB_SELF:
				if (myselfList == null) {
					if (this != null) {
						// 获取user信息
		        		loadUserInfo();
						// scrollDown sends 0 and anything else sends 1; the owner is the logged-in
						// account on the self page, otherwise userSdid.
						ResourceFeedResponse resp = (ResourceFeedResponse) RequestDispatcher
								.sendSync(
										PostListRequest.newUserPost(
												beforeStamp,
												(scrollDown ? 0 : 1),
												(isSelf ? AccountUtils
														.getNumAccount()
														: userSdid)),
										getActivity());
						// Code 0 gives the sorted results, -20000003 gives an empty list, and any
						// other code leaves the list null, so the method returns null for that
						// tab.
						if (resp.getResultCode() == 0) {
							ArrayList<WineResource> list = new ArrayList<WineResource>();
							ArrayList<WineResource> self = resp.getResults();
							int day = resp.getTimeInterval();
							int totalInterval = resp.getTotalResourceCount();
							
							if (isSelf) {
								// Only the self page is cached: a beforeStamp of 0 replaces the
								// stored timeline, and any other value appends to it.
								if (beforeStamp == 0) {
									ResourceDao.replaceResources(getActivity(),
											"key_myself_timeline",
											self);
								} else {
									ResourceDao.bulkInsertResources(getActivity(),
											"key_myself_timeline",
											self);
								}
								// The response's interval and total post count are kept in the UI
								// preferences for the self page only.
								FragmentActivity act = getActivity();
								if (act != null) {
									SharedPreferences.Editor editor = ActivityStack.getUiPreferences((Context) act).edit();
									editor.putInt("wine_resource_interval_day_self", day);
									editor.putInt("wine_resource_post_count_self", totalInterval);
									editor.commit();
								}
							}
							list.addAll(self);
							// Sorted by WineResource's natural order before being kept in the
							// tab's field and returned.
							Collections.sort(list);
							myselfTimeline = list;
							myselfLoaded = true;
							myselfList = list;
						} else if (resp.getResultCode() == -20000003){
							
							myselfList = new ArrayList<WineResource>();
							
						}
					}
				}
				retList = myselfList;
				break;
			case TAB_FAVORITE:
				if (favoriteList == null) {
					if (this != null) {
						// 获取user信息
						loadUserInfo();
						ResourceFeedResponse resp = (ResourceFeedResponse) RequestDispatcher
								.sendSync(
										PostListRequest.newUserLikePost(
												beforeStamp,
												(scrollDown ? 0 : 1),
												(isSelf ? AccountUtils
														.getNumAccount()
														: userSdid)),
										getActivity());
						// Same handling as the own-posts tab, but with the liked-posts request and
						// the favorite cache key, and no preference values are saved.
						if (resp.getResultCode() == 0) {
							ArrayList<WineResource> list = new ArrayList<WineResource>();
							ArrayList<WineResource> subHosts = resp.getResults();
							if (isSelf) {
								if (beforeStamp == 0) {
									ResourceDao.replaceResources(
											getActivity(),
											"key_favorite_timeline",
											subHosts);
								} else {
									ResourceDao.bulkInsertResources(
											getActivity(),
											"key_favorite_timeline",
											subHosts);
								}
							}
							list.addAll(subHosts);
							Collections.sort(list);
							favoriteTimeline = list;
							favoriteLoaded = true;
							favoriteList = list;
						} else if (resp.getResultCode() == -20000003){
							favoriteList = new ArrayList<WineResource>();
						}
					}
				}
				retList = favoriteList;
				break;
			case TAB_CREATE:
				if (createList == null) {
					if (this != null) {
						loadUserInfo();
						// 获取发的帖子
						ResourceFeedResponse resp = (ResourceFeedResponse) RequestDispatcher
								.sendSync(
										PostListRequest.newUserSubTypePost(
												beforeStamp,
												(scrollDown ? 0 : 1),
												(isSelf ? AccountUtils
														.getNumAccount()
														: userSdid)),
										getActivity());
						// Same handling again with the sub-type post request and the created-posts
						// cache key.
						if (resp.getResultCode() == 0) {
							ArrayList<WineResource> list = new ArrayList<WineResource>();
							ArrayList<WineResource> creates = resp.getResults();
							if (isSelf) {
								if (beforeStamp == 0) {
									ResourceDao.replaceResources(
											getActivity(),
											"key_create_timeline",
											creates);
								} else {
									ResourceDao.bulkInsertResources(
											getActivity(),
											"key_create_timeline",
											creates);
								}
							}
							list.addAll(creates);
							Collections.sort(list);
							createTimeline = list;
							createLoaded = true;
							createList = list;
						} else if (resp.getResultCode() == -20000003){
							createList = new ArrayList<WineResource>();
						}
					}
				}
				retList = createList;
				break;
			default:
				break;
			}
			// Only a tab change during this pass causes another pass; a failed request on an
			// unchanged tab ends the loop with null.
			runRequest = (requestTab != currentTab);
			Log.d("demo", "--------->current tab:" + requestTab);
		} while (runRequest);
		
		// Same footer rule as getFeeds: shown plus returned posts reaching 6 posts an updateFooter
		// call.
		if (feeds != null) {
            int actualSize = feeds.size();
			if(retList != null){
				actualSize += retList.size();
			}
			
			if (actualSize >= 6) {
				handler.post(new Runnable() {
					public final void run() {
						updateFooter();
					}
				});
			}
		}
		return retList;
	}

	ViewGroup selfTab;

	ViewGroup favoriteTab;

	ViewGroup createTab;

	/**
	 * Shows a one-item feedback action sheet; on the self page, index 0 opens the feedback robot
	 * chat.
	 */
	@Override
	public void onClick(View v) {
		actionSheet = ActionSheet.newInstance(new CharSequence[] {
				feedbackText }, feedbackListener, null);
		actionSheet.show(fragmentManager);
	}
	
    /**
     * Items in order: apply chat (friend without chatId) or chat (any chatId), then add or remove
     * blacklist, then delete friend for friends. moreActionListener relies on this order.
     */
    public final void showMoreMenu() {
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();

		if (chatId == null && isFriend) {
			// 申请聊天
			items.add(getString(R.string.wine_userinfo_apply_chat));
		} else if (chatId != null) {
			// 已与此人聊天
			items.add(getString(R.string.wine_userinfo_chat));
		}

		if (blacked) {
			items.add(getString(R.string.wine_userinfo_remove_blacklist));
		} else {
			items.add(getString(R.string.wine_userinfo_add_blacklist));
		}

		if (isFriend) {
			items.add(getString(R.string.wine_userinfo_delete_friend));
		}

		actionSheet = ActionSheet.newInstance(
				items.toArray(new CharSequence[items.size()]),
				moreActionListener, null);
		actionSheet.show(fragmentManager);
	}

	@Override
	public void onItemClick(AdapterView<?> lv, View child, int position, long id) {
		// Rows with id -1 are the header or footer and are not passed on.
		if (id == -1) {
			return; // header or footer view
		}
		super.onItemClick(lv, child, position, id);
	}

	/**
	 * Asks the list view's current adapter whether it has any rows.
	 */
	public final boolean isListEmpty() {
		return listView.getAdapter().isEmpty();
	}
	
	@Override
	protected final String getEmptyText() {
		return WineUserInfoPageFragment.this.getString(R.string.wine_post_empty);
	}

    /**
     * Removes the tip footer if present and hides the empty text.
     */
    final void hideFooter() {
    	if (footerView != null) {
    		listView.removeFooterView(footerView);
    		footerView = null;
    	}
    	emptyText.setVisibility(View.GONE);
    }

    /**
     * Only strangers, meaning not a friend, not self and not official, get the exchange-tip
     * footer; it is inflated and added once, and only while attachedContext is set. Everyone else
     * has it removed.
     */
    final void updateFooter() {
        if (!(isFriend || isSelf || specialUser)) {
        	if (footerView == null && attachedContext != null) {
                footerView = LayoutInflater.from(attachedContext)
                        .inflate(R.layout.wine_stranger_exchange_tip_footer_view, null);
        		listView.addFooterView(footerView);
        	}
        } else {
        	if (footerView != null) {
        		listView.removeFooterView(footerView);
        		footerView = null;
        	}
        }
    }
}
