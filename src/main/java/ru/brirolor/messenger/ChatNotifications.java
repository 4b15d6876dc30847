/*
 * Runs a foreground service that keeps a low-importance ongoing notification up while one thread
 * polls the chat endpoint every 15 seconds and another checks for updates every 15 minutes. Each
 * poll reads the stored bearer token, fetches JSON and hands it to deliver. deliver posts one
 * notification per chat with unseen messages, tagged by owner and peer under id 82, and cancels
 * tags that are no longer active. Per-chat state (seen, posted, alerted, interval, quiet hours)
 * comes from ChatAlertSettings preferences, while the token, last poll time and set of shown tags
 * live in the "chat-notifications" preferences. The static pollOnce is also called by the watchdog
 * job.
 */
package ru.brirolor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatNotifications extends Service {
    /**
     * Channel id of the sounding message channel; deliver picks this or the quiet channel per
     * chat.
     */
    static final String MESSAGES = "chat_messages_chime_v1";

    /**
     * Creates the minimum-importance channel for the ongoing service notification, with no sound,
     * vibration or badge. Recreating a channel that already exists only updates its name and
     * description, so calling this on every start keeps whatever the user changed.
     */
    static void backgroundChannel(Context context) {
        NotificationChannel channel = new NotificationChannel("chat_background", "Фоновое соединение · служебное", NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("Можно отключить только этот канал: уведомления новых сообщений останутся включены.");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Opens the system settings page of the background channel alone, so the user can hide the
     * service notification without muting the message channels.
     */
    static Intent backgroundSettings(Context context) {
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, "chat_background");
    }

    /**
     * Tapping runs the caller's open intent, and the single action opens the background channel
     * settings through request code 202. VISIBILITY_SECRET keeps it off the lock screen, and no
     * sound plus setOnlyAlertOnce keep repeated startForeground calls silent.
     */
    static Notification backgroundNotification(Context context, PendingIntent open) {
        Intent channel = backgroundSettings(context);
        PendingIntent hide = PendingIntent.getActivity(context, 202, channel, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, "chat_background")
            .setSmallIcon(R.drawable.ic_connection)
            .setContentTitle("Контур Чат · фоновое соединение")
            .setContentText("Поддерживает доставку сообщений при закрытом экране")
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setSound(null).setDefaults(0)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Скрыть служебное", hide)
                .build());
        return builder.build();
    }

    /**
     * Creates both message channels: the high-importance one with the raw chime and vibration, and
     * the low-importance silent one used when no sound is due. The sound of a channel that already
     * exists cannot be changed by code, so a different chime needs a new channel id.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel chimes = new NotificationChannel(MESSAGES, "Сообщения Контур Чата", NotificationManager.IMPORTANCE_HIGH);
        chimes.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/chat_chime"), new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        chimes.enableVibration(true);
        manager.createNotificationChannel(chimes);
        NotificationChannel quiet = new NotificationChannel("chat_messages_quiet", "Сообщения · тихие часы", NotificationManager.IMPORTANCE_LOW);
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        manager.createNotificationChannel(quiet);
    }

    /**
     * Fixed-delay scheduling on a single thread means a slow poll delays the next one instead of
     * overlapping it; onDestroy shuts both executors down.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService updates = Executors.newSingleThreadScheduledExecutor();
    /**
     * onStartCommand can run many times on one instance, so started guards the one-time setup and
     * wake keeps the partial wake lock acquired there.
     */
    private boolean started;
    private PowerManager.WakeLock wake;

    /**
     * Started-only service; binding returns null.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every start recreates the channels and calls startForeground with id 81 first, because a
     * service started through startForegroundService must enter the foreground promptly. On API 34
     * and above the special-use type is passed explicitly. The watchdog is scheduled on each call.
     * The wake lock and both schedules are created only on the first call.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        backgroundChannel(this);
        channels(this);
        Intent open = new Intent(this, Main.class).putExtra("chat", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 81 with FLAG_UPDATE_CURRENT makes repeated starts reuse one PendingIntent
        // and refresh its extras.
        PendingIntent launch = PendingIntent.getActivity(this, 81, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = backgroundNotification(this, launch);
        if (Build.VERSION.SDK_INT >= 34) startForeground(81, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(81, notification);
        ChatWatchdog.schedule(this);
        if (!started) {
            started = true;
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KonturChat:messages");
            wake.acquire();
            // An initial delay of 0 polls at once, then polls again 15 seconds after each poll
            // ends.
            worker.scheduleWithFixedDelay(this::poll, 0, 15, TimeUnit.SECONDS);
            updates.scheduleWithFixedDelay(() -> {
                try {
                    // Exceptions are swallowed here because a periodic task that throws is never
                    // run again by the executor.
                    if (UpdateJob.prepare(this) != null) UpdateJob.notifyReady(this, null);
                } catch (Exception ignored) {
                }
            }, 0, 15, TimeUnit.MINUTES);
        }
        // START_STICKY makes the system recreate a killed service and call onStartCommand again,
        // possibly with a null intent.
        return START_STICKY;
    }

    private void poll() {
        pollOnce(this);
        try {
            JSONObject jobs = Phone.api("/api/jobs", null);
            if (jobs.optBoolean("signedOut")) Phone.authRequired(this);
            else Phone.notifyJobs(this, jobs);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs one blocking network poll and must be called off the main thread; it is static so the
     * watchdog can use it without a running service. It returns quietly without a token, on any
     * status other than 200, 401 or 403, and on any exception. lastPoll is written only after the
     * body parses as JSON.
     */
    static void pollOnce(Context context) {
        HttpURLConnection connection = null;
        try {
            SharedPreferences sessions = context.getSharedPreferences("chat-notifications", MODE_PRIVATE);
            String token = sessions.getString("token", "");
            if (token.isEmpty()) return;
            connection = (HttpURLConnection) new URL("https://messenger.example/api/chat-notifications").openConnection();
            // Redirects are not followed, so a 3xx status falls into the non-200 return.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = connection.getResponseCode();
            // On a rejected token it shows the sign-in notification and removes the token, so
            // later polls stop at the empty check. It then stops this service. cancel(82) without
            // a tag only matches an untagged notification, so it leaves the tagged chat
            // notifications.
            if (status == 401 || status == 403) {
                Phone.authRequired(context);
                sessions.edit().remove("token").apply();
                context.getSystemService(NotificationManager.class).cancel(82);
                context.stopService(new Intent(context, ChatNotifications.class));
                return;
            }
            if (status != 200) return;
            StringBuilder text = new StringBuilder();
            // Lines are joined without separators. For JSON this loses nothing, because raw line
            // breaks can only occur between tokens.
            try (BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = input.readLine()) != null) text.append(line);
            }
            JSONObject response = new JSONObject(text.toString());
            sessions.edit().putLong("lastPoll", System.currentTimeMillis()).apply();
            deliver(context, response);
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The email from the response, or else the stored one, scopes both tags and per-chat
     * preferences. A chat stays active while latest is above its seen mark. Its notification is
     * reposted when latest is above posted, or when the repeat interval has passed outside quiet
     * hours. Finally, tags shown last round but not active now are cancelled, and the stored set
     * is replaced.
     */
    static void deliver(Context context, JSONObject response) {
        SharedPreferences sessions = context.getSharedPreferences("chat-notifications", MODE_PRIVATE);
        String email = response.optString("email", sessions.getString("email", ""));
        channels(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(82);
        // With notifications disabled it returns before the stored tag set is touched, so the
        // previous round's tags are kept.
        if (!manager.areNotificationsEnabled()) return;
        JSONArray chats = response.optJSONArray("chats");
        // A missing or non-array chats field also returns early and leaves the shown notifications
        // unchanged.
        if (chats == null) return;
        Set<String> active = new HashSet<>();
        Calendar now = Calendar.getInstance();
        // Local time in minutes since midnight, e.g. 22:30 gives 22*60+30 = 1350, passed to the
        // quiet-hours check.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        long current = System.currentTimeMillis();
        for (int i = 0; i < chats.length(); i += 1) {
            JSONObject chat = chats.optJSONObject(i);
            if (chat == null) continue;
            String peer = chat.optString("peer");
            // The tag holds owner and peer, so the same peer seen under two accounts gets two
            // separate notifications.
            String key = "chat:" + email + ":" + peer;
            long latest = chat.optLong("latest");
            SharedPreferences preferences = ChatAlertSettings.prefs(context, email, peer);
            // A chat read through latest is left out of active, so its notification is cancelled
            // after the loop. A missing latest reads as 0 and is always skipped, since seen
            // defaults to 0.
            if (latest <= preferences.getLong("seen", 0)) continue;
            active.add(key);
            boolean quiet = ChatAlertSettings.quiet(preferences, minutes);
            boolean fresh = latest > preferences.getLong("posted", 0);
            int repeatMinutes = preferences.getInt("interval", 5);
            // With interval 5 the threshold is 300,000 ms: 290,000 ms after the last alert gives
            // no repeat, and 300,000 ms gives one. An interval of 0 or less turns repeats off.
            boolean repeated = repeatMinutes > 0 && current - preferences.getLong("alerted", 0) >= repeatMinutes * 60_000L;
            // Sound only outside quiet hours, for new messages or when the repeat interval has passed
            boolean sound = !quiet && (fresh || repeated);
            // Nothing new and no sound due, e.g. a repeat during quiet hours, leaves the existing
            // notification as it is.
            if (!fresh && !sound) continue;
            Intent open = new Intent(context, Main.class)
                .putExtra("chat", true)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every chat uses request code 82 and an equal intent, so all chats share one
            // PendingIntent.
            PendingIntent tap = PendingIntent.getActivity(context, 82, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A fresh message during quiet hours is still posted, but on the silent channel.
            String channel = sound ? MESSAGES : "chat_messages_quiet";
            Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(chat.optString("name", "Контур Чат"))
                .setContentText(chat.optString("text"))
                .setStyle(new Notification.BigTextStyle().bigText(chat.optString("text")))
                .setNumber(chat.optInt("total"))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(tap)
                .setAutoCancel(false);
            // Each action is a broadcast to ChatAction carrying owner, peer and latest.
            // PendingIntent equality ignores extras, so the data URI holds the operation and the
            // encoded email:peer:latest. This keeps the request-code-0 intents apart per chat,
            // message and operation, instead of letting FLAG_UPDATE_CURRENT overwrite one shared
            // intent.
            String[] operations = {"read", "seen"};
            for (String operation : operations) {
                Intent action = new Intent(context, ChatAction.class)
                    .setAction(operation)
                    .setData(Uri.parse("kontur-chat-action://" + operation + "/" + Uri.encode(email + ":" + peer + ":" + latest)))
                    .putExtra("owner", email)
                    .putExtra("peer", peer)
                    .putExtra("through", latest);
                builder.addAction(new Notification.Action.Builder(
                    null,
                    operation.equals("read") ? "Прочитано" : "Увидел",
                    PendingIntent.getBroadcast(context, 0, action, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                ).build());
            }
            // The peer goes into the data URI for the same reason, so each chat gets its own
            // settings PendingIntent.
            Intent settings = new Intent(context, ChatAlertSettings.class)
                .setData(Uri.parse("kontur-chat-settings:" + Uri.encode(peer)))
                .putExtra("peer", peer)
                .putExtra("name", chat.optString("name"));
            builder.addAction(new Notification.Action.Builder(
                null,
                "Настроить",
                PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            ).build());
            // The same tag and id replace the chat's earlier notification instead of stacking a
            // new one.
            manager.notify(key, 82, builder.build());
            // Storing posted makes the next poll see fresh as false. alerted moves only when sound
            // played, so the repeat interval counts from the last audible alert.
            SharedPreferences.Editor state = preferences.edit().putLong("posted", latest);
            if (sound) state.putLong("alerted", current);
            state.apply();
        }
        // Cancels chats that were shown last round but were skipped as seen or missing this time.
        Set<String> previous = sessions.getStringSet("notifications", Collections.emptySet());
        for (String key : previous) if (!active.contains(key)) manager.cancel(key, 82);
        sessions.edit().putStringSet("notifications", active).apply();
    }

    /**
     * shutdownNow interrupts a poll in progress; the wake lock is released only if it is still
     * held.
     */
    @Override public void onDestroy() {
        worker.shutdownNow();
        updates.shutdownNow();
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }
}
