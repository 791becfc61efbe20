package com.quararex.sdw.woa.recommend;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.quararex.sdw.woa.recommend.common.AppStateResolver;
import com.quararex.sdw.woa.recommend.model.AppInfo;

/**
 * Opens the detail screen of the tapped app.
 */
final class SoftWareItemClickListener implements AdapterView.OnItemClickListener {
	private final PublicSoftWareListActivity activity;

	SoftWareItemClickListener(PublicSoftWareListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		AppInfo info = (AppInfo) parent.getItemAtPosition(position);
		Intent intent = new Intent(activity, SoftWareDetailActivity.class);
		intent.putExtra("appid", info.id);
		intent.putExtra("tag", info.tag);
		intent.putExtra("softstate", AppStateResolver.resolve(activity, info.getPackageName(),
				info.getVersionCode()));
		intent.putExtra("position", position);
		intent.putExtra("title", info.name);
		activity.startActivity(intent);
	}
}
