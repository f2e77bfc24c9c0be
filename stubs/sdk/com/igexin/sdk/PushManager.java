// Stand-in for the Getui push SDK (com.igexin.sdk), which is not served here and needs
// Getui's push service: it connects to nothing and only logs what the app asks of it.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private IUserLoggerInterface logger;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Log.i("PushManager", "initialize " + context.getPackageName());
        if (logger != null) {
            logger.log("initialize");
        }
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        this.logger = logger;
    }
}
