/*
 * Shows friend lists in the R.id.fragment container. onCreate adds the bi-directional friend
 * fragment as the base, and the title bar's right button pushes the black-list fragment onto the
 * back stack over it. Each back stack change looks up the fragment now in the container and resets
 * the title and the right button to match it. The title helpers show a count only when it is
 * positive, and both back paths defer to the default back handling.
 */
package com.quararex.youni.wine.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.wine.modules.timeline.WineBaseActivity;
import com.quararex.youni.wine.modules.userlist.WineBlackListFragment;
import com.quararex.youni.wine.modules.userlist.WineFriendBiDirFragment;
import com.quararex.youni.wine.modules.userlist.WineFriendManagerFragment;
import com.quararex.youni.wine.modules.userlist.WineUserListBaseFragment;

public class WineFriendManagerActivity extends WineBaseActivity implements
		FragmentManager.OnBackStackChangedListener, View.OnClickListener {

	private Fragment biDirFragment;
	private Fragment blackListFragment;
	private WineFriendManagerFragment friendManagerFragment;
	/**
	 * Read from the first_enter_friends intent extra, false when absent.
	 */
	private boolean firstEnter = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wine_activity_base_user_list_2);

		firstEnter = getIntent().getBooleanExtra("first_enter_friends", false);
		// Must be set before setFriendTitleCount, which writes to it.
		titleText = (TextView) findViewById(R.id.title_text);
		setFriendTitleCount(0);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.settings).setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.btn_next);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.wine_friend_mangement_header_blacklist_title);
		title.setBackgroundResource(R.drawable.wine_title_bg);
		title.setOnClickListener(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		friendManagerFragment = new WineFriendManagerFragment();

		if (biDirFragment == null) {
			biDirFragment = new WineFriendBiDirFragment();
		}
		// Committed without addToBackStack, so this fragment is the base. Backing out of it leaves
		// an empty back stack, and the default back handling then finishes the activity.
		transaction.add(R.id.fragment, biDirFragment);
		transaction.commit();
		// Removed again in onDestroy.
		fragmentManager.addOnBackStackChangedListener(this);
	}

	public final void showBiDirFragment() {
		if (biDirFragment == null) {
			biDirFragment = new WineFriendBiDirFragment();
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment, biDirFragment);
		transaction.hide(friendManagerFragment);
		transaction.addToBackStack(null);
		transaction.commit();
		fragmentManager.addOnBackStackChangedListener(this);
	}

	private TextView titleText = null;

	/**
	 * A positive count is formatted into the friend title, e.g. 12 gives wine_friend formatted
	 * with 12. Zero or a negative count shows the plain manager title.
	 */
	public final void setFriendTitleCount(int count) {
		if (count > 0) {
			titleText.setText(getString(R.string.wine_friend, count));
		} else {
			titleText.setText(R.string.wine_friends_manager);
		}
	}

	public final void setBlackTitleCount(int count) {
		if (count > 0) {
			titleText.setText(getString(R.string.wine_friend_black, count));
		} else {
			titleText
					.setText(R.string.wine_friend_mangement_header_blacklist_title);
		}
	}

	/**
	 * The transaction is popped on back, uncovering the fragment below. Once this fragment is
	 * current, onBackStackChanged hides btn_next, so the button is not shown while the black list
	 * is on top.
	 */
	public final void showBlackListFragment() {
		if (blackListFragment == null) {
			blackListFragment = new WineBlackListFragment();
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment, blackListFragment);
		transaction.hide(friendManagerFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ActivityStack registration is made in onStart and dropped here.
		ActivityStack.unregisterActivity(this);
		getSupportFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBack();
			break;
		case R.id.btn_next:
			showBlackListFragment();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * Both branches call the default handling, which pops the top back stack entry if there is one
	 * and otherwise finishes the activity.
	 */
	private void onBack() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment current = fragmentManager.findFragmentById(R.id.fragment);
		if (current == friendManagerFragment) {
			super.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Runs after each commit that changes the back stack and after each pop. findFragmentById
	 * returns the fragment most recently added to the container that is still there, and that
	 * fragment decides the title.
	 */
	@Override
	public void onBackStackChanged() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment current = fragmentManager.findFragmentById(R.id.fragment);
		TextView title = (TextView) findViewById(R.id.title_text);

		TextView btnNext = (TextView) findViewById(R.id.btn_next);

		if (current == friendManagerFragment) {
			title.setText(R.string.wine_friends_manager);
			findViewById(R.id.add_more).setVisibility(View.GONE);
		} else if (current == biDirFragment) {
			// The count comes from the list's own user count, so popping back from the black list
			// restores the friend count and shows btn_next again.
			setFriendTitleCount(((WineUserListBaseFragment) biDirFragment)
					.getUserCount());
			findViewById(R.id.add_more).setVisibility(View.GONE);
			btnNext.setVisibility(View.VISIBLE);
		} else if (current == blackListFragment) {
			btnNext.setVisibility(View.GONE);
			title.setText(getString(R.string.wine_friend_mangement_header_blacklist_title));
			findViewById(R.id.add_more).setVisibility(View.GONE);
			findViewById(R.id.add_more).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((WineBlackListFragment) blackListFragment)
									.pickContacts();
						}
					});
		}
	}

}
