package lorrelio.com.appburjassot;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Static bridges to platform APIs that exist only on newer Android versions.
 */
public final /* synthetic */ class BaseActionBarActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Intent registerReceiver(BaseActionBarActivity activity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        // Calls the three-argument registerReceiver, which takes a flags int.
        return activity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ void noop() {
    }
}
