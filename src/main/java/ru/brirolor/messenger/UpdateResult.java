/*
 * Handles the installer's result for a silent-install session. Success clears the update state and
 * its notice. Other outcomes show the update notification again, carrying the installer's
 * confirmation intent when one is supplied.
 */
package ru.brirolor.messenger;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateResult extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // A missing status counts as failure.
        int s = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        Intent install = null;
        if (s == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            install = i.getParcelableExtra(Intent.EXTRA_INTENT);
        } else if (s == PackageInstaller.STATUS_SUCCESS) {
            c.getSharedPreferences("chat-update", Context.MODE_PRIVATE).edit().clear().apply();
            c.getSystemService(NotificationManager.class).cancel(UpdateJob.NOTICE);
            return;
        }
        UpdateJob.notifyReady(c, install);
    }
}
