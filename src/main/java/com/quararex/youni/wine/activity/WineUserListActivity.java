/*
 * Shows a user's follow and fans lists as two tabs. The user is the intent's user_sdid, or the
 * signed-in account when that extra is empty. The starting tab comes from wine_user_list_type; the
 * other tab's fragment is created on its first click, and afterwards fragments are only hidden and
 * shown, so each list keeps its state. updateTabs keeps the tab colours and indicators in step
 * with currentFragment. When the intent carried a notification id, that notification is marked
 * read on destroy.
 */
package com.quararex.youni.wine.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.notification.NotificationHelper;
import com.quararex.youni.wine.modules.userlist.WineUserListFragment;

public class WineUserListActivity extends FragmentActivity
		implements View.OnClickListener {

	/**
	 * Each list is null until its tab is first shown.
	 */
	private WineUserListFragment followListFragment;
	private WineUserListFragment fansListFragment;

	private Fragment currentFragment;
	private String userSdid;
	private String wineAction;
	private String wineResourceId;
	/**
	 * Marked read in onDestroy when non-empty.
	 */
	private String notiId;
	private TextView followTab;
	private TextView fansTab;
	private ImageView followIndicator;
	private ImageView fansIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wine_activity_user_list);
		userSdid = getIntent().getStringExtra("user_sdid");
		// Covers both a missing extra and an empty string.
		if (TextUtils.isEmpty(userSdid))
			userSdid = AccountUtils.getNumAccount();
		wineAction = getIntent().getStringExtra("wine_action");
		wineResourceId = getIntent().getStringExtra("wine_resource_id");
		notiId = getIntent().getStringExtra("wine_noti_id");
		
		followTab = (TextView) findViewById(R.id.follow);
		fansTab = (TextView) findViewById(R.id.fans);
		followIndicator = (ImageView) findViewById(R.id.follow_indicate);
		fansIndicator = (ImageView) findViewById(R.id.fans_indicate);
		findViewById(R.id.back).setOnClickListener(this);
		followTab.setOnClickListener(this);
		fansTab.setOnClickListener(this);
		
		// Defaults to 1, the follow list; any value other than 1 or 2 adds no fragment and leaves
		// the tabs unstyled.
		int listType = getIntent().getIntExtra("wine_user_list_type", 1);
		final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		
        switch (listType) {
        case 1:
        	followListFragment = new WineUserListFragment(1 ,userSdid);
        	// Both list fragments use the same tag, so they are told apart by field, not by
        	// findFragmentByTag.
        	trans.add(R.id.user_list_fragment,followListFragment,WineUserListFragment.class.getSimpleName()).commit();
        	currentFragment = followListFragment;
        	updateTabs(1);
        	break;
        case 2:
        	fansListFragment = new WineUserListFragment(2,userSdid);
        	trans.add(R.id.user_list_fragment,fansListFragment,WineUserListFragment.class.getSimpleName()).commit();
        	
        	currentFragment = fansListFragment;
        	updateTabs(2);
        	break;
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
		// A missing or empty id skips marking any notification read.
		if (!TextUtils.isEmpty(notiId))
			NotificationHelper.markNotificationRead(
					WineUserListActivity.this, notiId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	@Override
	public void onClick(View v) {
		// A transaction is begun on every click but committed only when the tab actually changes.
		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction();
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.follow:
				if (currentFragment != followListFragment) {
					// The current list is hidden in the same transaction that adds or shows the
					// new one, so only one list is visible after the commit.
					trans.hide(currentFragment);
					if (followListFragment == null) {
						followListFragment = new WineUserListFragment(1,userSdid);
						trans.add(R.id.user_list_fragment, followListFragment, WineUserListFragment.class.getSimpleName());
						
					} else
						trans.show(followListFragment);
					trans.commit();
					// Updated after the commit so later clicks compare against the list now shown.
					currentFragment = followListFragment;
                    updateTabs(1);
				}
				break;
			case R.id.fans: {
				if (currentFragment != fansListFragment) {
					trans.hide(currentFragment);
					if (fansListFragment == null) {
						fansListFragment = new WineUserListFragment(2,userSdid);
						trans.add(R.id.user_list_fragment, fansListFragment, WineUserListFragment.class.getSimpleName());
						
					} else
						trans.show(fansListFragment);
					trans.commit();
					currentFragment = fansListFragment;
                    updateTabs(2);
				}
				break;
			}
		}
	}
	
    /**
     * 1 highlights the follow tab and 2 the fans tab; other values change nothing. INVISIBLE keeps
     * the hidden indicator's space, so the tab row does not shift.
     */
    private void updateTabs(int listType) {
    	switch (listType) {
    		case 1:
                followTab.setTextColor(getResources().getColor(R.color.wine_user_list_title_selected));
                fansTab.setTextColor(getResources().getColor(R.color.wine_user_list_title));
                followIndicator.setVisibility(View.VISIBLE);
                fansIndicator.setVisibility(View.INVISIBLE);
                break;
                
    		case 2:
                fansTab.setTextColor(getResources().getColor(R.color.wine_user_list_title_selected));
                followTab.setTextColor(getResources().getColor(R.color.wine_user_list_title));
                fansIndicator.setVisibility(View.VISIBLE);
                followIndicator.setVisibility(View.INVISIBLE);
                break;
    	}
    }
}
