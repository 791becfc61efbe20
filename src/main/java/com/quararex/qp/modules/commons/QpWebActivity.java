package com.quararex.qp.modules.commons;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.quararex.youni.R;

public class QpWebActivity extends CommonActivity  {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String title = getIntent().getStringExtra("title");
		setPageTitle(title);

		String url = getIntent().getStringExtra("url");

		// The fragment gets its title and url from the intent extras "title" and "url". After
		// recreation the restored one is kept.
		if (savedInstanceState == null) {
			QpWebFragment fragment = QpWebFragment.newInstance(title, url);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.content, fragment);
			transaction.commit();
		}
	}

    @Override
    public void onBackClick(View view) {
    	// Back always closes the page and never pops fragments.
    	finish();
    }

}
