/*
 * Hosts ChoosePortraitFragment as the whole content view and hands it every click, so the fragment
 * does all the choosing and saving. Both methods find the fragment by its simple class name, which
 * is used as its tag.
 */
package com.quararex.youni.modules.sprite.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quararex.youni.ActivityStack;

/**
 * 更改像晶头像
 */
public class ChoosePortraitActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = this.getSupportFragmentManager();
		
		// After recreation the fragment manager restores the earlier fragment under this tag.
		// Adding a fragment only when none is found keeps a single instance, and a new one
		// receives the intent extras as its arguments.
		if (fm.findFragmentByTag(ChoosePortraitFragment.class.getSimpleName()) == null) {
		    FragmentTransaction transaction = fm.beginTransaction();
		    ChoosePortraitFragment fragment = ChoosePortraitFragment.newInstance(getIntent());
		    transaction.add(android.R.id.content, fragment, ChoosePortraitFragment.class.getSimpleName());
		    transaction.commit();
		}
	}
	
	/**
	 * View click handler that passes the click to the fragment, which switches on the view id;
	 * nothing happens when no fragment is found.
	 */
	public void onClick(View v) {
		FragmentManager fm = this.getSupportFragmentManager();
		ChoosePortraitFragment fragment = (ChoosePortraitFragment) fm.findFragmentByTag(ChoosePortraitFragment.class.getSimpleName());
		if (fragment != null) {
			fragment.onClick(v);
		}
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
}
