package com.quararex.youni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.youni.inbox.InboxListFragment;
import com.quararex.youni.login.LoginActivity;
import com.quararex.youni.main.MoreFragment;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.youni.modules.wizard.InvitePageActivity;
import com.quararex.youni.modules.wizard.WizardSlidesActivity;

import com.quararex.stubserver.p8.SdkServer;
import com.quararex.youni.jni.contacts.ContactSearchEngine;
import com.quararex.youni.jni.contacts.PinyinTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

/**
 * The app's start: the manifest's launcher, then each screen the app itself opens (doing on the
 * registration screens what a user does), printed with its visible texts, up to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppStartTest.NoPinyinLibrary.class, AppStartTest.NoPinyinLibrary2.class },
        instrumentedPackages = "com.quararex.youni.jni.contacts")
public class AppStartTest {
    private SdkServer sdks;

    /**
     * The contacts' native pinyin engine (libpinyin_utils) has no build for the host: its classes
     * load without it and its calls answer nothing.
     */
    @Implements(ContactSearchEngine.class)
    public static class NoPinyinLibrary {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(PinyinTool.class)
    public static class NoPinyinLibrary2 {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Before
    public void startServers() throws Exception {
        // the ad and configuration servers the main screen's SDKs call
        sdks = SdkServer.start();
    }

    @After
    public void stopServers() {
        sdks.stop();
        System.clearProperty("youni.server");
    }

    /** Runs the launcher and follows the app's own hand-overs until the main screen stays open. */
    static YouniActivity start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quararex.youni");
        for (int step = 0; step < 10; step++) {
            Activity a = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            print(a);
            if (a instanceof YouniActivity && !a.isFinishing()) {
                return (YouniActivity) a;
            }
            act(a);
            intent = next();
        }
        throw new AssertionError("no main screen");
    }

    /** What a user does on a screen of the registration route. */
    static void act(Activity a) {
        if (a instanceof LoginActivity) {
            View phone = a.findViewById(R.id.init_view_phone_number);
            if (phone != null && phone.isShown()) {
                ((EditText) phone).setText("13800138000");
            }
            a.findViewById(R.id.check).performClick();
            a.findViewById(R.id.btn_start).performClick();
        } else if (a instanceof WizardSlidesActivity) {
            ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
            for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page);
                idle();
            }
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        } else if (a instanceof InvitePageActivity) {
            a.findViewById(R.id.btn_skip).performClick();
        }
    }

    /** The next activity the app started, waiting for its background work and delayed posts. */
    static Intent next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no screen opened");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(Activity a) {
        StringBuilder texts = new StringBuilder();
        collect(a.getWindow().getDecorView(), texts);
        System.out.println(a.getClass().getName() + texts);
    }

    static void collect(View v, StringBuilder texts) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            texts.append("\n    ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void launcherReachesTheMainScreenWhoseTabsShowTheirFragments() throws Exception {
        // a phone without a SIM: the registration route opens no screen
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        YouniActivity main = start();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tab);
        int[] ids = { R.id.tab_message, R.id.tab_contact, R.id.tab_pay, R.id.tab_more };
        Class<?>[] fragments = { InboxListFragment.class, ContactsListFragment.class,
                QpHomeFragment.class, MoreFragment.class };
        for (int i = 0; i < ids.length; i++) {
            tabs.findViewById(ids[i]).performClick();
            idle();
            // MainTabManager adds each tab's fragment under its class name
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(fragments[i].getName());
            assertEquals(fragments[i], shown.getClass());
            assertTrue(shown.isVisible() && shown.getView().isShown());
            print(main);
        }
    }
}
