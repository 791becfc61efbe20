/*
 * Hosts the NewContactsFragment declared in its layout, fixed to portrait. It logs an open event
 * and keeps itself in ActivityStack from onStart until onDestroy. Activity results are handed to
 * the fragment.
 */
package com.quararex.youni.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.stats.EventLogger;

public class NewContactsActivity extends FragmentActivity {

	private static final String TAG = NewContactsActivity.class.getSimpleName();
	private NewContactsFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_contacts_fragment);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		FragmentManager manager = this.getSupportFragmentManager();
		// The fragment is found in the inflated layout by id, so the layout must declare it.
		fragment = (NewContactsFragment) manager.findFragmentById(R.id.fragment);
		
		EventLogger.logEvent(this, "new_contact_activity", null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the layout had no such fragment, the result is dropped; super.onActivityResult is not
		// called here.
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
