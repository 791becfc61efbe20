package com.quararex.youni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.sdw.woa.exception.WOAStateException;
import com.quararex.youni.inbox.InboxListFragment;
import com.quararex.youni.main.MoreFragment;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.contacts.ContactsListFragment;
import com.quararex.stubserver.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start: the manifest's launcher, then each screen the app itself opens, printed with
 * its visible texts, up to the main screen and its four tabs. On a first open with a SIM the main
 * screen routes to registration, whose sign-in SDK needs its licence file (assets/license.key),
 * which the project doesn't ship: the start stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private SdkServer sdks;

    @Before
    public void startServers() throws Exception {
        // the ad and configuration servers the main screen's SDKs call
        sdks = SdkServer.start();
        // this phone and no account, not an earlier test's: the start's registration route reads both
        // (the DualSimManager singleton keeps the phone it was first built for)
        org.robolectric.util.ReflectionHelpers.setStaticField(com.quararex.sdw.woa.dualsim.DualSimManager.class, "instance", null);
        com.quararex.youni.utils.AccountUtils.clearCache();
    }

    @After
    public void stopServers() {
        sdks.stop();
        System.clearProperty("youni.server");
    }

    /** The screens the start went through. */
    static final List<String> screens = new ArrayList<String>();

    /** Runs the launcher and follows the app's own hand-overs until the main screen stays open. */
    static YouniActivity start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quararex.youni");
        for (int step = 0; step < 10; step++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            screens.add(screen.getSimpleName());
            Activity a = Robolectric.buildActivity(screen, intent).setup().get();
            print(a);
            if (a instanceof YouniActivity && !a.isFinishing()) {
                return (YouniActivity) a;
            }
            intent = next();
        }
        throw new AssertionError("no main screen");
    }

    /** The next activity the app started, waiting for its background work and delayed posts. */
    static Intent next() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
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
    public void firstOpenWithASimRoutesToRegistrationWhichNeedsTheWoaLicence() throws Exception {
        screens.clear();
        try {
            start();
            fail("registered without the licence");
        } catch (WOAStateException e) {
            // the project ships no assets/license.key, and none is made
            System.out.println("    stops: " + e.getMessage().split(",")[0]);
        }
        assertEquals(Arrays.asList("SplashActivity", "YouniActivity"), screens);
    }

    @Test
    public void launcherReachesTheMainScreenWhoseTabsShowTheirFragments() throws Exception {
        // a phone without a SIM: the registration route (RegisterManager.checkAndRoute) opens no screen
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
