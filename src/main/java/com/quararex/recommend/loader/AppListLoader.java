package com.quararex.recommend.loader;

import android.content.Context;

import com.quararex.common.task.ResponseListener;
import com.quararex.lib.core.TaskHandle;
import com.quararex.recommend.RecommendConstants;
import com.quararex.recommend.manager.AppManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task 102: loads the recommended apps and makes them the shared, saved list. errcode 1 on
 * success, -1 when the server cannot be reached, -2 when its reply cannot be read.
 */
public final class AppListLoader extends TaskHandle {
	private final Context context;

	public AppListLoader(Context context, ResponseListener listener) {
		super(listener);
		this.context = context;
	}

	@Override
	public final Map run() {
		Map result = new HashMap();
		result.put("tasktype", Integer.valueOf(102));
		String data;
		try {
			InputStream in = new URL(RecommendConstants.serverUrl("/recommend/applist?package="
					+ context.getPackageName())).openStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				data = new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			result.put("errcode", Integer.valueOf(-1));
			return result;
		}
		try {
			JSONArray apps = new JSONObject(data).getJSONArray("apps");
			AppList list = new AppList();
			for (int i = 0; i < apps.length(); i++) {
				AppInfo info = AppInfo.fromJson(apps.getJSONObject(i));
				info.updateStatus(context);
				list.add(info);
			}
			AppManager.getInstance().setAppList(list);
			result.put("errcode", Integer.valueOf(1));
		} catch (Exception e) {
			result.put("errcode", Integer.valueOf(-2));
		}
		return result;
	}
}
