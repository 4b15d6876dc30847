/*
 * Drives Main in Robolectric through its Kontur bridge and its chrome client, without a real page.
 * The tests cover the loaded URL and both interfaces, sign-in storage and Readiness's
 * system-screen buttons, a QR result reaching konturNative, and camera capture through CameraFile.
 * They also check that an active voice recording blocks update offers. Each test starts from a
 * fresh Main built in open, already resumed. Results sent to the page are read back as the last
 * JavaScript the WebView evaluated.
 */
package ru.brirolor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<Main> controller;
    Main main;
    ShadowWebView web;
    Main.Bridge bridge;

    @Before public void open() {
        // setup runs through onResume, so Main.foreground is already true when each test begins.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // Main sets its WebView as the content view, so it is the first child of
        // android.R.id.content.
        web = shadowOf((WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
        bridge = (Main.Bridge) web.getJavascriptInterface("Kontur");
    }

    /**
     * Main.page wraps each JSON object as window.konturNative(...), so tests search this string
     * for the JSON.
     */
    String page() {
        return web.getLastEvaluatedJavascript();
    }

    /**
     * Looks only at the direct children of the view two levels below the content view; a label
     * that is missing fails the test with an AssertionError naming it.
     */
    static Button button(Activity activity, String label) {
        ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        }
        throw new AssertionError(label);
    }

    @Test public void pageGetsBothInterfaces() {
        assertEquals(BuildConfig.SERVER_URL, web.getLastLoadedUrl());
        ChatVisibility visibility = (ChatVisibility) web.getJavascriptInterface("ChatVisibility");
        assertTrue(visibility.isActive());
        // isActive follows Main's pause and resume, which set Main.foreground.
        controller.pause();
        assertFalse(visibility.isActive());
        controller.resume();
        assertTrue(visibility.isActive());
    }

    @Test public void signInOpensReadinessAndItsSystemScreens() {
        // The phone is not ready here, so signedIn opens Readiness instead of starting the message
        // service.
        bridge.signedIn("t-1", "anna@kontur.example");
        assertEquals("t-1", app.getSharedPreferences("chat-notifications", 0).getString("token", ""));
        assertEquals("anna@kontur.example", app.getSharedPreferences("chat-notifications", 0).getString("email", ""));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Readiness.class.getName(), opened.getComponent().getClassName());

        Readiness readiness = Robolectric.buildActivity(Readiness.class, opened).setup().get();
        button(readiness, "Разрешить фоновую связь").performClick();
        Intent battery = shadowOf(readiness).getNextStartedActivity();
        // The battery request must name this app's own package as a package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        button(readiness, "Если сообщения всё ещё не приходят").performClick();
        // This button is looked up only after the previous click; it must open the app's details
        // screen in settings.
        button(readiness, "Открыть настройки телефона").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(readiness).getNextStartedActivity().getAction());
    }

    @Test public void qrResultReachesThePage() {
        bridge.scanQr();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QrScanner.class.getName(), scan.getComponent().getClassName());
        // receiveResult calls onActivityResult with the QR request code, which hands SCAN_RESULT
        // to the page.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "KONTUR-42"));
        assertTrue(page(), page().contains("{\"qr\":\"KONTUR-42\"}"));
    }

    @Test public void captureReturnsTheCameraFile() {
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // Capture is enabled, so Main asks CameraFile for a file and uses ACTION_IMAGE_CAPTURE
        // instead of createIntent.
        web.getWebChromeClient().onShowFileChooser(null, chosen::set, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".camera", photo.getAuthority());
        // The result carries no data: with capture, Main returns the file it made earlier whenever
        // the result is RESULT_OK.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(photo, chosen.get()[0]);
    }

    @Test public void voiceReportsStartedThenTooShort() {
        // With the permission already granted, startVoice records at once instead of requesting it
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startVoice("v1");
        assertTrue(page(), page().contains("\"state\":\"started\""));
        assertFalse(main.canOfferUpdates());
        bridge.finishVoice(true);
        // Finishing right after starting yields the too-short error, and the recording is no
        // longer active, so updates may be offered again.
        assertTrue(page(), page().contains("\"id\":\"v1\",\"state\":\"error\",\"error\":\"Запись слишком короткая"));
        assertTrue(main.canOfferUpdates());
    }
}
