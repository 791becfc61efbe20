/*
 * Hosts WineUserInfoPageFragment, passes it all Intent extras as arguments, and supplies the
 * image, background and overlay views its timeline animates. Those views are looked up on first
 * use and cached. The activity registers with ActivityStack in onStart and unregisters in
 * onDestroy, and it sends back presses to the fragment first.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.wine.modules.timeline.WineBaseActivity;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;

public class WineUserInfoPageActivity extends WineBaseActivity implements WineTimelineBaseFragment.TimelineHost {
	
	WineUserInfoPageFragment fragment;
	AnimatedImageView animatedImage;
	View rootView;
	View blackView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wine_activity_user_info_page);
		
		// A recreated instance is closed instead of rebuilt, so the fragment is added only on a
		// fresh start.
		if (savedInstanceState != null) {  
			finish();
        } else {
        	FragmentManager fm = getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        Bundle args = new Bundle();
	        // The extras are copied into a new Bundle, so the fragment reads the same keys the
	        // Intent carried.
	        if (getIntent().getExtras() != null) {
	        	args.putAll(getIntent().getExtras());
			}
	        fragment = WineUserInfoPageFragment.newInstance(args);
	        // Gives the fragment this activity as its TimelineHost.
	        fragment.setListener(this);
	        
	        fm.beginTransaction().add(R.id.user_info_page_fragment, fragment, WineUserInfoPageFragment.class.getSimpleName()).commit();
	        ft.commit();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}
	
	@Override
	public void onBackPressed() {
		// The activity closes only when canGoBack returns false; otherwise the fragment has
		// handled the back press.
		if (!fragment.canGoBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public final AnimatedImageView getImageView() {
		// Looked up on the first call and cached; the other two views work the same way.
		if (animatedImage == null) {
			animatedImage = (AnimatedImageView) findViewById(R.id.animated_image);
		}
		return animatedImage;
	}

	@Override
	public final View getBackgroundView() {
		if (rootView == null) {
			rootView = findViewById(R.id.root);
		}
		return rootView;
	}

	@Override
	public final View getOverlayView() {
		if (blackView == null) {
			blackView = findViewById(R.id.black);
		}
		return blackView;
	}
}
