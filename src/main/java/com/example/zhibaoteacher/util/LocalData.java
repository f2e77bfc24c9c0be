/*
 * Reads and writes string values in one private SharedPreferences file, returning an empty string
 * for missing keys.
 */
package com.example.zhibaoteacher.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalData {
    private static final String NAME = "zhibaoteacher";

    public String GetStringData(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public void SaveData(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but GetStringData sees the new value
        // immediately.
        sp.edit().putString(key, value).apply();
    }
}
