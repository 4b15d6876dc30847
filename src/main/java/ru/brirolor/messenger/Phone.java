/*
 * Makes server calls and raises job-assignment alerts. api sends GETs or JSON POSTs with the
 * WebView cookie, and stores a returned session cookie back into CookieManager. notifyJobs
 * reconciles the server's job list with a static pending map: new unhandled jobs are posted once,
 * and vanished or handled jobs are cancelled. A main-thread handler re-posts the first non-silent
 * job every 10 seconds until the map is empty. pending, owner, app and scheduled are shared static
 * state guarded by the class lock. It also shows and clears the sign-in notification with id 74.
 */
package ru.brirolor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Phone {
    static final String HOME = "https://messenger.example";
    private static final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Insertion order decides which job repeat re-alerts: always the earliest-added non-silent
     * one.
     */
    private static final Map<String, JSONObject> pending = new LinkedHashMap<>();
    private static Context app;
    private static String owner = "";
    /**
     * True while repeat is queued on timer; it prevents a second chain from starting.
     */
    private static boolean scheduled;
    // Re-alerts the first non-silent pending job every 10 seconds until none are left
    private static final Runnable repeat = new Runnable() {
        @Override public void run() {
            synchronized (Phone.class) {
                if (pending.isEmpty()) {
                    scheduled = false;
                    return;
                }
                for (JSONObject job : pending.values()) {
                    // silent counts when it is boolean true or the number 1.
                    if (!job.optBoolean("silent", false) && job.optInt("silent", 0) != 1) {
                        post(job);
                        break;
                    }
                }
                // It reschedules even when every pending job is silent, so the chain ends only
                // when pending is empty.
                timer.postDelayed(this, 10_000);
            }
        }
    };

    /**
     * Without a body it sends a GET, with one a JSON POST. It returns the parsed object on 200 and
     * a signedOut:true object on 401 or 403, and throws IOException otherwise. It blocks, so call
     * it off the main thread.
     */
    static JSONObject api(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HOME + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "KonturElectrician/7");
            String cookie = CookieManager.getInstance().getCookie(HOME);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Origin", HOME);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // A null key is the status line. Only cookies with the __Host-kontur= prefix are
                // stored, and flush writes them to disk.
                if (header.getKey() == null || !"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String item : header.getValue())
                    if (item.startsWith("__Host-kontur=")) {
                        CookieManager.getInstance().setCookie(HOME, item);
                        CookieManager.getInstance().flush();
                    }
            }
            if (status == 401 || status == 403) return new JSONObject().put("signedOut", true);
            if (status != 200) throw new IOException("HTTP " + status);
            try (BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                for (String line; (line = input.readLine()) != null; ) text.append(line);
                return new JSONObject(text.toString());
            }
        } finally {
            connection.disconnect();
        }
    }

    static void authRequired(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is recreated on each call, and setOnlyAlertOnce keeps repeats silent while
        // the notification is still showing.
        manager.createNotificationChannel(new NotificationChannel("session_access", "Нужен вход в приложение", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent tap = PendingIntent.getActivity(context, 74,
            new Intent(context, Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, "session_access")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Контур · нужно войти снова")
            .setContentText("Откройте приложение. Без входа новые заявки могут не поступать.")
            .setContentIntent(tap).setOnlyAlertOnce(true).setAutoCancel(true).build();
        manager.notify(74, notification);
    }

    static void authRestored(Context context) {
        context.getSystemService(NotificationManager.class).cancel(74);
    }

    /**
     * The tag is owner plus job id under id 42, so a repost replaces the job's own notification. A
     * non-silent job sounds on every repost, and the data URI gives each job its own
     * PendingIntent.
     */
    private static void post(JSONObject job) {
        String id = job.optString("id");
        Intent intent = new Intent(app, Main.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setData(Uri.parse("kontur:job/" + id)).putExtra("job", id);
        PendingIntent tap = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(app, job.optBoolean("silent", false) || job.optInt("silent", 0) == 1 ? "planned_jobs" : "electrician_jobs")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Назначена заявка " + job.optString("number"))
            .setContentText(job.optString("address"))
            .setOnlyAlertOnce(job.optBoolean("silent", false) || job.optInt("silent", 0) == 1)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(false)
            .setContentIntent(tap);
        app.getSystemService(NotificationManager.class).notify(owner + id, 42, builder.build());
    }

    /**
     * Callers must hold the class lock. Cancelling uses the stored job's id, which differs from
     * the key when assignmentKey is set.
     */
    private static void remove(String key) {
        JSONObject job = pending.remove(key);
        if (job != null) app.getSystemService(NotificationManager.class).cancel(owner + job.optString("id"), 42);
        if (pending.isEmpty()) {
            timer.removeCallbacks(repeat);
            scheduled = false;
        }
    }

    static synchronized void clear() {
        for (String key : new ArrayList<>(pending.keySet())) remove(key);
    }

    /**
     * Marks the job handled for good in per-email preferences, so notifyJobs skips it later. It is
     * removed from pending only for the current owner.
     */
    static synchronized void handled(Context context, String email, String id) {
        SharedPreferences state = context.getSharedPreferences("handled:" + email, Context.MODE_PRIVATE);
        if (!state.getBoolean(id, false)) state.edit().putBoolean(id, true).apply();
        if (owner.equals(email)) remove(id);
    }

    static synchronized void notifyJobs(Context context, JSONObject response) throws Exception {
        app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("electrician_jobs", "Новые заявки", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("planned_jobs", "Плановые заявки", NotificationManager.IMPORTANCE_LOW));
        String email = response.getString("email");
        // Tags include owner, so the old account's alerts are cleared before owner changes.
        if (!owner.equals(email)) {
            clear();
            owner = email;
        }
        // Disabled notifications empty pending, which also stops the repeat chain.
        if (!app.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            clear();
            return;
        }
        SharedPreferences state = context.getSharedPreferences("handled:" + email, Context.MODE_PRIVATE);
        Set<String> current = new HashSet<>();
        JSONArray jobs = response.getJSONArray("jobs");
        for (int index = 0; index < jobs.length(); index += 1) {
            JSONObject job = jobs.getJSONObject(index);
            String key = job.optString("assignmentKey", job.getString("id"));
            if (state.getBoolean(key, false)) continue;
            current.add(key);
            // put refreshes the stored data, but only a new key posts at once; a known job shows
            // changed data at its next repeat.
            JSONObject old = pending.put(key, job);
            if (old == null) post(job);
        }
        // Keys are copied first because remove changes the map during the loop.
        for (String key : new ArrayList<>(pending.keySet()))
            if (!current.contains(key)) remove(key);
        // Starts a repeat chain 10 seconds after the first pending job arrives.
        if (!pending.isEmpty() && !scheduled) {
            scheduled = true;
            timer.postDelayed(repeat, 10_000);
        }
    }
}
