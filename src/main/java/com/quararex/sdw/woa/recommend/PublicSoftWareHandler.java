package com.quararex.sdw.woa.recommend;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.quararex.sdw.woa.recommend.adapter.PublicSoftWareAdapter;
import com.quararex.sdw.woa.recommend.common.RecommendColors;

import java.util.List;

/**
 * 1: the list for the screen's app id is in the cache, show it; 2: it could not be loaded.
 */
final class PublicSoftWareHandler extends Handler {
	private final PublicSoftWareListActivity activity;

	PublicSoftWareHandler(PublicSoftWareListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		activity.loadingView.setVisibility(View.GONE);
		if (msg.what == 1) {
			List data = (List) RecommendColors.recommendCache.get("" + activity.selfAppId);
			if (activity.adapter == null) {
				activity.adapter = new PublicSoftWareAdapter(activity, data);
				activity.listView.setAdapter(activity.adapter);
			} else {
				activity.updateList(data);
			}
		} else if (msg.what == 2) {
			Toast.makeText(activity, "网络连接异常，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
}
