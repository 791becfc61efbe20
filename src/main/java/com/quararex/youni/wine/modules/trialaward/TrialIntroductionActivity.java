package com.quararex.youni.wine.modules.trialaward;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.quararex.youni.activities.MucRoomsActivity;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.modules.publish.PublishActivity;
import com.quararex.youni.wine.modules.timeline.WineBaseActivity;

public class TrialIntroductionActivity extends WineBaseActivity {
	
	private final String tag = "TrialIntroductionActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		String scheme = intent.getScheme();
		String dataString = intent.getDataString();
		String schemeMessage = "onNewIntent " + scheme;
		DebugLog.debug();
		String dataMessage = "onNewIntent " + dataString;
		DebugLog.debug();
		
		String taskId = dataString.substring(scheme.length() + 3);
		// The begin is recorded for every id, including ids that have no screen below.
		TrialAwardService.beginTrial(this, taskId);
		
		if ("1001".equals(taskId)) {
			startActivity(new Intent(this, PublishActivity.class));
		} else if ("1002".equals(taskId)) {
			startActivity(new Intent(this, MucRoomsActivity.class));
		} else {
			String unknownMessage = "onCreate unknow taskid " + taskId;
			DebugLog.warn();
		}
		// finish runs on every branch, so this activity does not stay on the back stack.
		finish();
	}
	
}
