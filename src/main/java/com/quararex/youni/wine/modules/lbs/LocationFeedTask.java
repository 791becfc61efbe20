/*
 * Runs an area check in the background. It sends the saved lbs_last_time with the user's location
 * and sets lbs_enable when the server reports new resources. Afterwards it tells the originating
 * DualRelationTimelineFragment how many new posts there are and whether the user is in the area.
 */
package com.quararex.youni.wine.modules.lbs;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.AreaCheckRequest;
import com.quararex.youni.wine.api.AreaCheckResponse;
import com.quararex.youni.wine.modules.timeline.DualRelationTimelineFragment;

import java.lang.ref.WeakReference;

public final class LocationFeedTask extends BackgroundTask {

	/**
	 * Weak so a pending task does not keep a closed fragment alive; onPostExecute skips the notice
	 * when it has been collected.
	 */
	private WeakReference<DualRelationTimelineFragment> fragmentRef;
	private String userId;
	private LocationInfo request;

	@Override
	protected final Object doInBackground(Object... params) {
		SharedPreferences prefs = AppContext.getInstance().getSharedPreferences("wine_settings", Context.MODE_PRIVATE);
		// Defaults to 0 when no nearby fetch has stored a server time yet.
		long lastTimestamp = prefs.getLong("lbs_last_time", 0);
		AreaCheckRequest areaCheck = new AreaCheckRequest(userId, request, lastTimestamp);
		AreaCheckResponse resp = (AreaCheckResponse) RequestDispatcher.sendSync(areaCheck,AppContext.getInstance());
		if (resp != null && resp.getResultCode() == 0) {
			int newResourceNum = resp.getNewResourceNum();
			// lbs_enable is only set to true here.
			if(newResourceNum > 0)
				prefs.edit().putBoolean("lbs_enable", true).commit();
		}
		return resp;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		AreaCheckResponse resp = (AreaCheckResponse) result;
		if (resp != null && resp.getResultCode() == 0) {
			DualRelationTimelineFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.showNewPostNotice(resp.getNewResourceNum(),resp.isInArea());
			}
		}
	}
	public LocationFeedTask(DualRelationTimelineFragment fragment,LocationInfo request) {
		this.fragmentRef = new WeakReference<DualRelationTimelineFragment>(fragment);
		this.userId = AccountUtils.getNumAccount();
		this.request = request;
	}
}
