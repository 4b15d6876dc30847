/*
 * Guides the user through the two permissions needed for messages on a locked screen:
 * notifications, then exemption from battery optimization. A details section adds install
 * permission and phone-specific settings. render rebuilds the whole screen from live permission
 * state. request opens a runtime prompt or a system settings screen and records step and waiting,
 * so the result can be checked when the user returns. While sequence is true, each grant chains
 * through next to the next missing step. Once both are granted, next starts the ChatNotifications
 * foreground service if a token is stored. The four state fields survive recreation through the
 * saved bundle.
 */
package ru.brirolor.messenger;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class Readiness extends Activity {
 /**
  * step is the id last sent to a settings screen, -1 before any; waiting means that screen's
  * outcome is still to be checked in onResume; sequence enables automatic advance; details expands
  * the extra section.
  */
 int step = -1;
 boolean sequence, waiting, details;
 LinearLayout root;

 // Steps: 0 = notifications, 1 = battery optimization exemption, 2 = installing updates.
 static boolean granted(Context c, int id) {
  // Notifications count only when enabled for the app and the message channel is absent or not set
  // to IMPORTANCE_NONE. Any id other than 0, 1 or 2, including the initial -1, yields false.
  if (id == 0) {
   NotificationManager m = c.getSystemService(NotificationManager.class);
   NotificationChannel ch = m.getNotificationChannel(ChatNotifications.MESSAGES);
   return m.areNotificationsEnabled()
    && (ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }
  if (id == 1) {
   PowerManager p = c.getSystemService(PowerManager.class);
   return p.isIgnoringBatteryOptimizations(c.getPackageName());
  }
  if (id == 2) return c.getPackageManager().canRequestPackageInstalls();
  return false;
 }

 /**
  * Install permission (id 2) is optional and not part of readiness.
  */
 static boolean ready(Context c) { return granted(c, 0) && granted(c, 1); }

 @Override public void onCreate(Bundle saved) {
  super.onCreate(saved);
  ChatNotifications.channels(this);
  if (saved != null) {
   sequence = saved.getBoolean("sequence");
   waiting = saved.getBoolean("waiting");
   step = saved.getInt("step", -1);
   details = saved.getBoolean("details");
  }
 }

 @Override protected void onSaveInstanceState(Bundle out) {
  super.onSaveInstanceState(out);
  out.putBoolean("sequence", sequence);
  out.putBoolean("waiting", waiting);
  out.putInt("step", step);
  out.putBoolean("details", details);
 }

 @Override protected void onResume() {
  super.onResume();
  render();
  if (waiting) {
   waiting = false;
   // Posting runs next after onResume returns instead of opening another screen from inside it; if
   // the step was not granted, the chain stops rather than sending the user back again.
   if (granted(this, step) && sequence) getWindow().getDecorView().post(this::next);
   else sequence = false;
  }
 }

 void render() {
  // Each call replaces the entire content view and reassigns root, which text and button append
  // to.
  ScrollView scroll = new ScrollView(this);
  root = new LinearLayout(this);
  root.setOrientation(LinearLayout.VERTICAL);
  root.setPadding(32, 36, 32, 36);
  scroll.addView(root);
  setContentView(scroll);

  text("Сообщения при закрытом экране", 23);
  // Picks the first missing core step. For example, notifications on and battery exemption off
  // gives 1 and the "2 из 2" title; both granted gives -1.
  int next = !granted(this, 0) ? 0 : !granted(this, 1) ? 1 : -1;
  if (next >= 0) {
   String title = next == 0
    ? "1 из 2 · Разрешите уведомления"
    : "2 из 2 · Разрешите фоновую связь";
   text(title, 20);
   String body = next == 0
    ? "Чтобы видеть новые сообщения и слышать звук. Нажмите кнопку ниже, затем «Разрешить» в окне телефона."
    : "Чтобы телефон не останавливал доставку после блокировки. Нажмите кнопку ниже и разрешите работу без ограничений батареи.";
   text(body, 17);
   String action = next == 0 ? "Разрешить уведомления" : "Разрешить фоновую связь";
   int id = next;
   button(action, () -> { sequence = true; request(id); });
   if (granted(this, 0)) text("✓ Уведомления разрешены", 15);
  } else {
   text("✓ Основные разрешения выданы", 20);
   long polled = getSharedPreferences("chat-notifications", MODE_PRIVATE).getLong("lastPoll", 0);
   // Connection counts as alive when lastPoll is within 90 s: a poll 60_000 ms ago is alive, and
   // the default 0 (never polled) is not.
   boolean alive = polled > 0 && System.currentTimeMillis() - polled < 90_000;
   text(alive ? "Связь с сервером работает" : "Проверяем фоновую связь…", 16);
   button("Вернуться в чат", this::finish);
  }
  NotificationChannel maintenance = getSystemService(NotificationManager.class)
   .getNotificationChannel("chat_background");
  // A missing background channel is treated as active, so the hide-banner section is shown.
  boolean persistentActive = maintenance == null
   || maintenance.getImportance() != NotificationManager.IMPORTANCE_NONE;
  if (persistentActive) {
   text("Убрать постоянную плашку", 18);
   text("Отключите только «Фоновое соединение». Настоящие сообщения останутся включены.", 15);
   button("Скрыть постоянную плашку", () -> {
    ChatNotifications.backgroundChannel(this);
    startActivity(ChatNotifications.backgroundSettings(this));
   });
  }
  button(details ? "Свернуть дополнительные настройки" : "Если сообщения всё ещё не приходят", () -> {
   details = !details;
   render();
  });
  if (details) {
   text("Настройки телефона " + Build.MANUFACTURER, 19);
   text("Разрешите автозапуск и работу в фоне. На некоторых телефонах эти ограничения действуют отдельно. Их состояние Android приложению не сообщает.", 16);
   button("Открыть настройки телефона", () -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    Uri.parse("package:" + getPackageName()))));
   button("Проверить звук сообщений", () -> startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, ChatNotifications.MESSAGES)));
   if (!granted(this, 2)) button("Разрешить установку обновлений", () -> {
    // Clearing sequence keeps a grant of install permission from chaining into steps 0 and 1.
    sequence = false;
    request(2);
   });
   text("С 23:00 до 08:00 звук по умолчанию выключен. Интервал и тихие часы меняются отдельно в каждом чате.", 15);
  }
  // The "later" exit appears only while a core step is still missing.
  if (next >= 0) button("Позже · вернуться в чат", this::finish);
 }

 void button(String label, Runnable action) {
  Button b = new Button(this);
  b.setText(label);
  b.setAllCaps(false);
  b.setMinHeight(54);
  b.setOnClickListener(v -> action.run());
  root.addView(b);
 }

 void text(String value, int size) {
  TextView t = new TextView(this);
  t.setText(value);
  // Text sizes are in sp, and paddings and minimum height are raw pixels.
  t.setTextSize(size);
  t.setPadding(0, 12, 0, 12);
  root.addView(t);
 }

 void next() {
  // Only ids 0 and 1 are chained, one system screen at a time: the first missing one is requested
  // and the loop returns.
  for (int id = 0; id < 2; id++) if (!granted(this, id)) { request(id); return; }
  sequence = false;
  render();
  if (!getSharedPreferences("chat-notifications", MODE_PRIVATE)
   .getString("token", "").isEmpty()) {
   // A refused service start is ignored so the screen stays usable.
   try { startForegroundService(new Intent(this, ChatNotifications.class)); } catch (RuntimeException ignored) {}
  }
 }

 void request(int id) {
  // When the permission is already held, no screen is opened: the chain continues or the view just
  // refreshes.
  if (granted(this, id)) { if (sequence) next(); else render(); return; }
  step = id;
  waiting = true;
  try {
   Intent intent;
   if (id == 0) {
    // Ask for the runtime permission once; afterwards send the user to the settings screen.
    if (Build.VERSION.SDK_INT >= 33
     && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
     != PackageManager.PERMISSION_GRANTED
     && !getPreferences(MODE_PRIVATE).getBoolean("askedNotifications", false)) {
     // The flag is stored before asking, so the next attempt goes to settings even if this dialog
     // is dismissed.
     getPreferences(MODE_PRIVATE).edit().putBoolean("askedNotifications", true).apply();
     // waiting is cleared because the dialog's outcome arrives in onRequestPermissionsResult, not
     // onResume.
     waiting = false;
     requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 31);
     return;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    boolean enabled = manager.areNotificationsEnabled();
    // If app notifications are on overall, the remaining problem is the message channel, so its
    // own settings page opens; otherwise the app-level page opens.
    intent = enabled
     ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
       .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
       .putExtra(Settings.EXTRA_CHANNEL_ID, ChatNotifications.MESSAGES)
     : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
       .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
   } else if (id == 1) {
    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
     .setData(Uri.parse("package:" + getPackageName()));
   } else {
    intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
     .setData(Uri.parse("package:" + getPackageName()));
   }
   startActivity(intent);
  } catch (Exception e) {
   // When no screen can be launched, both flags are reset so onResume does not act on a request
   // that never opened.
   waiting = false;
   sequence = false;
   Toast.makeText(this, "Откройте настройки приложения на телефоне", Toast.LENGTH_LONG).show();
  }
 }

 @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
  super.onRequestPermissionsResult(code, permissions, results);
  // 31 is the request code passed to requestPermissions in request.
  if (code == 31) {
   render();
   if (granted(this, 0) && sequence) getWindow().getDecorView().post(this::next);
   else sequence = false;
  }
 }
}
