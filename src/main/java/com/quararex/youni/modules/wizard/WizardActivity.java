/*
 * Runs the first-launch guide. onCreate hands the root layout to a GuideManager, whose finish
 * callback leaves through finishWizard and logs a registration event. finishWizard picks the next
 * screen and closes this activity without animation. The Handler and the slide-view callback drive
 * paging: message 1 advances or finishes, and message 2 cancels queued advances. Once the activity
 * is finishing, onPause stores the completed state and onDestroy frees the page bitmaps.
 */
package com.quararex.youni.modules.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.guide.controllers.GuideManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.update.UpdateManager2;

import java.util.HashMap;
import java.util.Map;

public class WizardActivity extends Activity implements MySlideView3.SlideListener {
    private static final String TAG = WizardActivity.class.getSimpleName();

    private MySlideView3 slideView;
    private ImageView[] indicators;
    private View[] pages;
    private WizardSlideMarker[] pageItems;
    private int currentPage;
    private int dontShowInvite = 0;
    private int stepCount = 10;
    
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Advance to the next page, or leave the wizard after the last one
                if (slideView.getCurrentScreen() + 1 == slideView.getChildCount()) {
                    finishWizard();
                } else {
                    slideView.snapToNext();
                }
                break;
            case 2:
                // Drops any queued advance messages, so a user interaction stops automatic paging.
                removeMessages(1);
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dontShowInvite = getIntent().getIntExtra("arg_dont_show_invite", 0);
        setContentView(R.layout.activity_wizard);
        View root = findViewById(R.id.root);
        GuideManager guideManager = new GuideManager(root);
        guideManager.setFinishListener(new GuideManager.GuideFinishListener() {
			@Override
			public void onFinished() {
				// The callback code is added only when its key exists, so the event can be logged
				// with an empty map.
				WizardActivity.this.finishWizard();
				SharedPreferences prefs = PreferencesHelper.getUiPreferences(WizardActivity.this);
				Map<String, String> paramMap = new HashMap<String, String>();
				if (prefs.contains("weboa_validate_callback_code")) {
					paramMap.put("callbackcode", String.valueOf(prefs.getInt("weboa_validate_callback_code", 99)));
				}
				EventLogger.logEvent(AppContext.getInstance(), "registration", "guide_finished", paramMap);
			}
		});
        
        View agreement = findViewById(R.id.agreement);
        // INVISIBLE hides the agreement view but keeps its layout space, unlike GONE.
        agreement.setVisibility(View.INVISIBLE);
       
        guideManager.show();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Checking isFinishing writes the completion flags only when the activity is closing for
        // good, not on a temporary pause. commit writes them synchronously before onPause returns.
        if (isFinishing()) {
	        SharedPreferences prefs = PreferencesHelper.getUiPreferences(this);
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putInt("wizard_version", 6);
	        edit.commit();
	        AppContext.putPreference("wizard_finished", "true");
        }
    }
    
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (pages != null) {
            for (int i = 0; i < pages.length; i++) {
                Drawable d = pages[i].getBackground();
                // The background is detached before its bitmap is recycled, so the view never
                // draws a recycled bitmap.
                pages[i].setBackgroundDrawable(null);
                if (d instanceof BitmapDrawable) {
                    ((BitmapDrawable)d).getBitmap().recycle();
                }
            }
        }
    }
    
    private void finishWizard() {
    	// A step count of 3 or more opens the invite page. With the initial value of 10, that
    	// branch is taken, so the update check runs only on the main-screen path.
    	if (stepCount >= 3) {
            startActivity(new Intent(this, InvitePageActivity.class));
        } else {
            startActivity(new Intent(this, YouniActivity.class));
            UpdateManager2.getInstance().startUpdateCheck();
        }
        finish();
        // Passing 0 for both animations shows the next screen without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onPageSelected(int event, int arg) {
        if (event == 3) {
            // This marks the indicator at arg as selected and clears only its two neighbours. For
            // example, with arg 2 and 4 indicators, indicator 2 is selected and indicators 1 and 3
            // are cleared. The bounds checks cover the first and last page.
            if (arg >= 0 && arg < indicators.length) {
                indicators[arg].setSelected(true);
            }
            if (arg - 1 >= 0) {
                indicators[arg - 1].setSelected(false);
            }
            if (arg + 1 < indicators.length) {
                indicators[arg + 1].setSelected(false);
            }
        } else if (event == 5) {
            finishWizard();
        } else if (event == 0) {
            if (currentPage < arg) {
            } else if (currentPage > arg) {
            }
            currentPage = arg;
        } else if (event == 1) {
            handler.sendEmptyMessage(2);
        }
    }
}
