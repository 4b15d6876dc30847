/*
 * Checks for a newer app build in the background, offers it in a dialog and hands the downloaded
 * package to the system installer. resume() and pause() track foreground state and limit checks to
 * one per hour. UpdateJob.prepare does the check; a null result is treated as already up to date,
 * otherwise its JSON describes the copy expected as update.apk in the cache. offer() shows the
 * dialog, and install() calls prepare again before installVerified() opens the installer or the
 * permission screen. The busy flag keeps the two background threads from overlapping, and their
 * results are applied through runOnUiThread.
 */
package ru.brirolor.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class AppUpdate {
  private final Activity activity;
  /**
   * resumed mirrors the activity's foreground state, manual marks a user-requested check whose
   * outcome must be reported by toast, and shown prevents stacking a second offer dialog.
   */
  private boolean resumed, manual, shown;
  /**
   * busy is true while a background prepare call runs; settingsReturn is set just before opening
   * the install-permission screen so the next resume() continues installing instead of checking.
   */
  private boolean busy, settingsReturn;
  /**
   * checked is the wall-clock start of the last check and drives the one-hour limit; remindAfter
   * is the earliest time offer() may show the dialog again.
   */
  private long checked, remindAfter;
  /**
   * ready is the package reported by the last successful check, or null when none is pending.
   */
  private File ready;
  private String version;

  AppUpdate(Activity activity) { this.activity = activity; }

  /**
   * Zeroing checked and remindAfter bypasses both the hourly limit and the six-hour snooze, so the
   * check runs at once unless one is already busy.
   */
  void checkNow() {
    manual = true;
    checked = 0;
    remindAfter = 0;
    toast("Проверяю обновления…");
    resume();
  }

  /**
   * Zeroing checked makes every return to the foreground start a fresh check rather than reuse the
   * last result.
   */
  void pause() { resumed = false; checked = 0; }

  void resume() {
    resumed = true;
    // Coming back from the permission screen skips the normal check and goes straight to
    // install(), which verifies the update again before opening the installer.
    if (settingsReturn) {
      settingsReturn = false;
      if (activity.getPackageManager().canRequestPackageInstalls()) install();
      else toast("Разрешение не выдано. Обновление можно установить позже.");
      return;
    }
    // A pending update found less than an hour ago is offered again without calling prepare.
    if (ready != null && System.currentTimeMillis() - checked < 3600000L) {
      offer();
      return;
    }
    // Otherwise at most one check starts per 3,600,000 ms; if checked is 1,000,000, nothing new
    // starts before 4,600,000.
    if (busy || System.currentTimeMillis() - checked < 3600000L) return;
    // checked and busy are set before the thread starts, so a resume() arriving meanwhile returns
    // at the guard above.
    checked = System.currentTimeMillis();
    busy = true;
    new Thread(() -> {
      try {
        // prepare blocks, so it runs on this worker thread.
        JSONObject copy = UpdateJob.prepare(activity);
        if (copy == null) {
          activity.runOnUiThread(() -> {
            ready = null;
            if (manual) toast("Установлена актуальная версия " + BuildConfig.VERSION_NAME);
            manual = false;
          });
          return;
        }
        // This is the same cache path install() assigns and the file the content URI in
        // installVerified() names.
        File apk = new File(activity.getCacheDir(), "update.apk");
        activity.runOnUiThread(() -> {
          ready = apk; version = copy.optString("versionName"); manual = false; offer();
        });
      } catch (Exception e) {
        // Backdating checked by 3,300,000 ms against the 3,600,000 ms window lets the next
        // resume() retry after 300,000 ms, five minutes, instead of an hour.
        activity.runOnUiThread(() -> {
          checked = System.currentTimeMillis() - 3300000L; // retry sooner
          if (manual) toast("Не удалось проверить обновление. Проверьте интернет и повторите.");
          manual = false;
        });
      } finally { activity.runOnUiThread(() -> busy = false); }
    }, "polaris-update").start();
  }

  private byte[] read(String path, int limit) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(BuildConfig.SERVER_URL + path).openConnection();
    http.setInstanceFollowRedirects(false); http.setConnectTimeout(15000); http.setReadTimeout(30000); http.setUseCaches(false);
    try {
      if (http.getResponseCode() != 200) throw new IOException("HTTP");
      try (InputStream in = http.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[16384]; int count;
        while ((count = in.read(buffer)) != -1) {
          if (out.size() + count > limit) throw new IOException("Size");
          out.write(buffer, 0, count);
        }
        return out.toByteArray();
      }
    } finally { http.disconnect(); }
  }

  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder();
    for (byte b : bytes) value.append(String.format("%02x", b & 255));
    return value.toString();
  }

  private void offer() {
    // Offers are skipped while the hosting Main activity reports it cannot show them; ready stays
    // set so a later resume() can offer again.
    if (activity instanceof Main && !((Main) activity).canOfferUpdates()) return;
    // The dialog needs a live foreground activity and is suppressed while one is already open or
    // during the snooze period.
    if (!resumed || shown || System.currentTimeMillis() < remindAfter || activity.isFinishing() || activity.isDestroyed()) return;
    shown = true;
    // Dismissing the dialog by either button or by back clears shown and snoozes further offers
    // for 21,600,000 ms, six hours.
    new AlertDialog.Builder(activity)
        .setTitle("Обновление Полярис Чата " + version)
        .setMessage("Новая версия уже загружена. Установить обновление? Данные и учётная запись сохранятся.")
        .setPositiveButton("Установить", (dialog, which) -> install())
        .setNegativeButton("Позже", (dialog, which) -> {})
        .setOnDismissListener(dialog -> { shown = false; remindAfter = System.currentTimeMillis() + 21600000L; })
        .show();
  }

  /**
   * Calls prepare again so the installer receives the copy the latest check produced; it refuses
   * to start while a background check holds busy.
   */
  private void install() {
    if (busy) { toast("Проверяю актуальную версию…"); return; }
    busy = true;
    new Thread(() -> {
      try {
        JSONObject copy = UpdateJob.prepare(activity);
        activity.runOnUiThread(() -> {
          busy = false;
          if (copy == null) { ready = null; toast("Уже установлена актуальная версия"); return; }
          version = copy.optString("versionName");
          ready = new File(activity.getCacheDir(), "update.apk");
          installVerified();
        });
      } catch (Exception e) {
        activity.runOnUiThread(() -> {
          busy = false;
          toast("Не удалось проверить последнюю версию. Повторите при подключении к интернету.");
        });
      }
    }, "verify-latest-update").start();
  }

  /**
   * Runs on the UI thread; without install permission it sends the user to the system settings
   * screen, and resume() picks up from there through settingsReturn.
   */
  private void installVerified() {
    try {
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        new AlertDialog.Builder(activity)
            .setTitle("Разрешить обновления")
            .setMessage("Разрешите Полярису установку обновлений. После возвращения откроется установка APK.")
            .setPositiveButton("Настроить", (dialog, which) -> {
              try {
                settingsReturn = true;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
              } catch (Exception e) { settingsReturn = false; toast("Откройте разрешение установки приложений в настройках телефона."); }
            })
            .setNegativeButton("Позже", null)
            .show();
        return;
      }
      // The package is served through a content URI under the app's own authority ending in
      // .updates, and the read-grant flag lets the installer open it.
      Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
      activity.startActivity(new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    } catch (Exception e) {
      toast("Не удалось открыть установку. Скачайте APK на странице входа.");
    }
  }

  private void toast(String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }
}
