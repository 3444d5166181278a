/*
 * Passes a completed download to Updates only when it is the download whose id was saved under
 * download in the updates-v1 preferences.
 */
package io.sellanor;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(final Context context, final Intent intent) {
    final long id = context.getSharedPreferences("updates-v1", Context.MODE_PRIVATE).getLong("download", -1L);
    // A stored -1 means nothing is pending, and a missing extra defaults to -2, which never equals
    // a stored id.
    if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) || id < 0 || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2) != id) return;
    Updates.get(context).refreshDownload();
  }
}
