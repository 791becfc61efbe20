/*
 * Hosts DesktopYouniSettingFragment as the whole content view and forwards view clicks to it. The
 * fragment is added only when the fragment manager holds none under its class-name tag, so a
 * restored instance is reused after recreation.
 */
package com.quararex.youni.modules.sprite.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public class DesktopYouniSettingActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = this.getSupportFragmentManager();
		
		if (fm.findFragmentByTag(DesktopYouniSettingFragment.class.getSimpleName()) == null) {
		    FragmentTransaction transaction = fm.beginTransaction();
			DesktopYouniSettingFragment fragment = new DesktopYouniSettingFragment();
		    transaction.add(android.R.id.content, fragment, DesktopYouniSettingFragment.class.getSimpleName());
		    transaction.commit();
		}
	}
	
	public void onClick(View v) {
		FragmentManager fm = this.getSupportFragmentManager();
		DesktopYouniSettingFragment fragment = (DesktopYouniSettingFragment) fm.findFragmentByTag(DesktopYouniSettingFragment.class.getSimpleName());
		// Clicks are dropped while no fragment is found under the tag.
		if (fragment != null) {
			fragment.onClick(v);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception raised while super dispatches the result is printed and swallowed, so the
		// activity keeps running.
		try {
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
