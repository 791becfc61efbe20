/*
 * Shows one feed resource reached from a notification or from a link. onCreate gets the resource
 * id from intent extras, or from the data string when the intent has a scheme, and starts a
 * background ResourceLoadTask. The task holds the activity weakly and fetches the resource through
 * NotificationHelper. On success it hides the progress view, shows the forwarder name, and adds or
 * reattaches a FeedDetailFragment. On a null result it closes the activity with a toast. Both
 * outcomes mark the notification read. Back presses and the more button go through that fragment
 * once it exists, and the host view getters cache their lookups.
 */
package com.quararex.youni.wine.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.notification.NotificationHelper;
import com.quararex.youni.wine.modules.timeline.FeedDetailFragment;
import com.quararex.youni.wine.modules.timeline.WineBaseActivity;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.widget.AnimatedImageView;

import java.lang.ref.WeakReference;

public class WineNotificationDetailActivity extends WineBaseActivity
        implements View.OnClickListener, WineTimelineBaseFragment.TimelineHost {

	/**
	 * Stays null when the intent carries no id or the link is too short; onCreate then starts no
	 * load, and the progress view stays up.
	 */
	private String resourceId;
	TextView categoryText;
    /**
     * Passed to markNotificationRead after every load that reaches an open activity; link launches
     * use "-1".
     */
    private String notiId;

	/**
	 * Created by the first successful load; until then onBackPressed falls through to the default
	 * and onClick does nothing.
	 */
	private FeedDetailFragment detailFragment;
    /**
     * This field and the two views below are filled on the first call to their getter and reused
     * afterwards.
     */
    AnimatedImageView animatedImage; 
    View rootView;
    View blackView; 
    private FrameLayout progressContainer;
    private String resourceName;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.wine_activity_notification_detail);
		
		this.progressContainer = (FrameLayout) this.findViewById(R.id.progress_container);
		categoryText = (TextView)findViewById(R.id.text_category);
		ResourceLoadTask loadTask = new ResourceLoadTask(this);
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Intents without a scheme carry the id, notification id and name as extras; any other
            // intent is handled as a link.
            if (TextUtils.isEmpty(intent.getScheme())) {
                resourceId = this.getIntent().getStringExtra("wine_resource_id");
                notiId = this.getIntent().getStringExtra("wine_noti_id");
                resourceName = this.getIntent().getStringExtra("wine_resource_name");
            } else {
            	// Opened from a link: the resource id follows a 14-character prefix
                String dataString = intent.getDataString();
                // For example, a 20-character data string leaves a 6-character id. A string
                // shorter than the prefix leaves resourceId null.
                if (dataString.length() >= 14) {
                    resourceId = dataString.substring(14);
                }
                notiId = "-1";
            }
        }
        // The name from the extras is a provisional title; onPostExecute replaces it with the
        // loaded forwarder name.
        if (resourceName != null) {
        	categoryText.setText(resourceName);
        }
        if (this.resourceId != null) {
            // From Honeycomb on, execute runs tasks one at a time on a single thread.
            // executeOnExecutor with the pool keeps this load from waiting behind other
            // AsyncTasks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            	loadTask.execute(this.resourceId);
            } else {
            	loadTask.executeOnExecutor(ResourceLoadTask.THREAD_POOL_EXECUTOR, this.resourceId);
            }
        }
        
        // Clicks reach onClick, which only acts once detailFragment exists.
        findViewById(R.id.btn_more).setOnClickListener(this);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }
    
	@Override
	protected void onDestroy() {
	    super.onDestroy();
        PreferencesHelper.unregisterActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        PreferencesHelper.registerActivity(this);
	}
	
	@Override
	public void onBackPressed() {
	    // The fragment gets the press first; when canGoBack returns true it has handled the press
	    // and the activity stays open.
	    if (this.detailFragment == null || !this.detailFragment.canGoBack()) {
	        super.onBackPressed();
	    }
	}
	
	// Return from the activity when the back button is clicked
    public void onBack(View view) {
        this.onBackPressed();
    }
    
	/**
	 * Static, with only a weak reference, so a pending load does not keep a closed activity in
	 * memory.
	 */
	private static final class ResourceLoadTask extends AsyncTask<String, Void, WineResource> {
		
		private WeakReference<WineNotificationDetailActivity> activityRef;

		public ResourceLoadTask(WineNotificationDetailActivity activity) {
			this.activityRef = new WeakReference<WineNotificationDetailActivity>(activity);
		}
		
		@Override
		protected final WineResource doInBackground(String... fid) {
			String fid0 = fid[0];
			WineResource resource = null;
			// If the activity is already gone, null is returned; onPostExecute then finds no
			// activity either and does nothing.
			if (activityRef != null) {
				WineNotificationDetailActivity activity = activityRef.get();
				if (activity != null) {
					resource = NotificationHelper.fetchFeedNotification(activity.getApplicationContext(), fid0);
				}
			}
			return resource;

		}

		@Override
		protected final void onPostExecute(WineResource result) {
		    final WineResource resource = result;
            if (resource != null) {
                if (this.activityRef != null) {
                    final WineNotificationDetailActivity activity = this.activityRef.get();
                    // Skips views and fragment transactions on an activity that is closing.
                    if (activity != null && !activity.isFinishing()) {
                    	activity.progressContainer.setVisibility(View.GONE);
                    	activity.categoryText.setText(resource.forwarderName);
                        FragmentManager fm = activity.getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        
                        // The first load adds the fragment to R.id.content under its class name;
                        // later loads give the existing fragment new arguments and attach it
                        // again.
                        if (activity.detailFragment == null) { 
                            activity.detailFragment = new FeedDetailFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("PARAM_WINE_RESOURCE", resource);
                            activity.detailFragment.setArguments(args);
                            transaction.add(R.id.content,
                                    activity.detailFragment,
                                    FeedDetailFragment.class.getSimpleName());
                        } else { 
                            Bundle args = new Bundle();
                            args.putSerializable("PARAM_WINE_RESOURCE", resource);
                            activity.detailFragment.setArguments(args);
                            transaction.attach(activity.detailFragment);
                        }
                        // The result can arrive after the activity has saved its state, where a
                        // plain commit would throw.
                        transaction.commitAllowingStateLoss();
                        NotificationHelper.markNotificationRead(activity, activity.notiId);
                    }
                }
            } else {
                // A null result still marks the notification read, then closes the activity and
                // reports the missing resource.
                final WineNotificationDetailActivity activity = this.activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    NotificationHelper.markNotificationRead(activity, activity.notiId);
                    activity.finish();
                    AppContext.showToast(R.string.wine_resource_not_found, Toast.LENGTH_SHORT);
                }
            }
		}
	}

	@Override
	public final AnimatedImageView getImageView() {
	    if (this.animatedImage == null) {
	        this.animatedImage = (AnimatedImageView)findViewById(R.id.animated_image);
	    }
	    return this.animatedImage;
	}

	@Override
	public final View getBackgroundView() {
	    if (this.rootView == null) {
	        this.rootView = findViewById(R.id.root);
	    }
	    return this.rootView;
	}

	@Override
	public final View getOverlayView() {
	    if (this.blackView == null) {
	        this.blackView = findViewById(R.id.black);
	    }
	    return this.blackView;
	}

	@Override
	public void onClick(View v) {
		if (detailFragment != null) {
			detailFragment.showMoreMenu();
		}
	}
}
