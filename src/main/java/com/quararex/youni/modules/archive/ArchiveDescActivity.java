/*
 * Shows how many SMS messages can be archived against the rest, lets the user start a foreground
 * archive run in YouniService, and follows that run through broadcasts. onCreate wires the views
 * and registers ArchiveReceiver for four archive actions. It then calls loadCounts, which fills
 * smsArchiveCount and smsTotal off the UI thread and may click the archive button itself when the
 * launching intent set start_now. While a run started here is active, back opens a menu to send it
 * to the background or cancel it. Finish, cancel and move-to-background broadcasts all end in
 * onArchiveFinished, which resets the counts and shows the result panels.
 */
package com.quararex.youni.modules.archive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.youni.ActivityTracker;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.SettingsArchiveActivity;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.minipage.MenuActivity;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.DebugLog;

public class ArchiveDescActivity extends Activity implements android.view.View.OnClickListener
{
    /**
     * Set to the simple class name in the static initializer at the end of the class.
     */
    private static final String TAG;
    private View archiveButton;
    private ArchiveReceiver archiveReceiver;
    /**
     * Count from ArHelper.countOverLimit, the part of smsTotal that an archive run would move; set
     * back to 0 by onArchiveFinished.
     */
    private int smsArchiveCount;
    /**
     * Count from ArHelper.countArchivable; after a run it is reduced by smsArchiveCount.
     */
    private int smsTotal;//短信总数
    private ProgressBar progressBar;
    private ImageView arrowProgress;
    private TextView smsArchiveCountText;   //显示短信归档数
    private TextView smsOtherCountText;   //显示短信未归档数
    private TextView archiveCountText;   //归档进度条显示的短信数 
    private TextView percentFinalText;   //显示归档百分比文字
    private ViewGroup percentFinalContainer;  //归档进度
    private ViewGroup archiveCountContainer;  //归档条数
    private ViewGroup changeRangeView;  //更改时间段
    private CheckBox autoArchiveCheck;   //自动归档
    private ViewGroup archiveContainer1;  //归档成功
    private ViewGroup archiveContainer2;
    private ViewGroup archiveContainer3;  //自动归档
    /**
     * True from an archive click until onArchiveFinished; it selects what back does and blocks the
     * settings button.
     */
    private boolean archiving;
    /**
     * Read once in onCreate from the archive_status pref and not changed afterwards here; it
     * disables both buttons and makes progress broadcasts be ignored.
     */
    private boolean backgroundArchiving;
    /**
     * Nonzero when the launching intent asked for an immediate start; loadCounts consumes it once.
     */
    private int startNow;
    private Button settingButton;

    public ArchiveDescActivity()
    {
        // Created here so the same instance is registered in onCreate and unregistered in
        // onDestroy.
        archiveReceiver = new ArchiveReceiver();
        smsArchiveCount = 0;
        smsTotal = 0;
        
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_archive_desc);
        ViewUtils.setBackground(this, findViewById(R.id.root_view), R.drawable.profile_bottom_bg);
        findViewById(R.id.back).setOnClickListener(this);
        archiveButton = findViewById(R.id.btn_archive);
        archiveButton.setOnClickListener(this);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        arrowProgress = (ImageView)findViewById(R.id.arrow_progress);
        smsArchiveCountText = (TextView)findViewById(R.id.sms_archive_count);
        smsOtherCountText = (TextView)findViewById(R.id.sms_other_count);
        archiveCountText = (TextView)findViewById(R.id.archive_count);
        archiveCountContainer = (ViewGroup)findViewById(R.id.archive_count_container);
        percentFinalText = (TextView)findViewById(R.id.percent_final);
        percentFinalContainer = (ViewGroup)findViewById(R.id.percent_final_container);
        changeRangeView = (ViewGroup)findViewById(R.id.change_range);
        changeRangeView.setOnClickListener(this);
        autoArchiveCheck = (CheckBox)findViewById(R.id.ar_auto_check);
        autoArchiveCheck.setOnClickListener(this);
        archiveContainer1 = (ViewGroup)findViewById(R.id.archive_container1);
        archiveContainer2 = (ViewGroup)findViewById(R.id.archive_container2);
        archiveContainer3 = (ViewGroup)findViewById(R.id.archive_container3);
        settingButton = (Button)findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);
        smsTotal = 0;
        smsArchiveCount = 0;
        // Any non-empty archive_status value is taken to mean a background run is already going.
        backgroundArchiving = !TextUtils.isEmpty(AppContext.getPref("archive_status",""));
        //监听归档广播
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("action_archive_finished");
        intentfilter.addAction("action_archive_progress");
        intentfilter.addAction("action_archive_cancel_success");
        intentfilter.addAction("action_archive_cancel_to_bg_success");
        // A filter category does not require matching broadcasts to carry it, since an intent with
        // no categories still matches, so onReceive checks hasCategory itself.
        intentfilter.addCategory("foreground");
        registerReceiver(archiveReceiver, intentfilter);
        // Both counts are still 0 here, so the bar starts empty and both labels show zero until
        // loadCounts returns.
        updateProgress();
        if(!backgroundArchiving)
        {
            // Read only when no background run is active; otherwise startNow stays 0 and
            // loadCounts never auto-starts.
            startNow = getIntent().getIntExtra("start_now", 0);//Intent intent,最后的参数是默认值。
        } //0就是没有要求立即开始
        else
        {
            ArchiveHelper.showToast(this, R.string.ar_is_archiving_msg);
            archiveButton.setEnabled(false);        //后台应该没有归档的时候才能启动前台函数。当然，有归档进度也不能归档了
            settingButton.setEnabled(false);
        }
        loadCounts();
        findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();
    }

    protected void onResume()
    {
        super.onResume();
    }

    protected void onNewIntent(Intent intent)
    {
        // Only stores the new intent; startNow is read in onCreate alone, so a start_now extra
        // arriving here has no effect.
        setIntent(intent);
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onStop()
    {
        super.onStop();
    }

    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onActivityStart(this);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        ActivityTracker.onActivityDestroy(this);
        // Pairs with the registration in onCreate, so the receiver stays active while the activity
        // is stopped.
        unregisterReceiver(archiveReceiver);
    }

    public void onBackPressed()
    {
        onBack();
    }

    public void onClick(View view)
    {
        switch(view.getId())
        {
        case R.id.back:
        	onBack();
        	break;
            
        case R.id.btn_archive:
        	// checkArchiveStorage is called once per code checked; any result other than -10, -11
        	// or -12 falls through to the count check.
        	if(ArHelper.checkArchiveStorage() == -10)
            {
                ArchiveHelper.showToast(this, R.string.archive_fail_sdcard_not_available);
                break;
            }
        	if(ArHelper.checkArchiveStorage() == -11)
        	{
        	    ArchiveHelper.showToast(this, R.string.archive_fail_sdcard_not_writable);
        	    break;
        	}
        	if(ArHelper.checkArchiveStorage() == -12)
        	{
        	    ArchiveHelper.showToast(this, R.string.archive_fail_sdcard_no_space);
        	    break;
        	}
        	// Before loadCounts has returned this is still 0, so an early click only shows the
        	// nothing-to-archive toast.
        	if(smsArchiveCount == 0)
        	{
        	    ArchiveHelper.showToast(this, R.string.archive_no_need_to_archive);
        	} else
        	{   
                // Set before the service is started so that back during the run opens the menu
                // instead of finishing.
                archiving = true; //启动前台
        	    archiveButton.setEnabled(false);
        	    arrowProgress.setBackgroundResource(R.drawable.archive_arrow_circle_blue);
        	    arrowProgress.setVisibility(View.VISIBLE);
        	    Animation animation = AnimationUtils.loadAnimation(this, R.anim.ar_arrow_circle_anim);
        	    arrowProgress.startAnimation(animation);
        	    archiveCountContainer.setVisibility(View.VISIBLE);
        	    percentFinalContainer.setVisibility(View.GONE);
        	    Intent intent = new Intent(this, YouniService.class);
        	    intent.setAction("action_archive_start");
        	    startService(intent);
        	    EventLogger.logEvent(this, "archive_activity_archive", null);
        	}
        	break;
            
        case R.id.btn_setting:
        	// Ignored while a run is active; for a background run the button is already disabled
        	// in onCreate.
        	if(archiving || backgroundArchiving) break;
            Intent settingsIntent = new Intent(this, SettingsArchiveActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(settingsIntent);
            EventLogger.logEvent(this, "archive_settings", null);
            break;
            
        case R.id.change_range:
            // The counts depend on the messages kept per conversation, so they are reloaded after
            // the limit changes.
            SettingsArchiveActivity.showLimitDialog(this, null, new Runnable() {
            	public final void run()
                {
                    loadCounts();
                }
            });
            break;
        case R.id.ar_auto_check:
        	// Stored as the string "true" or "false", which onArchiveFinished reads back with
        	// Boolean.parseBoolean.
        	AppContext.setPref("pref_archive_auto", String.valueOf(autoArchiveCheck.isChecked()));
        	break;
        }
    }
    
    private void onBack()
    {
    	if(archiving)
        {
            // The item order fixes the menu_id values handled in onActivityResult: 0 moves the run
            // to the background and 1 cancels it.
            Intent intent = new Intent(this, MenuActivity.class);
            intent.putExtra("menu_items", new String[] {
                getString(R.string.ar_btn_archive_bg), getString(R.string.ar_btn_archive_cancel)
            });
            intent.putExtra("menu_msg", getString(R.string.ar_archive_menu_msg));
            intent.putExtra("menu_show_cancel", false);
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(intent, 1);
        } else
        {   
            finish();
        }
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // -1 is RESULT_OK; the archiving check drops a menu choice when the run ended while the
        // menu was open, since onArchiveFinished clears the flag.
        if(resultCode == -1 && requestCode == 1 && archiving)
        {
            // The default -1 matches neither branch, so a result without menu_id does nothing.
            int menuId = intent.getIntExtra("menu_id", -1);
            if(menuId == 0)
            {
              //handle back to archive later
                Intent bgIntent = new Intent(this, YouniService.class);
                bgIntent.setAction("action_archive_cancel_to_bg");
                startService(bgIntent);
                EventLogger.logEvent(this, "archive_cancel_to_bg", null);
                finish();
            } else
            if(menuId == 1)
            {
              //handle cancel archive
                Intent cancelIntent = new Intent(this, YouniService.class);
                cancelIntent.setAction("action_archive_cancel");
                startService(cancelIntent);
                EventLogger.logEvent(this, "archive_cancel", null);
                finish();
            }
        }
    }
    
    /**
     * Example: with smsArchiveCount 30 and smsTotal 120 the final text is "25%", then smsTotal
     * becomes 90 and smsArchiveCount 0, so the bar drops to 0.
     */
    private void onArchiveFinished()
    {
    	archiving = false;
        arrowProgress.setVisibility(View.GONE);
        archiveCountContainer.setVisibility(View.GONE);
        percentFinalContainer.setVisibility(View.VISIBLE);
        if(smsTotal == 0)
            percentFinalText.setText("0%");
        else
            percentFinalText.setText((smsArchiveCount * 100) / smsTotal + "%");
            // Runs in both cases; the else covers only the setText above.
            archiveButton.setEnabled(true);
        arrowProgress.clearAnimation();
        smsTotal -= smsArchiveCount;
        smsArchiveCount = 0;
        updateProgress();
        archiveContainer1.setVisibility(View.GONE);
        // On the first finish with auto-archive off, the auto-archive panel is shown and the pref
        // is turned on, so later finishes take the success branch instead.
        if(!Boolean.parseBoolean(AppContext.getPref("pref_archive_auto", "false")))
        {
            archiveContainer3.setVisibility(View.VISIBLE);
            autoArchiveCheck.setChecked(true);
            AppContext.setPref("pref_archive_auto", String.valueOf(true));
        } else
        {
            // Shows the success panel and relabels the button to archive again.
            archiveContainer1.setVisibility(View.VISIBLE);
            ((TextView)archiveButton.findViewById(R.id.btn_archive_text)).setText(R.string.ar_btn_archive_again);
            ((TextView)findViewById(R.id.ar_result)).setText(R.string.ar_archive_success);
            findViewById(R.id.ar_desc_detail).setVisibility(View.GONE);
        }
    }
    
    /**
     * Reacts only to broadcasts carrying the foreground category and routes each action to the
     * activity's handlers.
     */
    private final class ArchiveReceiver extends BroadcastReceiver
    {
        public final void onReceive(Context context, Intent intent)
        {
            if(intent != null)
            {
                String logTag = ArchiveDescActivity.TAG;
                (new StringBuilder("NewArchiveBroadcastReceiver:")).append(intent.getAction()).toString();
                DebugLog.log();
                // Broadcasts without the foreground category are only logged.
                if(!intent.hasCategory("foreground"))
                {
                    String ignoredTag = ArchiveDescActivity.TAG;
                    DebugLog.log();
                } else
                {
                    String action = intent.getAction();
                    if("action_archive_finished".equals(action))
                    {
                        onArchiveFinished();
                    }
                    else if("action_archive_progress".equals(action))
                    {
                        // Progress is not drawn when a background run was active at creation.
                        if(!backgroundArchiving)
                        {
                            int curr = intent.getIntExtra("curr", 0);
                            int total = intent.getIntExtra("total", 0);
                            long timeUsed = intent.getLongExtra("time_used", 0L);
                            // Fraction of the current run done, worked out in double.
                            double fraction = (double)curr / (double)total;
                            String countTag = ArchiveDescActivity.TAG;
                            (new StringBuilder("mSmsArchiveCount:")).append(smsArchiveCount).append(", mSmsTotal:").append(smsTotal).toString();
                            DebugLog.log();
                            String progressTag = ArchiveDescActivity.TAG;
                            (new StringBuilder("curr:")).append(curr).append(", total:").append(total).append(", timeUsed:").append(timeUsed).toString();
                            DebugLog.log();
                            if(smsTotal != 0)
                            {   
                                // The integer percentage smsArchiveCount*100/smsTotal is taken
                                // first and then scaled by what remains of the run, so the bar
                                // shrinks as curr nears total; e.g. 30 of 120 gives 25, and curr
                                // 10 of total 40 gives 25*0.75 = 18.75, shown as 18.
                                progressBar.setProgress((int)(smsArchiveCount * 100 / smsTotal * (1.0D - fraction)));
                                // The count label shows the raw curr value.
                                archiveCountText.setText(String.valueOf(curr));
                            }
                        }
                    }
                    else if("action_archive_cancel_success".equals(action))
                    {
                        onArchiveFinished();
                        // Cancel goes through the same reset as a finished run before the toast.
                        ArchiveHelper.showToast(context, context.getString(R.string.archive_cancel_success));
                    }
                    else
                    if("action_archive_cancel_to_bg_success".equals(action))
                    {
                        onArchiveFinished();
                        // The run goes on elsewhere, but this screen resets as if it had finished.
                        ArchiveHelper.showToast(context, R.string.archive_later_desc);
                    }
                }
            }
        }

        private ArchiveReceiver()
        {
        }

    }

    /**
     * Starts a new thread on each call; it is called from onCreate and again after the limit
     * dialog changes the range.
     */
    private void loadCounts()
    {
    	(new Thread() {
    		 public final void run() {
    		            // The counts are read on a worker thread and stored in the fields on the UI
    		            // thread. The views are then updated
    		            // through runOnUiThread because views may only be touched on the UI
    		            // thread.
    		            final int loadedArchiveCount = ArHelper.countOverLimit(ArchiveDescActivity.this);
    		            final int loadedTotal = ArHelper.countArchivable(ArchiveDescActivity.this);
    		            //用了匿名内部类，在该activity类里引用变量时，需要前面加这个类的名字。这里省略了。
    		            runOnUiThread(new Runnable() {
    		 		        public final void run()
    		                {
    		                    smsArchiveCount = loadedArchiveCount;
    		                    smsTotal = loadedTotal;
    		                    updateProgress();
    		                    // startNow is cleared before the click so that a later reload,
    		                    // such as after a range change, does not start another run.
    		                    if(startNow != 0)
    		                    {
    		                        startNow = 0;
    		                        // The click goes through onClick's archive path, so the
    		                        // storage checks and the zero-count check still apply.
    		                        archiveButton.performClick();
    		                    }
    		                }

    		            }
    		            );
    		        }
    		 }
         ).start();
    }

    /**
     * Example: 30 of 120 sets the bar to 25, the secondary bar fills to 100 behind it, and the
     * other-count label shows 90.
     */
    private void updateProgress()
    {
        if(smsTotal == 0)
            progressBar.setProgress(0);
        else
            progressBar.setProgress((smsArchiveCount * 100) / smsTotal);
        progressBar.setSecondaryProgress(100);
        smsArchiveCountText.setText(getString(R.string.ar_num_sms_count, Integer.valueOf(smsArchiveCount)));
        smsOtherCountText.setText(getString(R.string.ar_num_sms_count, Integer.valueOf(smsTotal - smsArchiveCount)));
    }
    static 
    {
        // Runs once when the class loads.
        TAG = ArchiveDescActivity.class.getSimpleName();
    }
}
