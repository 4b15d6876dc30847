/*
 * The launcher activity: shows the chat site in a WebView and joins it to the native parts. The
 * page gets ChatVisibility and the "Kontur" bridge; everything native hands back to the page goes
 * through one page function, konturNative, called with one JSON object. The file chooser offers the
 * camera through CameraFile when the page asks for capture. On create the update job is scheduled
 * and the message service started when a token is stored and the phone is ready.
 */
package ru.brirolor.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

public class Main extends Activity {
    /**
     * True between onResume and onPause; read by ChatVisibility and UpdateJob.
     */
    static volatile boolean foreground;
    private static final int FILES = 1, QR = 2, VOICE = 3;
    private WebView web;
    private AudioCapture voice;
    private AppUpdate update;
    private ValueCallback<Uri[]> files;
    private Uri photo;
    private String voiceId;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new ChatVisibility(this), "ChatVisibility");
        web.addJavascriptInterface(new Bridge(), "Kontur");
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                try {
                    photo = params.isCaptureEnabled() ? CameraFile.create(Main.this) : null;
                    Intent intent = photo == null ? params.createIntent() : new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, photo)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, FILES);
                    if (files != null) files.onReceiveValue(null);
                    files = callback;
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        setContentView(web);
        web.loadUrl(BuildConfig.SERVER_URL);
        voice = new AudioCapture(this, this::page);
        update = new AppUpdate(this);
        UpdateJob.schedule(this);
        if (!prefs().getString("token", "").isEmpty() && Readiness.ready(this)) startMessages();
        job(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        job(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        update.resume();
    }

    @Override protected void onPause() {
        foreground = false;
        update.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (voice.active()) voice.finish(false);
        super.onDestroy();
    }

    /**
     * Called by AppUpdate: no offer dialog while a voice message is being recorded.
     */
    boolean canOfferUpdates() {
        return !voice.active();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("chat-notifications", MODE_PRIVATE);
    }

    private void startMessages() {
        try {
            startForegroundService(new Intent(this, ChatNotifications.class));
        } catch (RuntimeException ignored) {
        }
    }

    // A job notification opens Main with the job's id: it is handled for good and the page shows it.
    private void job(Intent intent) {
        String id = intent == null ? null : intent.getStringExtra("job");
        if (id == null) return;
        Phone.handled(this, prefs().getString("email", ""), id);
        try {
            page(new JSONObject().put("job", id));
        } catch (Exception ignored) {
        }
    }

    private void page(JSONObject value) {
        runOnUiThread(() -> web.evaluateJavascript("window.konturNative && window.konturNative(" + value + ")", null));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == FILES && files != null) {
            Uri[] chosen = photo != null ? (result == RESULT_OK ? new Uri[] { photo } : null)
                : WebChromeClient.FileChooserParams.parseResult(result, data);
            files.onReceiveValue(chosen);
            files = null;
        } else if (request == QR && result == RESULT_OK && data != null) {
            try {
                page(new JSONObject().put("qr", data.getStringExtra("SCAN_RESULT")));
            } catch (Exception ignored) {
            }
        }
    }

    // Whatever the answer, recording starts; without the permission AudioCapture reports its error.
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == VOICE && voiceId != null) {
            voice.start(voiceId);
            voiceId = null;
        }
    }

    /**
     * The methods the page calls as window.Kontur; they run on the WebView's bridge thread, so UI
     * work goes to the UI thread.
     */
    final class Bridge {
        @JavascriptInterface public void signedIn(String token, String email) {
            prefs().edit().putString("token", token).putString("email", email).apply();
            Phone.authRestored(Main.this);
            runOnUiThread(() -> {
                if (Readiness.ready(Main.this)) startMessages();
                else startActivity(new Intent(Main.this, Readiness.class));
            });
        }

        @JavascriptInterface public void readiness() {
            runOnUiThread(() -> startActivity(new Intent(Main.this, Readiness.class)));
        }

        @JavascriptInterface public void checkUpdates() {
            runOnUiThread(update::checkNow);
        }

        @JavascriptInterface public void scanQr() {
            runOnUiThread(() -> startActivityForResult(new Intent(Main.this, QrScanner.class), QR));
        }

        @JavascriptInterface public void startVoice(String id) {
            runOnUiThread(() -> {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    voice.start(id);
                } else {
                    voiceId = id;
                    requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, VOICE);
                }
            });
        }

        @JavascriptInterface public void voiceLevel() {
            runOnUiThread(voice::level);
        }

        @JavascriptInterface public void finishVoice(boolean send) {
            runOnUiThread(() -> voice.finish(send));
        }
    }
}
