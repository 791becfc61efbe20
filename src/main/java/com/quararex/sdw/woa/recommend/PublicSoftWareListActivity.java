/*
 * Shows the list of recommended software for one host app id and keeps it in step with package
 * installs while it is open. onCreate works out the id, registers the package receiver unless it
 * is disabled, and then either reads the list from the in-memory cache or starts a background
 * loader. onDestroy undoes the registration and cancels the loader. Each lifecycle callback writes
 * a state code to AccountUtils.activityState. onStart adds the activity to AppContext and
 * onDestroy removes it.
 */
package com.quararex.sdw.woa.recommend;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quararex.sdw.woa.recommend.util.AppInstallChecker;
import com.quararex.sdw.woa.recommend.common.RecommendColors;
import com.quararex.sdw.woa.recommend.adapter.PublicSoftWareAdapter;
import com.quararex.sdw.woa.recommend.receiver.PackageInfoReceiver;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;

import java.util.ArrayList;
import java.util.List;

public class PublicSoftWareListActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
	 * destroying an older instance does not clear a newer one.
	 */
	public static PublicSoftWareListActivity current = null;
	ListView listView;
	PublicSoftWareAdapter adapter;
	String selfAppId = "0";
	LinearLayout loadingView; 
	private SoftWareListLoader loadTask = null;
	Handler handler = new PublicSoftWareHandler(this);

	/**
	 * Does nothing before an adapter exists, and the same holds for updateList and reloadList.
	 */
	public final void refreshList() {
		if (this.adapter != null) this.adapter.refresh();
	}

	public final void updateList(List data) {
		if (this.adapter != null) this.adapter.setItems(data);
	}

	public final void reloadList() {
		if (this.adapter != null) this.adapter.refresh();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sdw_recommend_publicsoftlist_main);

		if(!AppInstallChecker.isReceiverDisabled())
			PackageInfoReceiver.register(this);
		// The first stored id wins. Once the preference is non-empty, the intent's "appID" extra
		// is ignored on later launches. With neither present, the id becomes "0" and that value is
		// saved.
		SharedPreferences pref = this.getSharedPreferences("recommend_pref", MODE_PRIVATE);
		selfAppId = pref.getString("recommend_self_app_id", "");
		if (selfAppId.equals(""))
		{
			selfAppId = this.getIntent().getStringExtra("appID");
			if (selfAppId == null) selfAppId = "0";
			 pref.edit().putString("recommend_self_app_id", selfAppId).commit();
		}
		RecommendColors.init(this);
		
		loadingView = (LinearLayout)this.findViewById(R.id.loading);
		loadingView.setVisibility(View.VISIBLE);
		Button btBack = (Button)this.findViewById(R.id.back);
		btBack.setOnClickListener(this);
		
		// The cache key is the id as a string, for example "0" when no id was supplied.
		ArrayList recommendData = (ArrayList) RecommendColors.recommendCache.get(""+selfAppId);
		
		if (recommendData == null || recommendData.size() == 0) {
			loadTask = new SoftWareListLoader(this);
			loadTask.execute(this);
		}
		else { 
			// sendMessage only queues the message, so it is not handled inside this call.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
			}
		
		listView = (ListView)this.findViewById(R.id.softlist);
		SoftWareItemClickListener listener = new SoftWareItemClickListener(this);
		listView.setOnItemClickListener(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (current == this) current = null;

		// Mirrors the registration test in onCreate. unregister also tolerates a receiver that was
		// never registered.
		if(!AppInstallChecker.isReceiverDisabled())
			PackageInfoReceiver.unregister(this);
		
		// cancel(true) interrupts a running load, and AsyncTask then skips onPostExecute for the
		// destroyed activity.
		if (loadTask != null && !loadTask.isCancelled()) loadTask.cancel(true);

		AccountUtils.activityState = 7;
		AppContext.removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		AccountUtils.activityState = 1;
	}

	@Override
	protected void onResume() {
		super.onResume();

		AccountUtils.activityState = 0;
	}

	@Override
	protected void onStart() {
		super.onStart();

		AccountUtils.activityState = 1;
		
		AppContext.addActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		AccountUtils.activityState = 3;
	}
}
