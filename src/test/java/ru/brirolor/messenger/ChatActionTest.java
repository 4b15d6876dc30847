/*
 * Exercises ChatAction through the buttons of a real chat notification, tagged "chat:" plus owner
 * and peer with id 82, posted by ChatNotifications.pollOnce against a Site stub. "Увидел" only
 * removes the notification and sets the local seen mark, so a later poll does not bring back the
 * same message while the site still counts the chat. "Прочитано" also clears the chat on the site,
 * in the background. A newer message posts the notification again. Each test starts a new Site and
 * stops it afterwards.
 */
package ru.brirolor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatActionTest {
    /**
     * Built the same way ChatAction builds the tag it cancels, "chat:" + owner + ":" + peer, for
     * owner Anna and peer Boris.
     */
    static final String TAG = "chat:anna@kontur.example:boris@kontur.example";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Site site;
    String anna, boris;

    @Before public void start() throws Exception {
        site = new Site();
        boris = site.signIn("boris@kontur.example");
        anna = site.signIn("anna@kontur.example");
        // Anna's token is the one stored, so every pollOnce below fetches Anna's chats.
        app.getSharedPreferences("chat-notifications", 0).edit().putString("token", anna).putString("email", "anna@kontur.example").apply();
    }

    @After public void stop() {
        site.stop();
    }

    /**
     * The matching action's PendingIntent is sent, and idling the main looper runs ChatAction's
     * onReceive before the caller asserts.
     */
    void press(String title) throws Exception {
        for (Notification.Action action : MessageAlertsTest.find(manager, TAG, 82).actions)
            if (title.contentEquals(action.title)) action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void seenAndReadRemoveTheChatUntilANewerMessage() throws Exception {
        site.message(boris, "anna@kontur.example", "Первое");
        ChatNotifications.pollOnce(app);
        press("Увидел");
        assertNull(MessageAlertsTest.find(manager, TAG, 82));
        ChatNotifications.pollOnce(app);
        assertNull(MessageAlertsTest.find(manager, TAG, 82));
        // The one chat is still unread on the site, because "seen" never calls the server.
        assertEquals(1, site.chats(anna).getJSONArray("chats").length());

        site.message(boris, "anna@kontur.example", "Второе");
        ChatNotifications.pollOnce(app);
        assertNotNull(MessageAlertsTest.find(manager, TAG, 82));
        press("Прочитано");
        assertNull(MessageAlertsTest.find(manager, TAG, 82));
        // "read" reports from its own thread, so the check retries every 100 ms for up to 50
        // tries, about 5 s, until the chat list is empty.
        for (int wait = 0; wait < 50 && site.chats(anna).getJSONArray("chats").length() > 0; wait += 1) Thread.sleep(100);
        assertEquals(0, site.chats(anna).getJSONArray("chats").length());

        site.message(boris, "anna@kontur.example", "Третье");
        ChatNotifications.pollOnce(app);
        assertEquals("Третье", MessageAlertsTest.find(manager, TAG, 82).extras.getString(Notification.EXTRA_TEXT));
    }
}
