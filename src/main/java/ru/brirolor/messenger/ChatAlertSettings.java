/*
 * Per-chat alert settings: the repeat interval in minutes (default 5, 0 or less turns repeats off)
 * and the quiet hours (default 23:00 to 08:00) of one owner's chat with one peer. prefs gives that
 * chat's private preferences, which deliver also uses for its seen, posted and alerted marks; quiet
 * tells whether a local time lies in the quiet hours. The screen is built in code the way
 * Readiness builds its own and saves for the signed-in owner and the intent's peer.
 */
package ru.brirolor.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ChatAlertSettings extends Activity {
 EditText interval, start, end;
 LinearLayout root;

 // The name is encoded because an email or peer may hold characters a file name can't.
 static SharedPreferences prefs(Context c, String email, String peer) {
  return c.getSharedPreferences("chat-alerts:" + Uri.encode(email + ":" + peer), MODE_PRIVATE);
 }

 /**
  * Start and end are minutes since midnight; a start after the end spans midnight, so the default
  * 23:00-08:00 holds 23:30 and 07:59 but not 08:00.
  */
 static boolean quiet(SharedPreferences p, int minutes) {
  int from = p.getInt("quietStart", 23 * 60), to = p.getInt("quietEnd", 8 * 60);
  return from <= to ? minutes >= from && minutes < to : minutes >= from || minutes < to;
 }

 @Override public void onCreate(Bundle saved) {
  super.onCreate(saved);
  SharedPreferences p = prefs(this, owner(), getIntent().getStringExtra("peer"));
  root = new LinearLayout(this);
  root.setOrientation(LinearLayout.VERTICAL);
  root.setPadding(32, 36, 32, 36);
  text(getIntent().getStringExtra("name"), 23);
  text("Повтор уведомления, минут (0 — без повторов)", 16);
  interval = field(String.valueOf(p.getInt("interval", 5)), InputType.TYPE_CLASS_NUMBER);
  text("Тихие часы: начало (ЧЧ:ММ)", 16);
  start = field(time(p.getInt("quietStart", 23 * 60)), InputType.TYPE_CLASS_DATETIME);
  text("Тихие часы: конец (ЧЧ:ММ)", 16);
  end = field(time(p.getInt("quietEnd", 8 * 60)), InputType.TYPE_CLASS_DATETIME);
  Button save = new Button(this);
  save.setText("Сохранить");
  save.setAllCaps(false);
  save.setOnClickListener(v -> save());
  root.addView(save);
  setContentView(root);
 }

 String owner() {
  return getSharedPreferences("chat-notifications", MODE_PRIVATE).getString("email", "");
 }

 void save() {
  int minutes, from, to;
  try {
   minutes = Integer.parseInt(interval.getText().toString().trim());
   from = minutes(start.getText().toString());
   to = minutes(end.getText().toString());
  } catch (NumberFormatException e) {
   Toast.makeText(this, "Укажите интервал числом и время как ЧЧ:ММ", Toast.LENGTH_LONG).show();
   return;
  }
  prefs(this, owner(), getIntent().getStringExtra("peer")).edit()
   .putInt("interval", minutes).putInt("quietStart", from).putInt("quietEnd", to).apply();
  finish();
 }

 // "07:30" gives 450; anything that is not a time of day throws NumberFormatException.
 static int minutes(String value) {
  String[] parts = value.trim().split(":");
  if (parts.length != 2) throw new NumberFormatException();
  int hours = Integer.parseInt(parts[0]), minutes = Integer.parseInt(parts[1]);
  if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) throw new NumberFormatException();
  return hours * 60 + minutes;
 }

 static String time(int minutes) {
  return String.format("%02d:%02d", minutes / 60, minutes % 60);
 }

 EditText field(String value, int type) {
  EditText e = new EditText(this);
  e.setText(value);
  e.setInputType(type);
  root.addView(e);
  return e;
 }

 void text(String value, int size) {
  TextView t = new TextView(this);
  t.setText(value);
  t.setTextSize(size);
  t.setPadding(0, 12, 0, 12);
  root.addView(t);
 }
}
