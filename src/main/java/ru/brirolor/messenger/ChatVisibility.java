/*
 * Tells WebView JavaScript whether chat is really in front of the user: the activity is in the
 * foreground, the screen is interactive and the keyguard is not locked. The application context is
 * kept so the bridge holds no activity.
 */
package ru.brirolor.messenger;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

public final class ChatVisibility {
    private final Context context;

    ChatVisibility(Context context) {
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface public boolean isActive() {
        PowerManager power = context.getSystemService(PowerManager.class);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return Main.foreground && power.isInteractive() && !keyguard.isKeyguardLocked();
    }
}
