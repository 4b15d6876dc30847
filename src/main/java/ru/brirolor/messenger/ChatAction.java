/*
 * Handles the "read" and "seen" actions of a chat notification. Both store the message id as the
 * chat's seen mark, never lowering it, and remove the chat's notification; "read" also tells the
 * server off the main thread, and a failure there changes nothing local.
 */
package ru.brirolor.messenger;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class ChatAction extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String owner = intent.getStringExtra("owner");
        String peer = intent.getStringExtra("peer");
        long through = intent.getLongExtra("through", 0);
        SharedPreferences preferences = ChatAlertSettings.prefs(context, owner, peer);
        if (through > preferences.getLong("seen", 0)) preferences.edit().putLong("seen", through).apply();
        context.getSystemService(NotificationManager.class).cancel("chat:" + owner + ":" + peer, 82);
        if (!"read".equals(intent.getAction())) return;
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                Phone.api("/api/chat-read", new JSONObject().put("peer", peer).put("through", through));
            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        }, "chat-read").start();
    }
}
