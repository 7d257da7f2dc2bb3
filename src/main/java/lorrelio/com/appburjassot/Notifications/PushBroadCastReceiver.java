/*
 * Receives the app's push broadcasts and shows a system notification through NotificationHandler.
 * It acts only while no BaseActionBarActivity is displayed. The action string picks one of three
 * handlers, each parsing the JSON in the "message" extra. The context passed to onReceive is kept
 * in a field so the handlers can reach the application context.
 */
package lorrelio.com.appburjassot.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import lorrelio.com.appburjassot.BaseActionBarActivity;

public class PushBroadCastReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        String action = intent.getAction();
        // While the app is displayed, nothing is done here, and the shown activity's own
        // onNotificationReceivedActions handlers are the ones that react to the push.
        if (!BaseActionBarActivity.isAppDisplayed) {
            // The three checks are separate ifs, and one action string can match only one of them.
            if (action.equals("lorrelio.com.appburjassot.incidence.received")) {
                onIncidenceNotificationReceived(intent.getExtras());
            }
            if (action.equals("lorrelio.com.appburjassot.notifications.received")) {
                onNotificationReceived(intent.getExtras());
            }
            if (action.equals("lorrelio.com.appburjassot.notifications.edict.received")) {
                onEdictNotificationReceive(intent.getExtras());
            }
        }
    }

    private void onIncidenceNotificationReceived(Bundle extras) {
        Log.d("DEBUG", "He recibido una incidencia con los siguientes extras " + extras.toString());
        NotificationHandler handler = NotificationHandler.getInstance(context.getApplicationContext());
        try {
            // An incidence payload has to carry "cod", "content" and "title", and if any is
            // missing, getInt or getString throws and no notification is shown.
            String message = extras.getString("message");
            JSONObject json = new JSONObject(message);
            int cod = json.getInt("cod");
            String body = json.getString("content");
            String title = json.getString("title");
            handler.showNotificationIncidence(cod, title, body);

        } catch (Exception e) {
            // Every exception ends here, so a bad payload is dropped without any notification.
            String mensaje = String.valueOf(e.getMessage());
        }
    }

    private void onNotificationReceived(Bundle extras) {
        NotificationHandler handler = NotificationHandler.getInstance(context.getApplicationContext());
        try {
            String message = extras.getString("message");
            JSONObject json = new JSONObject(message);
            String title = json.getString("title");
            String description = json.getString("description");
            handler.showNotification(title, description);
        } catch (Exception e) {
        }
    }


    private void onEdictNotificationReceive(Bundle extras) {
        try {
            NotificationHandler handler = NotificationHandler.getInstance(context.getApplicationContext());
            String message = extras.getString("message");
            JSONObject json = new JSONObject(message);
            // Edict payloads carry their code under "id" and not "cod", unlike incidences.
            int cod = json.getInt("id");
            String title = json.getString("title");
            String subtitle = json.getString("subtitle");
            String body = json.getString("body");

            Log.d("DEBUG", "Soy el PushBroadCastReceiver y los datos son los siguientes " + title + " sub: " + subtitle);
            // The body is read, so a payload without "body" throws and is dropped, but only the
            // title, subtitle and code reach the notification.
            handler.showEdictNotification(title, subtitle, cod);

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
