/*
 * Creates a client in start, passes it an option object with three settings and a receiver, then
 * calls its d method. Each callback to the receiver replaces the stored a_2 object and sends an
 * empty message with what 0 to the current handler. Callers then read the result through
 * getLocation.
 */
package com.quararex.youni.modules.location;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.b_2;
import com.baidu.location.d;
import com.baidu.location.g;

public final class LocationHelper {
    Context context;
    Handler handler;

    public d client = null;
    public LocationReceiver listener = new LocationReceiver();

    /**
     * Starts as a new a_2 object, so getLocation returns it until the first callback arrives.
     */
    com.baidu.location.a_2 location = new com.baidu.location.a_2();

    public LocationHelper(Context context) {
        this.context = context;
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final com.baidu.location.a_2 getLocation() {
        return location;
    }

    public final void start() {
        client = new d(context);
        g option = new g();
        option.b("all");
        option.b(2);
        option.c("com.quararex.youni.location");
        client.a(option);
        client.b(listener);
        client.d();
    }

    public final void stop() {
        // If start never ran, or c() returns false, nothing happens and the client reference is
        // kept.
        if (client != null && client.c()) {
            client.e();
            client = null;
        }
    }

    public final void requestLocation() {
        if (client != null && client.c()) {
            client.b();
        }
    }

    final class LocationReceiver implements b_2 {
        // Stores the received location and notifies the handler, if any.
        @Override
        public final void a(com.baidu.location.a_2 loc) {
            LocationHelper.this.location = loc;
            if (LocationHelper.this.handler != null) {
                // The handler is read when each callback arrives, so setHandler also works after
                // start.
                LocationHelper.this.handler.sendEmptyMessage(0);
            }
        }
    }

}
