/*
 * Unbound service whose only visible effect is a static flag that is true between onCreate and
 * onDestroy. HomeFragment reads this flag as "an upload is in progress".
 */
package com.example.zhibaoteacher.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 上传动态的服务
 */
public class ReleaseService extends Service {
    public static boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
