package com.quararex.youni.modules.contacts;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.quararex.youni.R;

public class ContactsListActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_list_activity);
		FragmentManager fm = this.getSupportFragmentManager();
		// The fragment is added only on first creation; after a configuration change the restored one is kept.
		if(fm != null && savedInstanceState == null) {
			fm.beginTransaction().add(R.id.content, new ContactsListFragment()).commit();
		}
	}
}
