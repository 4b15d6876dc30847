/*
 * Stand-in for the phone's launcher and system, run under Robolectric (the host): it starts the
 * stub server, opens Main as the launcher icon does, plays the page's sign-in bridge call when
 * -Demail is given, starts the services the app asks for, keeps the main looper running for
 * -Dseconds and prints what the app posts and shows.
 */
package ru.brirolor.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import example.StubServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs under RobolectricTestRunner, so Android classes and the main looper are simulated on the
 * host JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        // The server starts before anything in the app runs, and the finally block stops it even
        // when the run throws.
        StubServer server = new StubServer();
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The intent the launcher icon sends, so Main sees the same action and categories as
            // on a phone.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup runs create, start and resume, so onCreate loads the page and may start the
            // message service.
            Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
            // Main's WebView is its content view, so it is the first child of
            // android.R.id.content.
            WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Main shows " + shadowOf(web).getLastLoadedUrl());
            // Sign-in is played only when -Demail is set and not empty.
            String email = System.getProperty("email", "");
            if (!email.isEmpty()) {
                // What the site does at sign-in: its session cookie, then the page's bridge call.
                JSONObject account = server.login(email);
                // The cookie goes first, as on the site. signedIn then stores the token and email,
                // and either starts messages or opens Readiness.
                CookieManager.getInstance().setCookie(Phone.HOME, "__Host-kontur=" + account.getString("session"));
                ((Main.Bridge) shadowOf(web).getJavascriptInterface("Kontur")).signedIn(account.getString("token"), email);
                System.out.println("signed in as " + email);
            }
            // Holds "tag#id" → "title: text" from the last pass, so only changes are printed.
            Map<String, String> shown = new HashMap<>();
            Dialog dialog = null;
            // Run length comes from -Dseconds (default 20); -Dseconds=5 ends the loop 5000 ms
            // after this line.
            long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
            while (System.currentTimeMillis() < end) {
                // Each pass moves the simulated clock 500 ms and runs whatever is due. The real
                // sleep lets background threads, such as the server's, make progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(500);
                // Activities started from the application and from Main are recorded apart, so
                // both lists are drained; each intent is printed once.
                for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                    System.out.println("opens " + started);
                for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
                    System.out.println("opens " + started);
                // Robolectric only records a started service. ChatNotifications alone is actually
                // created and sent a start command; any other service is only printed.
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    System.out.println("starts " + started);
                    if (started.getComponent().getClassName().equals(ChatNotifications.class.getName()))
                        Robolectric.buildService(ChatNotifications.class, started).create().startCommand(0, 1);
                }
                Map<String, String> now = new HashMap<>();
                // A notification posted without a tag prints as "null#<id>".
                for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications())
                    now.put(posted.getTag() + "#" + posted.getId(), posted.getNotification().extras.getCharSequence("android.title")
                        + ": " + posted.getNotification().extras.getCharSequence("android.text"));
                // A notification is printed when it is new, or when its title or text has changed.
                for (Map.Entry<String, String> entry : now.entrySet())
                    if (!entry.getValue().equals(shown.get(entry.getKey()))) System.out.println("notification " + entry.getKey() + " " + entry.getValue());
                // A key missing from this pass has been cancelled since the last pass.
                for (String key : shown.keySet()) if (!now.containsKey(key)) System.out.println("notification " + key + " removed");
                shown = now;
                // Prints only a dialog not printed before. The assignment inside the condition
                // records the latest dialog, and a null one is stored but not printed.
                if (ShadowDialog.getLatestDialog() != dialog && (dialog = ShadowDialog.getLatestDialog()) != null)
                    System.out.println("dialog " + shadowOf(dialog).getTitle());
            }
        } finally {
            server.stop();
        }
    }
}
