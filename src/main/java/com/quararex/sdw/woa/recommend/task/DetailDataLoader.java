package com.quararex.sdw.woa.recommend.task;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.sdw.woa.recommend.DetailInfoTask;
import com.quararex.sdw.woa.recommend.SoftWareListLoader;
import com.quararex.sdw.woa.recommend.model.AppInfo;

import org.json.JSONObject;

/**
 * Loads one app's details and hands them, or null, to the task that shows them.
 */
public final class DetailDataLoader extends AsyncTask {
	private final String appId;
	private DetailInfoTask next;

	public DetailDataLoader(Context context, String appId) {
		this.appId = appId;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		next = (DetailInfoTask) args[0];
		try {
			String data = SoftWareListLoader.get("/recommend/detail.shtm?appId=" + appId);
			return AppInfo.fromJson(new JSONObject(data).getJSONObject("app"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		next.onLoaded((AppInfo) result);
	}
}
