/*
 * These Robolectric tests cover chat alerts. Each test starts a fresh local server through Site,
 * signs users in there and seeds the "chat-notifications" preferences with a token and email. A
 * test then sends messages, runs either ChatNotifications.pollOnce or the ChatWatchdog job, and
 * inspects the NotificationManager's active notifications by tag and id. A chat alert is expected
 * under tag "chat:<own email>:<sender email>" with id 82. The sign-in prompt is expected untagged
 * with id 74.
 */
package ru.brirolor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageAlertsTest {
    /**
     * Field initialisers run once per test instance, so each test gets the Robolectric application
     * and notification service of its own sandbox.
     */
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Site site;

    /**
     * A new server per test keeps the in-memory accounts, tokens and messages from carrying over
     * between tests.
     */
    @Before public void start() throws Exception {
        site = new Site();
    }

    /**
     * The listening socket is released here, so the next test's Site can bind again.
     */
    @After public void stop() {
        site.stop();
    }

    /**
     * Gives the first active notification that matches both id and tag, or null. Objects.equals
     * lets a null tag match only an untagged notification. UpdateTest reuses this helper.
     */
    static Notification find(NotificationManager manager, String tag, int id) {
        for (StatusBarNotification posted : manager.getActiveNotifications())
            if (posted.getId() == id && java.util.Objects.equals(tag, posted.getTag())) return posted.getNotification();
        return null;
    }

    /**
     * Two unread messages from one sender must update a single notification rather than add a
     * second one. The server still counts both as unread, so the second poll expects total 2 and
     * the newer text.
     */
    @Test public void pollPostsOneNotificationPerChat() throws Exception {
        String token = site.signIn("anna@kontur.example");
        String boris = site.signIn("boris@kontur.example");
        // apply() updates the in-memory preferences at once, so the poll that follows in the same
        // process already sees the token.
        sessions().edit().putString("token", token).putString("email", "anna@kontur.example").apply();
        site.message(boris, "anna@kontur.example", "Привет");
        ChatNotifications.pollOnce(app);
        // The tag joins the signed-in user's email and the sender's email.
        Notification first = find(manager, "chat:anna@kontur.example:boris@kontur.example", 82);
        assertNotNull(first);
        assertEquals("Привет", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, first.number);
        site.message(boris, "anna@kontur.example", "Ты где?");
        ChatNotifications.pollOnce(app);
        Notification second = find(manager, "chat:anna@kontur.example:boris@kontur.example", 82);
        assertEquals("Ты где?", second.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, second.number);
    }

    /**
     * "expired" was never issued by this server, so it rejects the bearer token. The poll must
     * then post the untagged sign-in notice and drop the stored token.
     */
    @Test public void unknownTokenShowsSignInAndForgetsIt() {
        sessions().edit().putString("token", "expired").apply();
        ChatNotifications.pollOnce(app);
        assertNotNull(find(manager, null, 74));
        // The default is the empty string, so this passes whether the token was removed or
        // blanked.
        assertTrue(sessions().getString("token", "").isEmpty());
    }

    @Test public void watchdogJobPolls() throws Exception {
        String boris = site.signIn("boris@kontur.example");
        String token = site.signIn("anna@kontur.example");
        sessions().edit().putString("token", token).putString("email", "anna@kontur.example").apply();
        site.message(boris, "anna@kontur.example", "Срочно");
        ChatWatchdog watchdog = Robolectric.buildService(ChatWatchdog.class).create().get();
        // The test calls onStartJob with no parameters. A true return means the job goes on
        // working on another thread.
        assertTrue(watchdog.onStartJob(null));
        // Waits at most 100 × 100 ms = 10 s for the job to report that it finished.
        for (int wait = 0; wait < 100 && !shadowOf(watchdog).getIsJobFinished(); wait += 1) Thread.sleep(100);
        assertEquals("Срочно", find(manager, "chat:anna@kontur.example:boris@kontur.example", 82).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Mode 0 is MODE_PRIVATE. The tests seed this file, and the poller is expected to read it and
     * clear its token.
     */
    SharedPreferences sessions() {
        return app.getSharedPreferences("chat-notifications", 0);
    }
}
