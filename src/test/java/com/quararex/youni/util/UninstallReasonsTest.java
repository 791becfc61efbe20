package com.quararex.youni.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quararex.stubserver.StatsServer;
import com.quararex.youni.R;
import com.quararex.youni.activities.UninstallWarningActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The uninstall warning keeps the ticked reasons and sends them to the log server; none ticked, it stays open. */
@RunWith(RobolectricTestRunner.class)
public class UninstallReasonsTest {
    private StatsServer server;

    @Before
    public void startServer() throws Exception {
        server = new StatsServer();
        System.setProperty("youni.server", server.getUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("youni.server");
        server.stop();
    }

    private static void tick(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    @Test
    public void tickedReasonsAreKeptAndSent() throws InterruptedException {
        UninstallWarningActivity activity = Robolectric.buildActivity(UninstallWarningActivity.class).setup().get();
        activity.findViewById(R.id.submit).performClick();
        assertFalse(activity.isFinishing());

        ListView list = activity.getListView();
        tick(list, 0);
        tick(list, 2);
        activity.findViewById(R.id.submit).performClick();
        assertTrue(activity.isFinishing());
        String[] reasons = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.uninstall_reasons);
        String expected = reasons[0] + "|" + reasons[2] + "|";
        assertEquals(expected, Preferences.getString(activity, "unstall_reasons"));

        for (int i = 0; i < 1000 && server.getReceived("uninstall").isEmpty(); i++) {
            Thread.sleep(20); // the task posts on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, server.getReceived("uninstall").size());
        assertEquals(expected, server.getReceived("uninstall").get(0).get("reasons"));
    }
}
