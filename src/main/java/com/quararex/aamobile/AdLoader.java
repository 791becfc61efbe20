package com.quararex.aamobile;

import android.content.Context;

import com.quararex.aamobile.bean.AdInfo;
import com.quararex.aamobile.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the ads of one ad key for a country, and hands them out in turn.
 */
public final class AdLoader {
	private final WeakReference<Context> contextRef;
	private final String key;
	private final List<AdInfo> ads = new ArrayList<AdInfo>();
	private int next = 0;

	public AdLoader(WeakReference<Context> contextRef, String key) {
		this.contextRef = contextRef;
		this.key = key;
	}

	/**
	 * Runs on a worker thread; a failed load keeps the ads loaded before.
	 */
	public final void load(String country) {
		InputStream in = null;
		try {
			in = new URL(AdConfig.serverUrl("/aamobile/ads?key=" + URLEncoder.encode(String.valueOf(key), "UTF-8")
					+ "&country=" + URLEncoder.encode(String.valueOf(country), "UTF-8"))).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			JSONArray array = new JSONObject(new String(out.toByteArray(), "UTF-8")).getJSONArray("ads");
			List<AdInfo> loaded = new ArrayList<AdInfo>();
			for (int i = 0; i < array.length(); i++) {
				AdInfo info = AdInfo.fromJson(array.getJSONObject(i));
				loaded.add(info);
				AdRegistry.getInstance().add(info);
			}
			synchronized (ads) {
				ads.clear();
				ads.addAll(loaded);
				next = 0;
			}
		} catch (Exception e) {
			LogUtil.error("load ads: " + e.getMessage());
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The next ad to show, or null when there is none.
	 */
	public final AdInfo next() {
		synchronized (ads) {
			if (ads.isEmpty()) {
				return null;
			}
			AdInfo info = ads.get(next % ads.size());
			next++;
			return info;
		}
	}

	public final Context getContext() {
		return contextRef.get();
	}
}
