/*
 * Runs a persisted job every 15 minutes, whenever any network is available, to recover message
 * delivery. It polls once on its own thread. If the app is exempt from battery optimizations, it
 * then restarts the foreground service.
 */
package ru.brirolor.messenger;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

public final class ChatWatchdog extends JobService {
    static final int ID = 20501;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Returns early while the job is pending, so repeated service starts don't reset its
        // period.
        if (scheduler.getPendingJob(ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, ChatWatchdog.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L)
            .setPersisted(true)
            .build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread and pollOnce blocks on the network, so the work goes
        // to its own thread; returning true keeps the job alive until jobFinished is called.
        new Thread(() -> {
            try {
                SharedPreferences sessions = getSharedPreferences("chat-notifications", MODE_PRIVATE);
                if (sessions.getString("token", "").isEmpty()) return;
                ChatNotifications.pollOnce(this);
                boolean exempt = getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
                // A refused foreground-service start is ignored; the next periodic run tries
                // again.
                if (exempt) try {
                    startForegroundService(new Intent(this, ChatNotifications.class));
                } catch (RuntimeException ignored) {
                }
            } finally {
                jobFinished(params, false);
            }
        }, "chat-recovery").start();
        return true;
    }

    /**
     * Returning true asks the scheduler to retry when the system stops the job early.
     */
    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
