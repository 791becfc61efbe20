/*
 * Stand-in for the location SDK's client (obfuscated name com.baidu.location.d). It answers a
 * request with the last location Android's LocationManager knows (GPS first when the options
 * open GPS, else the network first), delivered to the listeners on the main thread; with none
 * known the result holds 0,0.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class d {
    private final Context context;
    private final ArrayList<b_2> listeners = new ArrayList<b_2>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private g option = new g();
    private boolean started;

    public d(Context context) {
        this.context = context;
    }

    /** Sets the options. */
    public final void a(g option) {
        this.option = option;
    }

    /** Adds a listener. */
    public final void b(b_2 listener) {
        listeners.add(listener);
    }

    /** Whether the client is started. */
    public final boolean c() {
        return started;
    }

    /** Starts the client. */
    public final void d() {
        started = true;
    }

    /** Stops the client. */
    public final void e() {
        started = false;
    }

    /** Asks for a location; a stopped client does nothing. */
    public final void b() {
        if (!started) {
            return;
        }
        final a_2 result = lastKnown();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (b_2 listener : new ArrayList<b_2>(listeners)) {
                    listener.a(result);
                }
            }
        });
    }

    private a_2 lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            String[] providers = option.openGps
                    ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
                    : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
            for (String provider : providers) {
                try {
                    best = manager.getLastKnownLocation(provider);
                } catch (RuntimeException e) {
                    best = null;
                }
                if (best != null) {
                    break;
                }
            }
        }
        return best == null ? new a_2() : new a_2(best.getLatitude(), best.getLongitude());
    }
}
