/*
 * Downloads the file at the "url" extra into the external cache directory on a new thread, then
 * asks the system to open it as an apk. The file is named after the URL's last path segment, so a
 * later download with the same name overwrites it. When its thread ends, each start stops only its
 * own startId, whether the download worked or failed.
 */
package com.valnomex.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads the update apk given in extra "url" and opens it for install.
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent.getStringExtra("url");
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = new File(getExternalCacheDir(), Uri.parse(url).getLastPathSegment());
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();
                    conn.disconnect();

                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    // The flag is required because the activity is started from a service rather
                    // than from an activity.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf(startId);
            }
        }.start();
        // If the process is killed during a download, the service is not restarted.
        return START_NOT_STICKY;
    }
}
