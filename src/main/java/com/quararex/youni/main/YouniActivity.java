/*
 * Shows the main screen, whose four tab fragments are switched by a RadioGroup through
 * MainTabManager. onCreate may route a first-time user elsewhere and finish early; otherwise it
 * selects the tab named by the param_youni_index extra and loads startup flags on a background
 * task. Those flags drive the more-tab badge and two dialogs. On resume after a background move,
 * startup state is reloaded once the day has changed.
 */
package com.quararex.youni.main;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.youni.R;
import com.quararex.youni.SharedPreferencesDatabaseImpl;
import com.quararex.youni.inbox.InboxListFragment;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.async.BackgroundTask;
import com.quararex.youni.wine.imageloader.ImageLoader;
import com.jalbedor.adsdk.Util;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

public class YouniActivity extends FragmentActivity implements
        RadioGroup.OnCheckedChangeListener {

    MainTabManager tabManager;
    /**
     * The array order defines tab indices 0 to 3, which must match both the RadioGroup child order
     * and the ids handled in onCheckedChanged.
     */
    private static final Class<?>[] fragmentClasses = new Class<?>[] {
            InboxListFragment.class, ContactsListFragment.class,
            QpHomeFragment.class, MoreFragment.class };
    private boolean movedToBackground;
    private long lastOpenTime;

    private MainActivityState tabCover;

    private ImageView moreUpdateIcon;
    private int moreUpdateFlag;

    public static WeakReference<YouniActivity> activityRef;
    /**
     * Read by MainActivityState.hasActiveActivity. It is incremented only when onCreate gets past
     * the registration check and decremented only when tabCover is set, so an instance that
     * finished early is never counted.
     */
    static int instanceCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef = new WeakReference<YouniActivity>(this);
        setContentView(R.layout.activity_youni);

        // The && operators short-circuit: checkAndRoute runs only when is_all_new and first_open,
        // both defaulting to true, are still true. If it returns true, the activity finishes
        // before any tab or listener is set up.
        if (getSharedPreferences("ui", MODE_PRIVATE).getBoolean("is_all_new", true)
                && SharedPreferencesDatabaseImpl.getInstance().getBoolean(
                        "first_open", true)
                && RegisterManager.getInstance().checkAndRoute(this, true)) {
            finish();
            return;
        }

        tabCover = new MainActivityState(this);

        int initialIndex = getIntent().getIntExtra("param_youni_index", 0);
        tabManager = new MainTabManager(getSupportFragmentManager(),
                R.id.content, fragmentClasses);
        tabManager.selectTab(initialIndex);

        RadioGroup group = (RadioGroup) findViewById(R.id.main_tab);
        // The radio button is checked before the listener is attached, so no second selectTab runs
        // for the tab that was just selected.
        group.check(group.getChildAt(tabManager.currentIndex).getId());
        group.setOnCheckedChangeListener(this);

        moreUpdateIcon = (ImageView) findViewById(R.id.moreFragmentUpdateIv);

        loadStartupState();

        instanceCount++;

        this.lastOpenTime = System.currentTimeMillis();

        Util.expandDataOne = AccountUtils.getSelfPhoneNumber();
        Util.expandDataTwo = AccountUtils.getProductId();
        Util.initSDK(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // The extra defaults to -1 here, so an intent without it keeps the current tab;
            // checking a button fires onCheckedChanged, which selects the tab.
            int index = intent.getIntExtra("param_youni_index", -1);
            if (index != -1) {
                RadioGroup group = (RadioGroup) findViewById(R.id.main_tab);
                group.check(group.getChildAt(index).getId());
            }
        }
        YouniInitializeDelegate delegate = new YouniInitializeDelegate(this);
        delegate.handleWineIntent(intent);
    }

    private void loadStartupState() {
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object... params) {
                YouniInitializeDelegate delegate = new YouniInitializeDelegate(
                        YouniActivity.this);
                HashMap<String, String> result = delegate.initialize();
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                // more_fragment_update is parsed as an integer, and 1 shows the badge; sms_backup
                // and show_readme open dialogs when they equal "true". Any exception, such as a
                // failed number parse, is swallowed and skips the steps that follow it.
                HashMap<String, Object> startup = (HashMap<String, Object>) result;
                try {
                    if (startup.containsKey("more_fragment_update")) {
                        moreUpdateFlag = Integer.valueOf(
                                (String) startup.get("more_fragment_update")).intValue();
                        if (moreUpdateFlag == 1) {
                            moreUpdateIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    if ("true".equals(startup.get("sms_backup"))) {
                        DialogFragment dialogFragment = new YouniInitializeDelegate.BackupDialogFragment();
                        dialogFragment.show(getSupportFragmentManager(),
                                YouniInitializeDelegate.BackupDialogFragment.class.getName());
                    }
                    if ("true".equals(startup.get("show_readme"))) {
                        FragmentManager fm = getSupportFragmentManager();
                        YouniInitializeDelegate.ReadmeDialogFramgent fr = new YouniInitializeDelegate.ReadmeDialogFramgent();
                        fr.show(fm, "ReadmeDialogFramgent");
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Returns the helper that manages the cover view placed above the tabs.
     */
    public final MainActivityState getTabCover() {
        return tabCover;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.tab_message:
            tabManager.selectTab(0);
            break;
        case R.id.tab_contact:
            tabManager.selectTab(1);
            break;
        case R.id.tab_pay:
            tabManager.selectTab(2);
            break;
        case R.id.tab_more:
            tabManager.selectTab(3);
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Fragment handles the back key when possible
        if (tabManager.getCurrentFragment() instanceof MainActivityState.BackKeyHandler
                && ((MainActivityState.BackKeyHandler) tabManager.getCurrentFragment())
                        .consumeBack()) {
            return;
        }

        // If current tab is not 'converstaions', 'back' = select 'conversations'.
        if (tabManager != null && tabManager.currentIndex != 0) {
            RadioGroup group = (RadioGroup) findViewById(R.id.main_tab);
            // Checking child 0 fires onCheckedChanged, which performs selectTab(0).
            group.check(group.getChildAt(0).getId());
            return;
        }

        // Finish when memory use is high, otherwise keep running in the background.
        long maxMem = Runtime.getRuntime().maxMemory();
        long residual = Runtime.getRuntime().totalMemory();
        // totalMemory is the heap the runtime has claimed so far, measured against its limit. For
        // example, 160 MB against a 256 MB limit gives 0.625, which is above 0.6, so the activity
        // finishes; any heap above 100 MB also finishes it.
        float ratio = 1f * residual / maxMem;
        boolean smallErrorPossibility = (ratio > 0.6 || residual > 100 * 1024 * 1024);

        if (smallErrorPossibility) {
            super.onBackPressed(); // 销毁
        } else {
            // Cached tabs other than the current one are removed, so selectTab builds them again
            // when they are next chosen.
            tabManager.detachOthers(); // 只detach不是当前的tab
            moveTaskToBack(true); // 压入task的底端
            movedToBackground = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        YouniInitializeDelegate.refreshFriendsList();
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        if (movedToBackground) {

            // A reload happens only when the day of the year differs: opened on day 100 and
            // resumed on day 101 reloads, but a resume on the same day does not, and the same day
            // number in a later year counts as the same day.
            boolean significant = true;
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(System.currentTimeMillis());
            int dayNow = cal1.get(Calendar.DAY_OF_YEAR);

            cal1.setTimeInMillis(lastOpenTime);
            int dayOld = cal1.get(Calendar.DAY_OF_YEAR);

            if (dayNow == dayOld) {
                significant = false;
            }
            if (significant) {
                loadStartupState();
                this.lastOpenTime = System.currentTimeMillis();
            }
        }
        movedToBackground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityRef = null;
        if (tabCover != null) instanceCount--;
        ImageLoader.getInstance().release();
    }

    /********************************* update ui ***************************************/
    public final int getMoreUpdateFlag() {
        return moreUpdateFlag;
    }

    public final void showMoreUpdateIcon() {
        moreUpdateFlag = 1;
        moreUpdateIcon.setVisibility(View.VISIBLE);
    }

}
