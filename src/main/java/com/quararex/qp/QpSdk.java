package com.quararex.qp;

import android.content.Context;
import android.content.res.Resources;

public final class QpSdk {

    public static QpSdk instance = null;
    public static Context context;
    private QpCache cache;
    public static String gatewayUrl;

    public static void init(Context paramContext) {
        // Each call replaces the instance and the static context; callers must call init before
        // getContext or getResources.
        instance = new QpSdk(paramContext);
    }

    private QpSdk(Context paramContext) {
        context = paramContext;
        cache = new QpCache(paramContext);
        // The payment gateway; the clients send to the youni.server property's host when it is set.
        gatewayUrl = "https://qpgw.example/qpgw-web";
    }

    public static Context getContext() {
        return context;
    }

    public static QpSdk getInstance() {
        return instance;
    }

    public static Resources getResources() {
        return context.getResources();
    }

    public final QpCache getCache() {
        return cache;
    }

    /**
     * Drops the card list an earlier deposit left in the cache, so the next one loads it afresh.
     */
    public static void prepareDeposit() {
        if (instance != null) {
            instance.cache.remove("QP_INTENT_COMMON_PARAMS");
        }
    }

}
