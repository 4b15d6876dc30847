/*
 * These Robolectric tests cover the update path. UpdateJob downloads and checks the release the
 * server publishes, caches it as update.apk and posts an untagged notice with id UpdateJob.NOTICE.
 * UpdateResult reacts to the installer's status broadcast. Main's JavaScript bridge offers the
 * update in a dialog and starts an install intent for a content URI. Setup makes the package
 * manager describe both cache file names as the served archive, carrying the installed app's
 * signature.
 */
package ru.brirolor.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * This is relative to the working directory. It lies in the folder the server publishes by
     * default, so downloaded bytes can be compared with this file.
     */
    static final Path RELEASE = Paths.get("target/apk/kontur-chat-1.2.3.apk");
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Site site;

    /**
     * Robolectric's archive parser can't check signing blocks, so the device's answer for the
     * cached files is the served archive as parsed, signed like the installed app.
     */
    @Before public void start() throws Exception {
        site = new Site();
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(RELEASE.toString(), 0);
        // The archive and the installed package get the same one-element array, so any signature
        // comparison between them matches.
        Signature[] signatures = { new Signature("3082") };
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        // Both cache names are registered, so an archive lookup on either path gives the prepared
        // answer.
        for (String name : new String[] { "update.part", "update.apk" })
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), name).getPath(), archive);
    }

    @After public void stop() {
        site.stop();
    }

    /**
     * Starts the job and waits at most 10 s for it to finish. It returns whether the job asked to
     * be rescheduled: the tests expect false after a good download and true after a checksum
     * mismatch.
     */
    boolean runJob() throws Exception {
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        job.onStartJob(null);
        for (int wait = 0; wait < 100 && !shadowOf(job).getIsJobFinished(); wait += 1) Thread.sleep(100);
        return shadowOf(job).getIsRescheduleNeeded();
    }

    boolean notice() {
        return MessageAlertsTest.find(manager, null, UpdateJob.NOTICE) != null;
    }

    /**
     * The broadcast is explicit to UpdateResult. Idling the main looper delivers it before the
     * caller's assertions run.
     */
    void installerReports(int status) {
        app.sendBroadcast(new Intent(app, UpdateResult.class).setAction("ru.brirolor.messenger.UPDATE_RESULT").putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Order matters here. The first run caches the exact release bytes and shows the notice.
     * Success then clears the notice and every "chat-update" preference, and failure brings the
     * notice back. After a second folder is published, a run must finish without rescheduling,
     * show no notice and leave no "ready" entry.
     */
    @Test public void backgroundJobPreparesTheUpdateAndTheInstallerReports() throws Exception {
        assertFalse(runJob());
        assertArrayEquals(Files.readAllBytes(RELEASE), Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
        assertTrue(notice());
        installerReports(PackageInstaller.STATUS_SUCCESS);
        assertFalse(notice());
        assertTrue(app.getSharedPreferences("chat-update", 0).getAll().isEmpty());
        installerReports(PackageInstaller.STATUS_FAILURE);
        assertTrue(notice());

        site.server.publish(Paths.get("target/apk-current"));
        assertFalse(runJob());
        assertFalse(notice());
        assertNull(app.getSharedPreferences("chat-update", 0).getString("ready", null));
    }

    /**
     * The checksum is computed when the folder is published, but downloads read the file as it is
     * later. Appending one byte afterwards makes the served bytes differ from the manifest's
     * SHA-256.
     */
    @Test public void wrongChecksumFailsTheRun() throws Exception {
        Path folder = Files.createTempDirectory("release");
        Path copy = Files.copy(RELEASE, folder.resolve(RELEASE.getFileName()));
        site.server.publish(folder);
        Files.write(copy, new byte[] { 1 }, java.nio.file.StandardOpenOption.APPEND);
        // A mismatch must ask for a reschedule and must leave neither a cached update.apk nor a
        // notice.
        assertTrue(runJob());
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
        assertFalse(notice());
    }

    @Test public void mainOffersTheUpdateAndTheInstallerOpensIt() throws Exception {
        // Lets the app request package installs, so the flow can reach the install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Assumes the WebView is the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((Main.Bridge) shadowOf(web).getJavascriptInterface("Kontur")).checkUpdates();
        AlertDialog offer = null;
        // Polls for up to 10 s for the offer dialog, idling the main looper each time so that work
        // posted from the background runs.
        for (int wait = 0; wait < 100 && (offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) == null; wait += 1) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = null;
        // The install activity may be started from posted work, so this waits in the same way for
        // the next started intent.
        for (int wait = 0; wait < 100 && (install = shadowOf(main).getNextStartedActivity()) == null; wait += 1) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://ru.brirolor.messenger.updates/update.apk", install.getDataString());
        // Asks the app's content provider for the type and the bytes, which must equal the release
        // file.
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(install.getData()));
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(RELEASE), in.readAllBytes());
        }
    }
}
