/*
 * Shows a resource's lover and sharer lists as two tabs, each backed by its own fragment in the
 * user_list_fragment container. The intent supplies box_type to choose the first tab, a
 * two-element count array for the tab labels, and resource_id, which is passed to each fragment.
 * showFragment adds a list the first time it is shown, tagged by class name, and afterwards only
 * hides and shows, so each list keeps its state across tab switches. Tapping the title scrolls the
 * visible list to the top, and updateCount raises a tab's label count.
 */
package com.quararex.youni.wine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.widget.SelectBar;
import com.quararex.youni.wine.modules.userlist.WineResourceLoverListFragment;
import com.quararex.youni.wine.modules.userlist.WineResourceSharerListFragment;

public class WineResourceLoverListActivity extends FragmentActivity implements View.OnClickListener {
	
	
	private ImageButton backButton;
	TextView titleText;
	SelectBar selectBar;
	/**
	 * 0 is the lover tab and 1 the sharer tab.
	 */
	int selectedTab = 0;
	
	private WineResourceLoverListFragment loverFragment = null ;
	private WineResourceSharerListFragment sharerFragment = null ;
	
	private Fragment currentFragment;
	
	private boolean boxType = true;
	/**
	 * Index 0 holds the lover count and index 1 the sharer count; the array must be present, since
	 * onCreate reads both entries.
	 */
	private int[] counts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_wine_resource_lover_list);
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to false, so an intent without box_type opens the sharer tab.
			boxType = intent.getBooleanExtra("box_type", false);
			counts = intent.getIntArrayExtra("wine_lover_sharer_counts");
		}
		
		titleText = (TextView) findViewById(R.id.text_category);
		if (boxType)
			selectedTab = 0;
		else
			selectedTab = 1;
		
		selectBar = (SelectBar) findViewById(R.id.tag_bar);
		// A count appears only when positive, e.g. counts[0] = 5 gives "title(5)" while 0 gives
		// the bare title; the last argument marks the initially selected item.
		if (counts[0] > 0)
			selectBar.addItem((getString(R.string.wine_resource_lover_list_title) + "(" + String.valueOf(counts[0]) + ")"), 0, boxType);
		else
			selectBar.addItem((getString(R.string.wine_resource_lover_list_title)), 0, boxType);
		
		if (counts[1] > 0) 
			selectBar.addItem(getString(R.string.wine_resource_sharer_list_title) + "(" + String.valueOf(counts[1]) + ")", 1, !boxType);
		else
			selectBar.addItem(getString(R.string.wine_resource_sharer_list_title), 1, !boxType);
		selectBar.setSelectedItem(selectedTab);
		
		selectBar.setOnItemClickListener(new SelectBar.ItemClickListener() {
			@Override
			public final void onClick(int index) {
	
				// Taps on the tab already selected are ignored, so no fragment switch or title
				// change happens.
				if (selectedTab != index) {
					selectedTab = index;
					selectBar.setSelectedItem(selectedTab);
	
					if (selectedTab == 0) {
						titleText.setText(getResources().getString(
								R.string.wine_resource_lover_list_title));
						showFragment(WineResourceLoverListFragment.class.getName());
					} else {
						titleText.setText(getResources().getString(
								R.string.wine_resource_sharer_list_title));
						showFragment(WineResourceSharerListFragment.class.getName());
					}
				}
			}
		});
		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
        // The initial title and fragment follow boxType, matching the selected tab set above.
        if(boxType)
        {
    		titleText.setText(getResources().getString(R.string.wine_resource_lover_list_title));
			showFragment(WineResourceLoverListFragment.class.getName());
        }
        else
        {
    		titleText.setText(getResources().getString(R.string.wine_resource_sharer_list_title)); 
    		showFragment(WineResourceSharerListFragment.class.getName());
        }
        
    	// Tapping the title scrolls the visible list back to the top.
    	findViewById(R.id.fragment_title).setOnClickListener(this);
	}

	/**
	 * Does nothing when the current fragment is already of the requested class. Otherwise, it
	 * reuses a fragment found by its class-name tag, or creates one with the intent's resource_id,
	 * then hides the previous fragment in the same transaction.
	 */
	final void showFragment(String className) {
		if ((currentFragment == null)
				|| !currentFragment.getClass().getName().equals(className)) {
			FragmentManager fragManager = getSupportFragmentManager();
			FragmentTransaction trans = fragManager.beginTransaction();
			Fragment fragment = fragManager.findFragmentByTag(className);
			if (fragment == null) {
				String resourceId = getIntent().getStringExtra("resource_id");
				if (WineResourceLoverListFragment.class.getName().equals(className)) {
					
					loverFragment = new WineResourceLoverListFragment(this,resourceId);
					fragment = loverFragment;
					trans.add(R.id.user_list_fragment, loverFragment, className);
					
				} else if (WineResourceSharerListFragment.class.getName()
						.equals(className)) {
					sharerFragment = new WineResourceSharerListFragment(this , resourceId);
					fragment = sharerFragment;
					trans.add(R.id.user_list_fragment, sharerFragment, className);
					
				}
			} else {
				// A fragment added earlier is only shown again, keeping its loaded list.
				trans.show(fragment);
			}

			// An unknown class name leaves fragment null, so nothing is hidden and currentFragment
			// is unchanged.
			if (fragment != null) {
				if (currentFragment != null) {
					trans.hide(currentFragment);
				}
				currentFragment = fragment;
			}
			trans.commit();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.fragment_title:
			if (currentFragment instanceof WineResourceLoverListFragment){
				((WineResourceLoverListFragment)currentFragment).scrollToTop();
			} else if (currentFragment instanceof WineResourceSharerListFragment) {
				((WineResourceSharerListFragment)currentFragment).scrollToTop();
			}
			break;
		}
	}

	/**
	 * Only raises a label, and only above the count from the intent: with counts[0] = 5, a count
	 * of 7 shows "title(7)" while 3 is ignored. counts is never updated here, so comparisons are
	 * always against the starting value.
	 */
	public final void updateCount(int tab, int count)
    {
    	if (tab == 0)
    	{
    		if (count > 0 && count > counts[0])
    			selectBar.setItemText(tab, getString(R.string.wine_resource_lover_list_title) + "(" + String.valueOf(count) + ")");
    	}
    	else 
    	{
    		if (count > 0 && count > counts[1])
    			selectBar.setItemText(tab, getString(R.string.wine_resource_sharer_list_title) + "(" + String.valueOf(count) + ")");
    	}
    }
}
