/*
 * Tests job alerts, posted with id 42 and tagged with the email plus the job id. Urgent jobs go to
 * one channel and planned jobs to another. A cancelled urgent alert comes back, a job closed on
 * the site is removed at the next poll, and opening Main with the job's id removes it for good. An
 * expired session cookie makes the message service post an untagged notice with id 74. Each test
 * gets a new Site and ends by clearing Phone and stopping the site.
 */
package ru.brirolor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class JobAlertsTest {
    static final String EMAIL = "ivan@kontur.example";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Site site;

    @Before public void start() throws Exception {
        site = new Site();
        // Tags start with this email, and Main.job marks jobs handled under it.
        app.getSharedPreferences("chat-notifications", 0).edit().putString("email", EMAIL).apply();
    }

    @After public void stop() {
        Phone.clear();
        site.stop();
    }

    // The message service's worker polls at once; it is stopped after that first poll.
    Notification serviceFinds(String tag, int id) throws Exception {
        ServiceController<ChatNotifications> service = Robolectric.buildService(ChatNotifications.class).create().startCommand(0, 1);
        Notification found = null;
        // Checks every 100 ms, up to 100 times or about 10 s, then destroys the service whether or
        // not the notification appeared.
        for (int wait = 0; wait < 100 && (found = MessageAlertsTest.find(manager, tag, id)) == null; wait += 1) Thread.sleep(100);
        service.destroy();
        return found;
    }

    void poll() throws Exception {
        // One poll on the test thread, without the service: fetch the job list and hand it
        // straight to notifyJobs.
        Phone.notifyJobs(app, Phone.api("/api/jobs", null));
    }

    @Test public void assignedJobsAlertUntilHandledOrClosed() throws Exception {
        site.signIn(EMAIL);
        String urgent = site.assign(EMAIL, "Z-101", false);
        assertEquals("electrician_jobs", serviceFinds(EMAIL + urgent, 42).getChannelId());
        // Dismissing is not enough: after 10 s of main-looper time the urgent alert is posted
        // again.
        manager.cancel(EMAIL + urgent, 42);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(MessageAlertsTest.find(manager, EMAIL + urgent, 42));

        String planned = site.assign(EMAIL, "P-7", true);
        poll();
        assertEquals("planned_jobs", MessageAlertsTest.find(manager, EMAIL + planned, 42).getChannelId());
        // Closing the planned job on the site removes its alert at the next poll.
        site.server.close(planned);
        poll();
        assertNull(MessageAlertsTest.find(manager, EMAIL + planned, 42));

        // Main's job(intent) marks the urgent job handled and removes its alert; the next poll
        // must not repost it.
        Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("job", urgent)).setup();
        assertNull(MessageAlertsTest.find(manager, EMAIL + urgent, 42));
        poll();
        assertNull(MessageAlertsTest.find(manager, EMAIL + urgent, 42));
    }

    @Test public void expiredSessionShowsSignInNotice() throws Exception {
        // With this cookie value, the service's first poll posts the sign-in notice.
        CookieManager.getInstance().setCookie(Phone.HOME, "__Host-kontur=expired");
        assertNotNull(serviceFinds(null, 74));
    }
}
