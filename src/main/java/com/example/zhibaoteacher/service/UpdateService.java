/*
 * Started service that downloads the file at the intent's "downloadUrl" into the cache directory,
 * then hands it to the package installer through a FileProvider URI. The file is named after the
 * string resource given in "titleId", plus ".apk". The download runs on the shared HttpClient's
 * worker threads, and the toast, install and stopSelf calls are posted back to the main thread.
 * Success and HTTP or network failure both end with stopSelf, and the system does not restart the
 * service if it is killed.
 */
package com.example.zhibaoteacher.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.example.zhibaoteacher.net.HttpClient;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * 下载新版本的APK并交给安装器
 */
public class UpdateService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Handler handler = new Handler(getMainLooper());
        // Callers must pass titleId, because the default 0 is not a valid resource id and
        // getString would throw. With R.string.app_name the file becomes "<app name>.apk" in
        // getCacheDir(), and a second download overwrites it.
        final File apk = new File(getCacheDir(), getString(intent.getIntExtra("titleId", 0)) + ".apk");
        Request request = new Request.Builder().url(intent.getStringExtra("downloadUrl")).build();
        HttpClient.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UpdateService.this, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        stopSelf();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Streams the body straight into the file without holding it in memory. Both the
                // body and the sink are closed on exit, including when writing throws.
                try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(apk))) {
                    sink.writeAll(body.source());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        install(apk);
                        stopSelf();
                    }
                });
            }
        });
        // START_NOT_STICKY means that if the process is killed mid-download, the system does not
        // recreate the service, so the download is not retried.
        return START_NOT_STICKY;
    }

    private void install(File apk) {
        // The authority must match a FileProvider declared as "<package>.fileprovider" whose paths
        // cover the cache directory; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required to start an activity from a Service context. The read grant lets
        // the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
