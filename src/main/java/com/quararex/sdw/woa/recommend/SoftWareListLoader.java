package com.quararex.sdw.woa.recommend;

import android.os.AsyncTask;

import com.quararex.sdw.woa.recommend.common.RecommendColors;
import com.quararex.sdw.woa.recommend.model.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the apps recommended for the screen's app id into the cache, then tells the screen.
 */
public final class SoftWareListLoader extends AsyncTask {
	private final PublicSoftWareListActivity activity;

	SoftWareListLoader(PublicSoftWareListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Reads a path of the recommendation server; the system property "youni.server", when set,
	 * says where it is.
	 */
	public static String get(String path) throws Exception {
		InputStream in = new URL(System.getProperty("youni.server", "http://sdw.example") + path)
				.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		ArrayList list = new ArrayList();
		try {
			JSONArray apps = new JSONObject(get("/recommend/softlist.shtm?appId=" + activity.selfAppId))
					.getJSONArray("apps");
			for (int i = 0; i < apps.length(); i++) {
				list.add(AppInfo.fromJson(apps.getJSONObject(i)));
			}
		} catch (Exception e) {
			return null;
		}
		return list;
	}

	@Override
	protected final void onPostExecute(Object result) {
		if (result != null) {
			RecommendColors.recommendCache.put("" + activity.selfAppId, result);
			activity.handler.sendEmptyMessage(1);
		} else {
			activity.handler.sendEmptyMessage(2);
		}
	}
}
