/*
 * Returns a new BaseDialog on each call; nothing is cached.
 */
package com.example.zhibaoteacher.util;

import android.content.Context;

public class BaseDialogManager {
    public static BaseDialog getInstance(Context context) {
        return new BaseDialog(context);
    }
}
