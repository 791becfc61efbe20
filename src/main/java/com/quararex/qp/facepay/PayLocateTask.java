/*
 * Task of the pay cycle: fetches the payees near one location fix, hands them to the manager's
 * listener, and schedules the next fix. It shares the manager's payLocating, payEnabled, listener
 * and handler fields.
 */
package com.quararex.qp.facepay;

import android.location.Location;
import android.os.Message;

import com.quararex.qp.facepay.model.Payee;
import com.quararex.qp.facepay.net.NearbyPayeeRequest;
import com.quararex.qp.facepay.net.NearbyPayeeResponse;
import com.quararex.youni.AppContext;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.async.BackgroundTask;

import java.util.ArrayList;

final class PayLocateTask extends BackgroundTask {

    final FacePayManager manager;

    private final Location location;

    PayLocateTask(final FacePayManager manager, final Location location) {
        super();
        this.manager = manager;
        this.location = location;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        final NearbyPayeeRequest request = new NearbyPayeeRequest(location);
        final NearbyPayeeResponse response = (NearbyPayeeResponse) RequestDispatcher.sendSync(
                request, AppContext.getInstance()
        );
        return response.getPayees();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void onPostExecute(final Object payees) {
        manager.payLocating = false;

        // Results are delivered only while the cycle is enabled and a listener is set; the list
        // from doInBackground is cast unchecked to ArrayList<Payee>.
        if (manager.payEnabled) {
            if (manager.listener != null) {
                manager.listener.onDataReceived((ArrayList<Payee>) payees);
            }

            final Message msg = new Message();
            msg.what = 2;
            manager.handler.removeMessages(2); /* 清除定时器 */
            // The pay cycle repeats every 8 × 1000 = 8000 ms, whatever the screen state.
            manager.handler.sendMessageDelayed(msg, 8 * 1000);
        }
    }
}
