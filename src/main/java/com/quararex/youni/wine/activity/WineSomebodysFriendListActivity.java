/*
 * Shows the mutual-friends list for the user named by the intent's user_sdid and name extras. The
 * activity sets a fixed title, hides the settings button, adds a WineSomebodysFriendListFragment
 * built from those extras into the user_list_fragment container, and finishes when back is
 * pressed. It registers with ActivityStack in onStart and unregisters in onDestroy.
 */
package com.quararex.youni.wine.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.wine.modules.userlist.WineSomebodysFriendListFragment;

public class WineSomebodysFriendListActivity extends FragmentActivity
		implements View.OnClickListener {

	private WineSomebodysFriendListFragment sf;

	private String userSdid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wine_activity_base_user_list);
		userSdid = getIntent().getStringExtra("user_sdid");
		final String userName = getIntent().getStringExtra("name");

		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.wine_mutual_friends));
		findViewById(R.id.back).setOnClickListener(this);
		// The shared user-list layout's settings button has no use on this screen.
		findViewById(R.id.settings).setVisibility(View.GONE);
		
		final FragmentManager fragManager = getSupportFragmentManager();
		final FragmentTransaction trans = fragManager.beginTransaction();
        
        sf = new WineSomebodysFriendListFragment(userSdid,userName);
        // Added in its own transaction, tagged with the fragment's simple class name.
        fragManager.beginTransaction().add(R.id.user_list_fragment,sf,WineSomebodysFriendListFragment.class.getSimpleName()).commit();
		
		trans.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onStart.
		ActivityStack.unregisterActivity(this);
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
				finish();
				break;
		}
	}

}
