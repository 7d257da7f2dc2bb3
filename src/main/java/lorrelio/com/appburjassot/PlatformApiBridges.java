/*
 * Static pass-throughs to platform calls. registerReceiver forwards the receiver, filter and flags
 * to the activity's own registerReceiver and returns its result. createNotificationChannel builds
 * a NotificationChannel, and noop does nothing.
 */
package lorrelio.com.appburjassot;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class PlatformApiBridges {
    public static Intent registerReceiver(BaseActionBarActivity activity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return activity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void noop() {
    }
}
