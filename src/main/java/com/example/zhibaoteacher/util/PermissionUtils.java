/*
 * Thin wrappers over the androidx permission check and request calls.
 */
package com.example.zhibaoteacher.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * 权限是否都已授予
     */
    public static boolean checkPermissionsGroup(Activity activity, String[] permissions) {
        // Returns false at the first permission that is not granted; an empty array yields true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The result arrives later in the activity's onRequestPermissionsResult, carrying this
        // requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
