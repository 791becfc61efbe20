/*
 * Hosts a single PlayImageFragment full screen. onCreate copies intent extras into the fragment's
 * arguments in either a local-image or a message-image form, passes it the screen size, and then
 * adds it or, if it already exists, reattaches it. The fragment field set there is what
 * onConfigurationChanged uses to push new sizes and what onBackPressed uses to build the result.
 * Back first lets the fragment hide its operations, and only then finishes with an "isfirst" flag
 * and any selected images, choosing the exit transition from the "animation" extra and whether the
 * current image is shown.
 */
package com.quararex.youni.modules.playimage;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Window;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ConversationInfo;

import java.util.ArrayList;

public class NewPlayImageActivity extends FragmentActivity {

    /**
     * Set in onCreate and used by the other callbacks. While it is null, back falls through to the
     * default behaviour.
     */
    PlayImageFragment fragment;

    private boolean animationEnabled = true;
    
	@Override
	public void onBackPressed() { 
		if (null != fragment) {
			// A back press that hides visible operations is consumed, so a second press is needed
			// to finish.
			if (!fragment.hideOperationsIfVisible()) {
				boolean current = fragment.isCurrentImageShown();

				Intent intent = new Intent();
				intent.putExtra("isfirst", current);
				ArrayList<String> selectedImages = fragment.getSelectedImages();
				// The selection extra is attached only when the list is non-empty, so the caller
				// sees no extra when nothing is selected.
				if (selectedImages != null && selectedImages.size() > 0) {
					intent.putExtra("multi_image_selected", selectedImages);
				}
				setResult(RESULT_OK, intent);

				finish();
				// Only with animation enabled on API 14 and above does showing the current image
				// exit without a transition. Every other case, including a disabled "animation"
				// extra, uses the play_image_open pair.
				if (animationEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (current) { // no transition animation
						overridePendingTransition(0, 0);
					} else {
						overridePendingTransition(R.anim.play_image_open_enter, R.anim.play_image_open_exit);
					}
				} else {
					overridePendingTransition(R.anim.play_image_open_enter, R.anim.play_image_open_exit);
				}
           	}
		} else {
			super.onBackPressed();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework throws if a window feature is requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // before content

        setContentView(R.layout.activity_new_play_image);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        animationEnabled = getIntent().getBooleanExtra("animation", true);
        // Without animation, the container gets a black background.
        if (!animationEnabled) {
        	findViewById(R.id.fragment_container).setBackgroundColor(getResources().getColor(R.color.black));
        }
        
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
    
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    FragmentTransaction ft = fragmentManager.beginTransaction();
	    // After the activity is recreated, the fragment manager restores the fragment under this
	    // tag. The restored fragment keeps its old arguments and only receives the new screen
	    // size.
	    PlayImageFragment imageFragment = (PlayImageFragment) fragmentManager.findFragmentByTag(PlayImageFragment.class.getSimpleName());
	    if (imageFragment == null) {
	        imageFragment = new PlayImageFragment();
	        fragment = imageFragment;
	        Bundle args = new Bundle();
	        // In local-image mode only the dir, path and selection are passed on. Otherwise the
	        // URL, the thread id (-1 when absent) and the filename are passed, plus identifyNumber
	        // when present, archive and address only when archive is true, and inboxItem only when
	        // it is a ConversationInfo.
	        if (getIntent().getBooleanExtra("view_local_image", false)) {
	        	args.putBoolean("view_local_image", true);
	        	args.putString("multi_image_dir", getIntent().getStringExtra("multi_image_dir"));
	        	args.putString("multi_image_path", getIntent().getStringExtra("multi_image_path"));
	        	args.putSerializable("multi_image_selected", getIntent().getSerializableExtra("multi_image_selected"));
	        } else {
	        	args.putString("short_url", getIntent().getStringExtra("short_url"));
	        	args.putLong("threadId", getIntent().getLongExtra("threadId", -1));
		        args.putString("filename", getIntent().getStringExtra("filename"));
		        if (getIntent().getStringExtra("identifyNumber") != null) {
		        	args.putString("identifyNumber", getIntent().getStringExtra("identifyNumber"));
		        }
		        boolean isArchive = getIntent().getBooleanExtra("archive", false);
		        if (isArchive) {
		        	args.putBoolean("archive", isArchive);
		        	args.putString("address", getIntent().getStringExtra("address"));
		        }
		        Object inboxItem = getIntent().getExtras().get("inboxItem");
		        if (inboxItem instanceof ConversationInfo) {
		        	args.putSerializable("inboxItem", (ConversationInfo)inboxItem);
		        }
	        }
	        imageFragment.setArguments(args);
	        imageFragment.setScreenSize(screenWidth, screenHeight);
	        
	        ft.add(R.id.fragment_container, imageFragment, PlayImageFragment.class.getSimpleName());
	    } else {
	        if (imageFragment.isDetached()) {
	            ft.attach(imageFragment);
	        }
	        imageFragment.updateScreenSize(screenWidth, screenHeight);
	    }
	    ft.commit();
	    
	    fragment = imageFragment;

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Relies on onCreate having set fragment, and re-reads the display metrics so the fragment
        // gets the size after rotation.
        fragment.updateScreenSize(screenWidth, screenHeight);
    }

}
