/*
 * Sends the user either straight to the main screen or to picking one contact, which is handed to
 * the end-of-guide activity as PARAM_RECIPIENT before this screen finishes. onClick starts the
 * contact picker under request code 0, and onActivityResult acts only on a successful result with
 * that code. Each choice is logged under one event name. The activity registers with ActivityStack
 * in onStart and unregisters in onDestroy.
 */
package com.quararex.youni.modules.sprite.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.stats.EventLogger;

import java.util.ArrayList;

public class DesktopYouniGuideActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desktop_youni_guide);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		// The logged value "0" means skip and "1" means setup; both use the same event name.
		case R.id.btn_skip:
			startActivity(new Intent(this, YouniActivity.class));
			finish();
			// 0 跳过
			EventLogger.logEvent(getApplicationContext(), "desktop_youni_guide_result", "0");
			break;
		case R.id.btn_setup:
		case R.id.btn_image_setup:
			Intent intent = new Intent(this, ContactSelectActivity.class);
			intent.putExtra("has_muc", false);
			intent.putExtra("is_single", true);
			intent.putExtra("title", getString(R.string.choose_a_important_contact));
			// Request code 0 is matched in onActivityResult; is_single limits the choice to one
			// contact.
			startActivityForResult(intent, 0);
			// 1 进入设置
			EventLogger.logEvent(getApplicationContext(), "desktop_youni_guide_result", "1");
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick falls through without finishing, so the guide stays on screen
		// and the user can choose again.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0: {
				// Only the first selected recipient is used; an empty list would throw here.
				ArrayList<Recipients> recipients = data.getParcelableArrayListExtra("recipients");
				Recipients r = recipients.get(0);
				// A null first entry also leaves this screen open instead of starting the end
				// activity.
				if (r != null) {
					Intent i = new Intent(this, DesktopYouniGuideEndActivity.class);
					i.putExtra("PARAM_RECIPIENT", r);
					startActivity(i);
					finish();
				}
				break;
			}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart can run many times before the single onDestroy, so registerActivity may be
		// called repeatedly for the same activity.
		ActivityStack.registerActivity(this);
	}
}
