/*
 * Static registry of activities keyed by name, so one screen can later finish another by name.
 */
package com.example.zhibaoteacher.util;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录要一起关闭的Activity
 */
public class ActivityManagerApplication {
    private static final Map<String, Activity> destoryMap = new HashMap<>();

    public static void addDestoryActivity(Activity activity, String activityName) {
        // Registering a second activity under an existing name replaces the first, which can then
        // no longer be finished here.
        destoryMap.put(activityName, activity);
    }

    public static Map<String, Activity> getDestoryMap() {
        return destoryMap;
    }

    public static void destoryActivity(String activityName) {
        // Removing before finishing drops the entry; an unknown name is ignored.
        Activity activity = destoryMap.remove(activityName);
        if (activity != null) {
            activity.finish();
        }
    }
}
