/*
 * Callback base class with a no-op success hook and a failure hook that logs the request URL and
 * the exception.
 */
package com.example.zhibaoteacher.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Request;

public class HttpResponseHandler {
    public void onSuccess(String response) {
    }

    public void onFailure(Request request, IOException e) {
        Log.e("HttpClient", request.url() + " " + e);
    }
}
