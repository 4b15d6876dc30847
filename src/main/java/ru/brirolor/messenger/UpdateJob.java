/*
 * Keeps the app up to date from a release manifest on a scheduled background job. The job calls
 * prepare, which fetches the manifest, downloads and checks the package into the cache, then
 * either starts a silent PackageInstaller session through automatic or posts a notification
 * through notifyReady. Both steps share the cached update.apk and the "chat-update" preferences.
 * The installer reports back through UpdateResult, which reuses notifyReady.
 */
package ru.brirolor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public final class UpdateJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters p) {
        // The work does network and disk I/O, so it runs off the main thread, and jobFinished is
        // called from there when it ends.
        new Thread(() -> {
            boolean reschedule = false;
            try {
                JSONObject update = prepare(this);
                // When Main.foreground is true, automatic is skipped and the notification is
                // shown. In the background, a silent install is tried first, and the notification
                // is shown only when automatic returns false.
                if (update != null &&
                        (!Main.foreground && !automatic(this, update) || Main.foreground)) {
                    notifyReady(this, null);
                }
            } catch (Exception e) {
                // Any failure asks JobScheduler to retry the job with backoff instead of waiting
                // for the next period.
                reschedule = true;
            } finally {
                jobFinished(p, reschedule);
            }
        }, "chat-background-update").start();
        // True tells JobScheduler the job is still running until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        // Returning true asks for the interrupted run to be rescheduled.
        return true;
    }

    static final int JOB = 19101;
    static final int NOTICE = 19102;
    static final String CHANNEL = "chat_updates";

    /**
     * Scheduling again under the same JOB id replaces the earlier job. It runs hourly with a
     * 15-minute flex window, needs any network and survives reboots.
     */
    static void schedule(Context c) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(c, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(60L * 60L * 1000L, 15L * 60L * 1000L)
                .setPersisted(true)
                .build());
    }

    static byte[] read(String r, int limit) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://updates.example" + r).openConnection();
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        try {
            if (c.getResponseCode() != 200) throw new IOException("HTTP");
            try (InputStream in = c.getInputStream();
                 java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                byte[] b = new byte[16384];
                for (int n; (n = in.read(b)) != -1; ) {
                    // The limit is checked before each write. With limit 65536, 60000 bytes
                    // buffered and a 16384-byte chunk, 76384 > 65536 aborts the read.
                    if (out.size() + n > limit) throw new IOException("Size");
                    out.write(b, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // The & 255 masks off sign extension, so byte -1 becomes "ff". Output is lowercase to
        // match the sha256 pattern.
        for (byte v : b) s.append(String.format("%02x", v & 255));
        return s.toString();
    }

    /**
     * Synchronized so that two callers never write update.part or rename over update.apk at the
     * same time.
     */
    static synchronized JSONObject prepare(Context c) throws Exception {
        File apk = new File(c.getCacheDir(), "update.apk");
        SharedPreferences p = c.getSharedPreferences("chat-update", Context.MODE_PRIVATE);
        JSONObject u = new JSONObject(new String(read("/apk/messenger-latest.json", 65536), StandardCharsets.UTF_8));
        // A manifest whose version is not above this build's version code clears the ready marker
        // and any shown notice, and means there is nothing to do.
        if (u.getInt("versionCode") <= BuildConfig.VERSION_CODE) {
            p.edit().remove("ready").apply();
            c.getSystemService(NotificationManager.class).cancel(NOTICE);
            return null;
        }
        String path = u.getString("path");
        String sha256 = u.getString("sha256");
        if (!path.matches("/apk/kontur-chat-[0-9.]+[.]apk") || !sha256.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid release");
        // A cached package is reused only after it is checked against the current manifest, so a
        // file left from an older release is downloaded again.
        if (apk.isFile() && valid(c, apk, u)) {
            p.edit().putString("ready", u.toString()).apply();
            return u;
        }
        // The whole package, up to 100 << 20 = 104857600 bytes, is held in memory and hashed
        // before anything touches disk.
        byte[] bytes = read(path, 100 << 20);
        if (!hex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(sha256))
            throw new IOException("Checksum");
        File tmp = new File(c.getCacheDir(), "update.part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
        }
        // The package is written to a temporary name and renamed only after validation, so
        // update.apk is never replaced by an unchecked file.
        if (!valid(c, tmp, u)) {
            tmp.delete();
            throw new IOException("Signature");
        }
        if (!tmp.renameTo(apk)) throw new IOException("Save");
        p.edit().putString("ready", u.toString()).apply();
        return u;
    }

    // Same package, announced version, same signing certificates and matching checksum.
    static boolean valid(Context c, File f, JSONObject u) throws Exception {
        PackageManager pm = c.getPackageManager();
        PackageInfo n = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo ours = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
        // A null archive info means the file could not be parsed as a package. Signature arrays
        // must match element by element, in order.
        return n != null && ours.packageName.equals(n.packageName) &&
                n.versionCode == u.getInt("versionCode") &&
                Arrays.equals(ours.signatures, n.signatures) &&
                hex(MessageDigest.getInstance("SHA-256").digest(
                        java.nio.file.Files.readAllBytes(f.toPath())))
                        .equals(u.getString("sha256"));
    }

    /**
     * Precondition: prepare has just left a validated update.apk. Returns false when a silent
     * install is unavailable or was tried recently, so the caller falls back to a notification.
     */
    static boolean automatic(Context c, JSONObject u) throws Exception {
        if (Build.VERSION.SDK_INT < 31 || !c.getPackageManager().canRequestPackageInstalls()) return false;
        SharedPreferences p = c.getSharedPreferences("chat-update", Context.MODE_PRIVATE);
        int version = u.getInt("versionCode");
        // This throttles retries per version. With attempt 20 recorded 3 hours ago, version 20
        // returns false, while version 21 proceeds.
        if (p.getInt("attempt", 0) == version &&
                System.currentTimeMillis() - p.getLong("attemptAt", 0) < 24L * 3600L * 1000L)
            return false;
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams s =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        s.setAppPackageName(c.getPackageName());
        s.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        File apk = new File(c.getCacheDir(), "update.apk");
        s.setSize(apk.length());
        int id = installer.createSession(s);
        try (PackageInstaller.Session session = installer.openSession(id);
             InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            // fsync makes sure the bytes are persisted before the session is committed.
            session.fsync(out);
            out.close();
            // The session id serves as the request code, so each session gets its own
            // PendingIntent. It must be mutable because the installer adds the status extras.
            PendingIntent result = PendingIntent.getBroadcast(c, id,
                    new Intent(c, UpdateResult.class).setAction("ru.brirolor.messenger.UPDATE_RESULT"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The attempt is recorded before commit, so a commit that throws still counts toward
            // the 24-hour throttle.
            p.edit().putInt("attempt", version).putLong("attemptAt", System.currentTimeMillis()).apply();
            session.commit(result.getIntentSender());
        } catch (Exception e) {
            // A failed session is abandoned so it does not linger, and the exception is rethrown
            // so the job retries.
            installer.abandonSession(id);
            throw e;
        }
        return true;
    }

    static void notifyReady(Context c, Intent install) {
        NotificationManager n = c.getSystemService(NotificationManager.class);
        // Recreating an existing channel with the same id does no harm, so this is safe to call on
        // every notification.
        n.createNotificationChannel(new NotificationChannel(UpdateJob.CHANNEL,
                "Обновления Контур Чата", NotificationManager.IMPORTANCE_DEFAULT));
        // Without an installer confirmation intent, tapping the notification opens Main.
        if (install == null) install = new Intent(c, Main.class);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(c, NOTICE, install,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed NOTICE id makes a newer notice replace an older one. If notifications are
        // disabled, nothing is shown.
        if (n.areNotificationsEnabled())
            n.notify(NOTICE, new Notification.Builder(c, UpdateJob.CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Контур Чат: обновление готово")
                    .setContentText("Нажмите, чтобы подтвердить установку")
                    .setContentIntent(open).setAutoCancel(true).build());
    }
}
