/*
 * Handles two broadcasts. The sleep timer's alarm runs SleepTimer.fire on a new thread, with
 * goAsync keeping the broadcast alive until it finishes; boot completion is checked directly.
 */
package io.sellanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The sleep timer's alarm and the boot: the first talks to ADB, so it runs off the main thread. */
public class HomeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SleepTimer.ACTION.equals(intent.getAction())) {
            PendingResult result = goAsync();
            Context app = context.getApplicationContext();
            // setAt is passed on as sent, or 0 when the alarm carries none.
            long setAt = intent.getLongExtra("setAt", 0);
            new Thread(() -> {
                try {
                    SleepTimer.fire(app, setAt);
                } finally {
                    // finish runs in finally, so the broadcast ends even if fire throws.
                    result.finish();
                }
            }, "sleep-timer").start();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            HomeMode.bootCheck(context);
        }
    }
}
