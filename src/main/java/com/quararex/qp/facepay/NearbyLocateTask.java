/*
 * Task of the nearby cycle: uploads one location fix to the server, then schedules the next cycle
 * on the manager's handler. The success flag that doInBackground returns plays no part in
 * rescheduling.
 */
package com.quararex.qp.facepay;

import android.content.Context;
import android.location.Location;
import android.os.Message;
import android.os.PowerManager;

import com.quararex.qp.facepay.net.PayResultResponse;
import com.quararex.qp.facepay.net.PositionUploadRequest;
import com.quararex.youni.AppContext;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.async.BackgroundTask;

final class NearbyLocateTask extends BackgroundTask {

    final FacePayManager manager;

    private final Location location;

    NearbyLocateTask(final FacePayManager manager, final Location location) {
        super();
        this.manager = manager;
        this.location = location;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        final PositionUploadRequest request = new PositionUploadRequest(location);
        final PayResultResponse response = (PayResultResponse) RequestDispatcher.sendSync(
                request, AppContext.getInstance()
        );
        return response.isSuccess();
    }

    @Override
    protected final void onPostExecute(final Object ok) {
        // The flag is cleared before the enabled check, so a stopped cycle can be restarted later.
        // If a restart happened while this task ran, the reschedule below carries it on.
        manager.nearbyLocating = false;

        if (manager.nearbyEnabled) {
            final Message msg = new Message();
            msg.what = 1;
            manager.handler.removeMessages(1); /* 清除定时器 */
            /* 屏幕点亮：1 分钟，屏幕关闭：3 分钟 */
            final PowerManager pm =
                    (PowerManager) AppContext.getInstance().getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isScreenOn()) {
                manager.handler.sendMessageDelayed(msg, 3 * 60 * 1000);/* 屏幕关闭 */
            } else {
                manager.handler.sendMessageDelayed(msg, 1 * 60 * 1000);/* 屏幕点亮 */
            }

        }
    }
}
