package lorrelio.com.appburjassot.Notifications;

import android.app.DialogFragment;
import android.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import lorrelio.com.appburjassot.AppTestBase;

/**
 * What the notification tests share: a push handed to the app's messaging service as the push
 * service delivers it.
 */
public abstract class PushTestBase extends AppTestBase {

    /**
     * Delivers a push whose data holds the type and message given (each left out when null).
     */
    protected static void push(String type, String message) {
        // A null argument leaves its key out altogether, so a test can deliver a push with no type
        // or no message.
        Map<String, String> data = new HashMap<>();
        if (type != null) {
            data.put("type", type);
        }
        if (message != null) {
            data.put("message", message);
        }
        // Each push gets its own service, built and created as the system does before it hands
        // over a message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push-service", data));
    }

    /**
     * The dialog the screen shows (a DialogFragment of its fragment manager), or null.
     */
    protected static DialogFragment dialog(android.app.Activity screen) {
        // Only the first DialogFragment the manager lists is returned.
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
