/*
 * Hosts TransPurchaseListFragment for one sale item named by the "resId" intent extra, which is
 * looked up through ResourceDao and handed to the fragment as its "mysales" argument. The fragment
 * is found by its class's simple name used as a tag, so a recreated activity shows the existing
 * instance instead of adding a second one. That reused fragment keeps its earlier argument, and
 * the item queried here is not passed to it. The back button finishes the activity.
 */
package com.quararex.qp.modules.transaction;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import com.quararex.youni.R;
import com.quararex.youni.wine.storage.ResourceDao;

@SuppressLint("NewApi")
public class TransPurchaseListActivity extends FragmentActivity implements View.OnClickListener {

	ImageButton backButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_activity_purchase_details);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        Intent intent = getIntent();
        String resId = intent.getStringExtra("resId");
        SaleItem item = ResourceDao.queryTransaction(this, resId);
        FragmentManager manager = getSupportFragmentManager();
		String tag = TransPurchaseListFragment.class.getSimpleName();
		TransPurchaseListFragment fragment = (TransPurchaseListFragment) manager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new TransPurchaseListFragment();
			Bundle args = new Bundle();
			args.putSerializable("mysales", item);
			fragment.setArguments(args);
			manager.beginTransaction().add(R.id.content, fragment, tag).commit();
		} else {
			manager.beginTransaction().show(fragment).commit();
		}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

}
