/*
 * Singleton that runs two independent polling cycles driven by location: "nearby" uploads the
 * device position, and "pay" fetches nearby payees for a listener. Each cycle gets a fix from its
 * own lazily built LocationHelper and hands it to NearbyLocateTask or PayLocateTask. While the
 * cycle is still enabled, the task posts a delayed handler message (what 1 or 2) that starts the
 * next fix. The tasks read and write the package-private flags, handler and listener.
 */
package com.quararex.qp.facepay;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.quararex.qp.facepay.model.Payee;
import com.quararex.youni.AppContext;
import com.quararex.youni.wine.modules.lbs.LocationHelper;

import java.util.ArrayList;

/**
 * 当面付数据管理
 *
 *
 */
public final class FacePayManager {

    private static FacePayManager instance; /* 单件实例 */

    boolean nearbyEnabled; /* 附近，是否生效 */
    boolean payEnabled; /* 买单，是否生效 */

    /**
     * In-flight flags: set before a fix is requested and cleared by a null fix or by the task's
     * onPostExecute, so each cycle has at most one fix-and-request running.
     */
    boolean nearbyLocating;
    boolean payLocating;

    /**
     * Created with the instance, so it runs on the Looper of the thread that first calls
     * getInstance. Each message re-checks its enabled flag, because a stop can arrive between
     * scheduling and delivery.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case 1: /* 附近 */
                    if (nearbyEnabled) {
                        locateNearby();
                    }
                    break;
                case 2: /* 买单 */
                    if (payEnabled) {
                        locatePay();
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * 附近定位器
     */
    private LocationHelper primaryLocator;

    /**
     * 买单定位器
     */
    private LocationHelper secondaryLocator;

    PayDataListener listener;

    public interface PayDataListener {
        /**
         * 收到收钱方数据时
         *
         * @param payees
         */
        void onDataReceived(ArrayList<Payee> payees);
    }

    private FacePayManager() {
        super();
    }

    public static FacePayManager getInstance() {
        if (instance == null) {
            instance = new FacePayManager();
        }
        return instance;
    }

    public final void startNearby() {
        nearbyEnabled = true;
        // Dropping any pending timer before locating keeps a restart from leaving two scheduled
        // runs.
        handler.removeMessages(1);
        locateNearby();
    }

    public final void stopNearby() {
        nearbyEnabled = false;
        handler.removeMessages(1);
    }

    private void locateNearby() {
        if (!nearbyLocating) {
            nearbyLocating = true;

            if (primaryLocator == null) {
                primaryLocator = new LocationHelper(
                        AppContext.getInstance(),
                        new LocationHelper.LocationListener2() {
                            @Override
                            public void onLocation(final Location location) {
                                // A null fix only clears the flag and schedules nothing, so this
                                // cycle resumes only on another startNearby call.
                                if (location == null) {
                                    nearbyLocating = false;
                                    return;
                                }
                                /* 定位到一个新的位置后，开始向服务器发送请求 */
                                new NearbyLocateTask(FacePayManager.this, location).execute();
                            }
                        }
                );
            }
            primaryLocator.startLocating();
        }
    }

    public final void startPayUpdates(PayDataListener l) {
        payEnabled = true;
        // The listener is replaced on each start and cleared on stop, so results that arrive after
        // stopPayUpdates reach nobody.
        listener = l;
        handler.removeMessages(2); /* 清除定时器，直接发送 */
        locatePay();
    }

    public final void stopPayUpdates() {
        payEnabled = false;
        listener = null;
        handler.removeMessages(2);
    }

    private void locatePay() {
        if (!payLocating) {
            payLocating = true;

            if (secondaryLocator == null) {
                secondaryLocator = new LocationHelper(
                        AppContext.getInstance(),
                        new LocationHelper.LocationListener2() {
                            @Override
                            public void onLocation(final Location location) {
                                if (location == null) {
                                    payLocating = false;
                                    return;
                                }

                                /* 定位成功后，向服务器发送请求，拿到 Response 后，再通知 Listener */
                                new PayLocateTask(FacePayManager.this, location).execute();
                            }
                        }
                );
            }
            secondaryLocator.startLocating();
        }
    }
}
