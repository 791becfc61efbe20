/*
 * Shows posts near the device. fetchFeeds gets a location fix from LocationHelper, sends a
 * nearby-post request with it, caches the results and merges in pending uploads; getFeeds serves
 * only the cached lists. A fix reaches the waiting fetch thread from the helper's callback through
 * a SynchronousQueue. The static lastLocateTime lets a new fix be sought at most once per 60
 * seconds, with LocationHelper.lastLocation reused in between.
 */
package com.quararex.youni.wine.modules.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.api.NearbyPostRequest;
import com.quararex.youni.wine.api.ResourceFeedResponse;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.NetworkUtils;
import com.quararex.youni.wine.storage.ResourceDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * LBS timeline fragment.
 *
 */
public class LbsTimelineFragment extends WineTimelineBaseFragment {

	/**
	 * Radius sent with every nearby request; it stays 0 unless other code assigns it.
	 */
	public static float searchRadius = 0;

	private LocationHelper locator;
	private  Activity activity;
	private final int locateTimeoutSeconds = 30;
	private SynchronousQueue<Location> locationQueue = new SynchronousQueue<Location>();
	/**
	 * Static, so the 60-second throttle in fetchFeeds is shared by every instance; onCreate resets
	 * it to 0 so the next fetch locates again.
	 */
	private static long lastLocateTime = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		locator = new LocationHelper(activity, locationCallback);
		
		if(getActivity() != null) {
			((WineMainActivity) getActivity()).refreshDualFeed();
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshTimeline();
			}
		}, 500);
	}
	
	@Override
	protected final String getEmptyText() {
		return getString(R.string.wine_lbs_timeline_empty);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// reset last locatetime
		LocationHelper.lastLocation = null;
		lastLocateTime = 0;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}

	public final void refreshTimeline() {
		if(listView != null)
			listView.completeRefresh();
	}
	
	@Override
    protected final List<WineResource>  getFeeds(){
    	// Builds the list only from the two local caches, uploads first, then sorts by
    	// WineResource's natural ordering, so no network or location is needed.
    	ArrayList<WineResource> list = new ArrayList<WineResource>();
    	loadCachedResources(list, "key_feed_timeline_near_resources_upload");
    	loadCachedResources(list, "key_feed_timeline_near_resources");
    	Collections.sort(list);
    	return list;
    }
	
	@Override
	protected final List<WineResource> fetchFeeds(long timestamp, boolean isRefresh)
	{
		
		final Activity current = getActivity();
		// Without a network the user gets a toast, posted to the UI thread, and null is returned
		// before any locating or request.
		if(current != null && !NetworkUtils.isNetworkAvailable(current))
		{
		    current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(current,
                            R.string.wine_netWork_not_available,
                            Toast.LENGTH_SHORT).show();
                }
            });
		    return null;
		}
		long currentTimestamp = System.currentTimeMillis();
		// Locates again only when more than 60000 ms have passed; e.g. fetches at 0 s and 45 s
		// share one fix, while a fetch at 70 s starts a new one.
		if(currentTimestamp - lastLocateTime > 60000){
			if (current != null && locator != null) {
				current.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						lastLocateTime = currentTimestamp;
						locator.startLocating();
					}
				});
			}
			try {
				// Blocks this thread for up to 30 seconds for the callback's fix; on timeout or
				// interrupt it falls back to LocationHelper.lastLocation, which notifyLocation may
				// already have set, even to null.
				Location last = locationQueue.poll(locateTimeoutSeconds, TimeUnit.SECONDS);
				if(last != null){
    				String location = last.getExtras().getString(LocationHelper.keyAddress);
    				Log.d("LbsTimelineFragment", "location get" + location);
    				LocationHelper.lastLocation = last;
				}
			} catch (InterruptedException e) {
			}
		}
		if(LocationHelper.lastLocation == null){
			return null;
		}
		Location l = LocationHelper.lastLocation;
		LocationInfo loc = new LocationInfo(l.getLongitude(), l.getLatitude(), searchRadius );
		String userId = AccountUtils.getNumAccount();
		NearbyPostRequest request;
		// The third request argument is 0 for a refresh and 1 for loading more.
		if(isRefresh)
			request = new NearbyPostRequest(userId, timestamp, 0, loc);
		else
			request = new NearbyPostRequest(userId, timestamp, 1, loc);
		ResourceFeedResponse response = (ResourceFeedResponse) RequestDispatcher.sendSync(request,attachedContext);
		// store timestamps
		if(response != null && response.getResultCode() == 0)
		{
			// A successful response's server time is saved as lbs_last_time, which
			// LocationFeedTask sends with its area check; a null or failed response returns null.
			long currentTime = response.currentTimestamp;
			SharedPreferences prefs = AppContext.getInstance().getSharedPreferences("wine_settings", Context.MODE_PRIVATE);
			prefs.edit().putLong("lbs_last_time", currentTime).commit();
		}else {
			return null;
		}
		ArrayList<WineResource> list = new ArrayList<WineResource>();
		ArrayList<WineResource> nearby = response.getResults();
		// A timestamp of 0 replaces the cached nearby list; any other value appends this page to
		// it.
		if(timestamp == 0){
			ResourceDao.replaceResources(attachedContext, "key_feed_timeline_near_resources", nearby);
		}else{
			ResourceDao.bulkInsertResources(attachedContext, "key_feed_timeline_near_resources", nearby);
		}
		list.addAll(nearby);
		// Only refreshes merge in the upload cache; later pages contain server results alone.
		if(isRefresh)
			loadCachedResources(list, "key_feed_timeline_near_resources_upload");
		Collections.sort(list);
		return list;
	}
	
	@SuppressWarnings("deprecation")
	private void loadCachedResources(ArrayList<WineResource> list, String key)
	{
		if(attachedContext == null)
			return;
		Cursor cursor = ResourceDao.queryResourcesByKey(attachedContext, key);
		if (cursor == null){
			if(cursor != null)
				cursor.close();
			return;
		}
		try {
			// Rows from the upload cache are flagged isBackgroundUploading; rows from any other
			// key are flagged false.
			boolean uploadCache = key.equals("key_feed_timeline_near_resources_upload");
			while (cursor.moveToNext()) { 
				WineResource resource = new WineResource(cursor);
				resource.isBackgroundUploading = uploadCache;
				list.add(resource);
			}// while
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}
	
	private LocationHelper.LocationListener2 locationCallback = new LocationHelper.LocationListener2() {
        @Override
        public void onLocation(Location location) {
            // offer does not block and succeeds only while fetchFeeds is waiting in poll, so a fix
            // arriving after the timeout is dropped here, though notifyLocation has already stored
            // it in LocationHelper.lastLocation.
            if(location != null)
                locationQueue.offer(location);
        }
    };
}
