/*
 * Looks up the shadow request for id, performs its HTTP GET itself and writes the body to the
 * request's destination. It then records size and status on the shadow and broadcasts completion,
 * so the app's receiver sees the same sequence a real download gives.
 */
package io.sellanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The host's part of DownloadManager, which Robolectric only queues: fetches an enqueued request to
 * its destination, marks it done and sends DOWNLOAD_COMPLETE.
 */
final class Downloads {
    private Downloads() {}

    static void finish(Context context, long id) throws Exception {
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        File file = new File(request.getDestination().getPath());
        // Only a 200 response is copied. Any other code leaves the destination untouched and marks
        // the request failed.
        boolean ok = connection.getResponseCode() == 200;
        if (ok) try (InputStream in = connection.getInputStream()) { Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        connection.disconnect();
        // Sizes come from the file on disk, so a failed fetch that left no file reports 0 bytes.
        request.setBytesSoFar(file.length());
        request.setTotalSize(file.length());
        request.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        // setPackage confines the broadcast to receivers in this app.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
