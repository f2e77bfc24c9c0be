/*
 * Publishes the running Application in a static field and defers push SDK initialization until csh
 * is called.
 */
package com.example.zhibaoteacher.activity;

import android.app.Application;

import com.igexin.sdk.PushManager;

public class AppApplication extends Application {
    public static AppApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * 同意隐私政策后初始化
     */
    public void csh() {
        PushManager.getInstance().initialize(this);
    }
}
