/*
 * Screen that shows the contacts list by placing a new ContactsListFragment into the content
 * container of its layout each time it is created.
 */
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
		if(fm != null) {
			fm.beginTransaction().add(R.id.content, new ContactsListFragment()).commit();
		}
	}
}
