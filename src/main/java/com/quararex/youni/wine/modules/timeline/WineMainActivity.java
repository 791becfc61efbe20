package com.quararex.youni.wine.modules.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.wine.activity.WineFriendManagerActivity;
import com.quararex.youni.wine.modules.lbs.LbsTimelineFragment;
import com.quararex.youni.wine.modules.notification.NotificationHelper;
import com.quararex.youni.wine.modules.notification.WineNotificationFragment;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;
import com.quararex.youni.wine.modules.trade.TradeMainFragment;
import com.quararex.youni.wine.modules.trade.TradeTimelineFragment;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageFragment;

/**
 * The wine main screen: one section at a time under a title that opens the TimelineMenu. The
 * sections follow the menu rows: 0 original posts, 1 friends' posts, 2 the user's own page,
 * 3 nearby posts, 4 notifications, 5 trade; row 6 opens friend management.
 * Extras: "ENTER_NOTIFICATION" opens the notifications, "ENTER_FEED_DETAIL" with the
 * "NOTIFICATION_*" extras opens the post the notification is about.
 */
public class WineMainActivity extends WineBaseActivity implements WineTimelineBaseFragment.TimelineHost,
		TimelineMenu.MenuListener, View.OnClickListener {

	/** A section that handles the title bar's more button. */
	public interface OnMoreClickListener {
		void onClick(View view);
	}

	/** Brings the nearby section into the menu. */
	public final class TabController {
		/** Waits a second, so the notice that asks for it is seen first. */
		public final void showLbsTabDelayed() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						menu.showLbsMenu();
					}
				}
			}, 1000);
		}
	}

	public final TabController tabController = new TabController();

	private static final int SECTION_COUNT = 6;

	final Handler handler = new Handler();
	TimelineMenu menu;
	private final Fragment[] sections = new Fragment[SECTION_COUNT];
	private int currentTab = -1;
	private TextView titleText;
	private View moreButton;
	private AnimatedImageView animatedImage;
	private View rootView;
	private View blackView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wine_main);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setOnClickListener(this);
		moreButton = findViewById(R.id.btn_more_menu);
		moreButton.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		menu = new TimelineMenu(findViewById(R.id.timeline_menu));
		menu.setListener(this);
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < SECTION_COUNT; i++) {
			sections[i] = fm.findFragmentByTag(sectionTag(i));
		}
		switchToTab(0);
		handleIntent(getIntent());
		onUnreadCleared(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent.getBooleanExtra("ENTER_FEED_DETAIL", false)) {
			NotificationHelper.openNotificationDetail(this, intent.getStringExtra("NOTIFICATION_RESOURCE_ID"),
					intent.getStringExtra("NOTIFICATION_ACTION"), intent.getStringExtra("NOTIFICATION_SOURCE_NAME"),
					intent.getStringExtra("NOTIFICATION_ID"));
		} else if (intent.getBooleanExtra("ENTER_NOTIFICATION", false)) {
			switchToTab(4);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		ActivityStack.unregisterActivity(this);
	}

	private static String sectionTag(int index) {
		return "wine_section_" + index;
	}

	private Fragment newSection(int index) {
		switch (index) {
		case 0:
			return new DualRelationTimelineFragment();
		case 1:
			return new WineTimelineFragment();
		case 2:
			return WineUserInfoPageFragment.newInstance(new Bundle());
		case 3:
			return new LbsTimelineFragment();
		case 4:
			return new WineNotificationFragment();
		default:
			return new TradeMainFragment();
		}
	}

	/** Shows the section, made on first use; the others are kept hidden. */
	public final void switchToTab(int index) {
		if (index == currentTab) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentTab >= 0 && sections[currentTab] != null) {
			transaction.hide(sections[currentTab]);
		}
		if (sections[index] == null) {
			sections[index] = newSection(index);
			transaction.add(R.id.fragment, sections[index], sectionTag(index));
		} else {
			transaction.show(sections[index]);
		}
		transaction.commit();
		currentTab = index;
		menu.selectMenu(index);
		titleText.setText(TimelineMenu.getTitleRes(index));
		moreButton.setVisibility(sections[index] instanceof OnMoreClickListener || sections[index] instanceof TradeMainFragment
				? View.VISIBLE : View.GONE);
	}

	/** Shows the nearby section, adding it to the menu first. */
	public final void showLbsTab() {
		menu.showLbsMenu();
		switchToTab(3);
	}

	/** Puts the notification count on the menu; force shows the dot without a count. */
	public final void onUnreadCleared(boolean force) {
		menu.setBadgeCount(NotificationHelper.countUnreadNotifications(this));
		menu.setForceBadge(force);
	}

	/** The original posts are shown again: the notification dot is brought up to date. */
	public final void refreshDualRelation() {
		onUnreadCleared(false);
	}

	/** The nearby posts are being seen, so the notice about them in the original posts goes. */
	public final void refreshDualFeed() {
		if (sections[0] instanceof DualRelationTimelineFragment) {
			((DualRelationTimelineFragment) sections[0]).clearNewPostCount();
		}
	}

	/** The friends' posts were seen: their dot in the menu goes the next time it opens. */
	public final void clearWineDot() {
		if (menu.isShowing()) {
			menu.show();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.title_text) {
			if (menu.isShowing()) {
				menu.hide();
			} else {
				menu.show();
			}
		} else if (id == R.id.btn_more_menu) {
			// the trade page's more button belongs to the timeline it adds beside itself
			Fragment section = sections[currentTab] instanceof TradeMainFragment
					? getSupportFragmentManager().findFragmentByTag(TradeTimelineFragment.class.getName()) : sections[currentTab];
			if (section instanceof OnMoreClickListener) {
				((OnMoreClickListener) section).onClick(v);
			}
		}
	}

	@Override
	public boolean onItemSelected(int position) {
		if (position == 6) {
			startActivity(new Intent(this, WineFriendManagerActivity.class));
			return false;
		}
		switchToTab(position);
		return true;
	}

	@Override
	public void onDismissed() {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return menu.handleTouchOutside(ev) || super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		if (menu.isShowing()) {
			menu.hide();
		} else if (!(sections[currentTab] instanceof WineBaseFragment && ((WineBaseFragment) sections[currentTab]).canGoBack())) {
			super.onBackPressed();
		}
	}

	@Override
	public final AnimatedImageView getImageView() {
		if (animatedImage == null) {
			animatedImage = (AnimatedImageView) findViewById(R.id.animated_image);
		}
		return animatedImage;
	}

	@Override
	public final View getBackgroundView() {
		if (rootView == null) {
			rootView = findViewById(R.id.root);
		}
		return rootView;
	}

	@Override
	public final View getOverlayView() {
		if (blackView == null) {
			blackView = findViewById(R.id.black);
		}
		return blackView;
	}
}
