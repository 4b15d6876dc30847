/*
 * Tests the per-chat alert settings screen by opening it from the "Настроить" action of a
 * delivered chat notification. Saved values must change the channel or suppress the next
 * ChatNotifications.deliver call for that chat. Deliveries are fed hand-built chat JSON rather
 * than polled. The quiet-hours check is tested on its own, for a window that crosses midnight and
 * for one that does not.
 */
package ru.brirolor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatAlertSettingsTest {
    static final String TAG = "chat:anna@kontur.example:boris@kontur.example";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * getSavedIntent gives back the Intent inside the action's PendingIntent, so the screen gets
     * the same peer and name extras as on the phone; null when there is no such action.
     */
    ChatAlertSettings open() {
        for (Notification.Action action : MessageAlertsTest.find(manager, TAG, 82).actions)
            if ("Настроить".contentEquals(action.title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                return Robolectric.buildActivity(ChatAlertSettings.class, intent).setup().get();
            }
        return null;
    }

    /**
     * Local time plus an offset, wrapped into the day: at 23:50, +30 gives (1430+30+1440)%1440 =
     * 20, "00:20"; at 00:00, -1 gives 1439, "23:59". The added 1440 keeps negative offsets from
     * going below zero.
     */
    static String shifted(int minutes) {
        Calendar now = Calendar.getInstance();
        return ChatAlertSettings.time((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes + 1440) % 1440);
    }

    /**
     * One unread chat from Boris to Anna whose newest message id is latest.
     */
    static void chat(long latest, String text) throws Exception {
        ChatNotifications.deliver(RuntimeEnvironment.getApplication(), new org.json.JSONObject()
            .put("email", "anna@kontur.example").put("chats", new org.json.JSONArray().put(new org.json.JSONObject()
                .put("peer", "boris@kontur.example").put("name", "Борис").put("text", text).put("latest", latest).put("total", 1))));
    }

    @Test public void savedSettingsChangeTheNextDelivery() throws Exception {
        // The screen's owner() reads this email, so its saves land in the same preferences that
        // deliver reads.
        app.getSharedPreferences("chat-notifications", 0).edit().putString("email", "anna@kontur.example").apply();
        chat(1, "Привет");
        ChatAlertSettings screen = open();
        assertEquals("5", screen.interval.getText().toString());
        assertEquals("23:00", screen.start.getText().toString());
        assertEquals("08:00", screen.end.getText().toString());
        // An empty interval fails to parse: a toast, no finish, and the stored interval is still
        // the default 5.
        screen.interval.setText("");
        screen.save();
        assertFalse(screen.isFinishing());
        assertEquals("Укажите интервал числом и время как ЧЧ:ММ", ShadowToast.getTextOfLatestToast());
        assertEquals(5, ChatAlertSettings.prefs(app, "anna@kontur.example", "boris@kontur.example").getInt("interval", 5));

        // A window from a minute ago to 30 minutes ahead holds the current minute, so message 2
        // goes to the quiet channel.
        screen.interval.setText("0");
        screen.start.setText(shifted(-1));
        screen.end.setText(shifted(30));
        screen.save();
        assertTrue(screen.isFinishing());
        chat(2, "Ты где?");
        assertEquals("chat_messages_quiet", MessageAlertsTest.find(manager, TAG, 82).getChannelId());

        // A window 60 to 90 minutes ahead no longer holds the current minute.
        screen = open();
        screen.start.setText(shifted(60));
        screen.end.setText(shifted(90));
        screen.save();
        // After the cancel, delivering id 2 again posts nothing. Message 3 posts on the chime
        // channel, since the quiet hours no longer hold.
        manager.cancel(TAG, 82);
        chat(2, "Ты где?");
        assertNull(MessageAlertsTest.find(manager, TAG, 82));
        chat(3, "Ответь");
        assertEquals("chat_messages_chime_v1", MessageAlertsTest.find(manager, TAG, 82).getChannelId());
    }

    /**
     * Default 23:00-08:00 wraps midnight, so 22:59 and 08:00 fall outside it. For 13:00-14:00 the
     * end is excluded as well.
     */
    @Test public void quietHoursMayCrossMidnight() {
        SharedPreferences chat = ChatAlertSettings.prefs(app, "anna@kontur.example", "boris@kontur.example");
        assertTrue(ChatAlertSettings.quiet(chat, 23 * 60));
        assertTrue(ChatAlertSettings.quiet(chat, 7 * 60 + 59));
        assertFalse(ChatAlertSettings.quiet(chat, 8 * 60));
        assertFalse(ChatAlertSettings.quiet(chat, 22 * 60 + 59));
        chat.edit().putInt("quietStart", 13 * 60).putInt("quietEnd", 14 * 60).apply();
        assertTrue(ChatAlertSettings.quiet(chat, 13 * 60 + 30));
        assertFalse(ChatAlertSettings.quiet(chat, 14 * 60));
        assertFalse(ChatAlertSettings.quiet(chat, 23 * 60 + 30));
    }
}
