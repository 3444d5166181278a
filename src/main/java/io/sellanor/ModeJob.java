/*
 * Carries a home-mode command through JobScheduler. schedule packs an action name and one string
 * argument into the job's extras. onStartJob reads them back and runs the matching HomeMode call
 * on a new thread. The job is marked finished once that call returns or throws, and it is never
 * rescheduled.
 */
package io.sellanor;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/** Runs the home-mode commands on a background thread inside a job. */
public class ModeJob extends JobService {

    /**
     * These are values of the "action" extra. Only APPLY and MEMORY use the "mode" argument.
     */
    static final String APPLY = "apply"; // extra: requested home-screen mode
    static final String REVERT = "revert";
    static final String MEMORY = "memory";
    static final String REMOTE = "remote";
    static final String VERIFY = "verify";

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        String action = extras.getString("action", "");
        String arg = extras.getString("mode", "");
        Context ctx = getApplicationContext();
        // JobService callbacks run on the main thread, so the blocking HomeMode work gets its own
        // thread.
        new Thread(() -> {
            try {
                switch (action) {
                    case APPLY:
                        HomeMode.applyNow(ctx, arg);
                        break;
                    case REVERT:
                        HomeMode.revertHomeNow(ctx);
                        break;
                    case MEMORY:
                        HomeMode.measureMemoryNow(ctx, arg);
                        break;
                    case REMOTE:
                        HomeMode.ensureRemoteServiceNow(ctx);
                        break;
                    case VERIFY:
                        HomeMode.verifyNow(ctx);
                        break;
                }
            } catch (Throwable t) {
                // Catching Throwable means even an Error is logged, and the job still reaches
                // jobFinished.
                AppLog.w("job " + action + " failed: " + t);
            }
            // false means no reschedule, whatever the outcome. An unknown action matches no case
            // and also ends here.
            jobFinished(params, false);
        }, "free-my-tv-" + action).start();
        // true tells the system that work continues after this returns, so the job stays active
        // until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A job the system stops early is not retried, and nothing here stops the worker thread.
        return false;
    }

    static void schedule(Context ctx, String action, String arg, long delayMs) {
        JobScheduler sch = ctx.getSystemService(JobScheduler.class);
        if (sch == null) return;
        PersistableBundle extras = new PersistableBundle();
        extras.putString("action", action);
        extras.putString("mode", arg == null ? "" : arg);
        // The id is 1000 plus the remainder of the action's hash, so it lies in 1000..1999 and is
        // the same for every call with that action. Scheduling again replaces a pending job with
        // that id.
        JobInfo.Builder b = new JobInfo.Builder(
                1000 + Math.abs(action.hashCode() % 1000),
                new ComponentName(ctx, ModeJob.class))
                .setExtras(extras);
        if (delayMs > 0) b.setMinimumLatency(delayMs);
        // The deadline of 2 s past the delay makes the job run by then. With a delay of 0, the job
        // is due within 2 s.
        b.setOverrideDeadline(delayMs + 2000);
        sch.schedule(b.build());
    }
}
