/*
 * Receives Firebase Cloud Messaging events, stores and uploads each refreshed registration token,
 * and routes data messages by their "type" value. Incidence messages start an asynchronous
 * Retrofit fetch of the user's incidences. That fetch is merged into IncidenceDatabaseHandler
 * before the user is told, while edict and general push messages skip straight to telling the
 * user. The static BaseActionBarActivity.isAppDisplayed flag picks the channel: an in-app
 * broadcast when an activity is shown, a system notification otherwise. In both cases the
 * "message" data value travels in a Bundle, and the private handlers parse it as JSON for
 * NotificationHandler.
 */
package lorrelio.com.appburjassot.Notifications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.database.IncidenceDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.ILogin;
import lorrelio.com.appburjassot.interfaces.INotificationClient;
import lorrelio.com.appburjassot.models.Incidence.Incidence;
import lorrelio.com.appburjassot.models.Incidence.IncidenceHistory;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.Preferences;
import lorrelio.com.appburjassot.utils.StringConverter;
import lorrelio.com.appburjassot.utils.main.Network;

/**
 * Shares state with the rest of the app only through default SharedPreferences keys ("fcm_id",
 * "id", "salt", "language") and the Preferences helper, so these key names must match those used
 * wherever the values are written or read.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // The token is saved under "fcm_id" before sendFCMTokenToServer runs, because that method
        // reads the token from preferences rather than taking this parameter; swapping the two
        // steps would upload the previous token or nothing.
        super.onNewToken(token);
        Log.d("NEW_TOKEN",token);
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor= mSharedPreferences.edit();
        editor.putString("fcm_id", token);
        editor.commit();
        sendFCMTokenToServer();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("DEBUG", "From: " + remoteMessage.getFrom());
        // The raw Map forces String casts where values are read; the incidence callback below also
        // captures this map to forward its "message" value after the network call returns.
        Map mNotificationData = remoteMessage.getData();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("DEBUG", "Message data payload: " + mNotificationData);
            if (mNotificationData.containsKey("type")) {
                String type = (String) mNotificationData.get("type");
                // An empty type or "dbGeneralNotification" goes to the general push branch,
                // "dbIncidenceNotification" and "edictNotification" get their own branches, and
                // any other non-empty type falls through both inner checks and is ignored.
                if(!type.isEmpty() && !type.equals("dbGeneralNotification")){
                    if(type.equals("dbIncidenceNotification")){
                        Log.d("DEBUG", "La notificación es de tipo INCIDENCIA");
                        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String incidences_last_updated = mSharedPreferences.getString("incidences_last_updated", "");
                        // When no user id is stored, -1 is used; it and the salt are passed
                        // unchanged to getIncidences.
                        int userId = mSharedPreferences.getInt("id", -1);
                        String salt = mSharedPreferences.getString("salt", "");
                        String language = mSharedPreferences.getString("language", "ca");
                        // Normalises the stored language for the server: a value equal to
                        // AppUtilites.getValencia() as a string becomes "ca", one equal to
                        // AppUtilites.getCastella() as a string becomes "es", and any other value
                        // passes through unchanged.
                        if (!language.equals(String.valueOf(AppUtilites.getValencia()))) {
                            language = language;
                        } else {
                            language = "ca";
                        }
                        if (language.equals(String.valueOf(AppUtilites.getCastella()))) {
                            language = "es";
                        }
                        Log.d("DEBUG", "MyFirebaseMessagingService OK");
                        // Offline, the incidence message is dropped: nothing is fetched, stored,
                        // broadcast or shown.
                        if (AppUtilites.isConnectedToNetwork(this)) {
                            Log.d("DEBUG", "Loading new Incidences!");
                            retrofit.RestAdapter restAdapter = new retrofit.RestAdapter.Builder()
                                    .setEndpoint(AppUtilites.getPath())
                                    .setClient(new OkClient())
                                    .build();
                            INotificationClient api = restAdapter.create(INotificationClient.class);
                            // The Retrofit Callback form is asynchronous, so onMessageReceived
                            // returns before success or failure runs, and everything below happens
                            // later.
                            api.getIncidences(userId, salt, language, new retrofit.Callback<List<Incidence>>() {
                                @Override
                                public void success(List<Incidence> incidences, Response response) {
                                    Log.d("DEBUG", "MyFirebaseMessagingService NEW Incidences received");
                                    // The last-updated timestamp is written as soon as a
                                    // successful response arrives, before the list is checked for
                                    // null or anything is stored.
                                    Preferences.getInstance(getApplicationContext()).setValue("incidences_last_updated", DateUtils.getDateTimeNow());
                                    IncidenceDatabaseHandler incidenceDatabaseHelper = IncidenceDatabaseHandler.getInstance(getApplicationContext());

                                    //Incidencia obtenida desde el servidor
                                    Incidence incidence;

                                    // Recorrer las incidencias obtenidas desde el servidor
                                    if (incidences != null) {
                                        if (incidences.size() > 0) {
                                            for (int i = 0; i < incidences.size(); i++) {
                                                incidence = incidences.get(i);
                                                int codInc = incidence.getCod();
                                                // Upserts by incidence code: an existing incidence
                                                // first has its history cleared, then its row
                                                // updated and each history line from the server
                                                // inserted again, so reinserted lines do not land on
                                                // top of the old ones; a new incidence is inserted
                                                // along with all its history lines.
                                                if (incidenceDatabaseHelper.existsIncidence(codInc)) {
                                                    incidenceDatabaseHelper.clearIncidenceHistoryForIncidence(codInc);
                                                    incidenceDatabaseHelper.updateIncidenceInformation(incidence);
                                                    for (IncidenceHistory incidenceHistory : incidence.getInc_historial_lines()) {
                                                        incidenceDatabaseHelper.insertIncidenceHistory(incidenceHistory);
                                                    }
                                                } else {
                                                    incidenceDatabaseHelper.insertIncidence(incidence);
                                                    for (IncidenceHistory incidenceHistory : incidence.getInc_historial_lines()) {
                                                        incidenceDatabaseHelper.insertIncidenceHistory(incidenceHistory);
                                                    }
                                                }
                                            }
                                        }

                                        // Reached whenever the list is non-null, even if it is
                                        // empty, so the user is still told about the message; a
                                        // null list ends the callback without a broadcast or
                                        // notification.
                                        Intent intent = new Intent("lorrelio.com.appburjassot.incidence.received");
                                        Bundle extras = new Bundle();
                                        // The notification's own "message" value is forwarded, not
                                        // the fetched data; onIncidenceNotificationReceived
                                        // expects it to hold a JSON object with "cod", "title" and
                                        // "content".
                                        extras.putString("message", (String) mNotificationData.get("message"));
                                        Log.d("DEBUG", "MyFirebaseMessagingService NEW Incidences received OK");

                                        // With an activity on screen the message goes out as a
                                        // broadcast with the action above, carrying the raw
                                        // string; otherwise a system notification is built from
                                        // the extras.
                                        if (BaseActionBarActivity.isAppDisplayed == true) {
                                            Log.d("DEBUG", "MyFirebaseMessagingService APP IS DISPLAYED");
                                            intent.putExtras(extras);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            sendBroadcast(intent);
                                        } else {
                                            Log.d("DEBUG", "MyFirebaseMessagingService APP IS NOT DISPLAYED");
                                            onIncidenceNotificationReceived(extras);
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // On failure only a log line is written, leaving the timestamp
                                    // and the database untouched.
                                    Log.d("DEBUG", "Error! " + error.toString());
                                }
                            });
                        }

                    } else if(type.equals("edictNotification")){
                        Log.d("DEBUG", "La notificación es de tipo BANDO");
                        Log.d("DEBUG", "New Edict Received!");
                        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String salt = mSharedPreferences.getString("salt", "");
                        String language = mSharedPreferences.getString("language", "ca");
                        if (!language.equals(String.valueOf(AppUtilites.getValencia()))) {
                            language = language;
                        } else {
                            language = "ca";
                        }
                        if (language.equals(String.valueOf(AppUtilites.getCastella()))) {
                            language = "es";
                        }
                        // Edict messages are expected to be JSON with an integer "id" and string
                        // "title" and "subtitle"; they are parsed here only when the app is not
                        // displayed, while the broadcast forwards the raw string.
                        Intent i = new Intent("lorrelio.com.appburjassot.notifications.edict.received");
                        Bundle extras= new Bundle();
                        extras.putString("message", (String)mNotificationData.get("message"));
                        i.putExtras(extras);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Log.d("DEBUG", "Extras Notification "+extras);

                        if(BaseActionBarActivity.isAppDisplayed == true){
                            i.putExtras(extras);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            sendBroadcast(i);
                        } else {
                            onEdictNotificationReceived(extras);
                        }
                    }
                } else {
                    Log.d("DEBUG", "La notificación es de tipo PUSH");
                    // Runs for every general push message before the display check, so
                    // "notifications_last_updated" is reset whether or not the app is visible.
                    onNotificationReceived();
                    Intent i = new Intent("lorrelio.com.appburjassot.notifications.received");
                    Bundle extras= new Bundle();
                    // General push messages are expected to carry JSON with "title" and
                    // "description", parsed by onNotificationReceived(Bundle) only when no
                    // activity is shown.
                    extras.putString("message", (String)mNotificationData.get("message"));
                    if(BaseActionBarActivity.isAppDisplayed == true){
                        i.putExtras(extras);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(i);
                    } else{
                        onNotificationReceived(extras);
                    }
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged; no code here displays it.
            Log.d("DEBUG", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Parses the forwarded JSON, so {"cod":12,"title":"T","content":"C"} leads to
     * showNotificationIncidence(12, "T", "C"). Any exception, such as unparsable text or a missing
     * key, is caught and discarded without logging, and no notification appears.
     */
    private void onIncidenceNotificationReceived(Bundle extras){
        Log.d("DEBUG", "He recibido una incidencia con los siguientes extras "+ extras.toString());
        NotificationHandler mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        try{
            String message = extras.getString("message");
            JSONObject data = new JSONObject(message);
            int cod = data.getInt("cod");
            String msg = data.getString("content");
            String title = data.getString("title");
            mNotificationHandler.showNotificationIncidence(cod, title, msg);
        }catch (Exception e){
            String.valueOf(e.getMessage());
        }
    }

    /**
     * Parses "id", "title" and "subtitle" and calls showEdictNotification(title, subtitle, id);
     * the id goes from int to String and back, so {"id":17,...} arrives as 17. Only JSONException
     * and NullPointerException are caught and printed, and any other runtime exception reaches
     * onMessageReceived.
     */
    private void onEdictNotificationReceived(Bundle extras){
        try {
            NotificationHandler mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
            String Jsonstr = extras.getString("message");
            JSONObject obj = new JSONObject(Jsonstr);
            // Recojo los datos de la notificación (en formato Json).
            String id = obj.getInt("id")+"";
            String title = obj.getString("title");
            String subtitle = obj.getString("subtitle");
            Log.d("DEBUG", ("Soy el PushBroadCastReceiver y los datos son los siguientes " + title + " sub: " + subtitle + " id : " + id));
            mNotificationHandler.showEdictNotification(title, subtitle, Integer.valueOf(id));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void onNotificationReceived(Bundle extras){
        Log.d("DEBUG", "Soy el pushbroadcastReceiver y los datos que me envías son ... " + extras.toString());
        NotificationHandler mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        try{
            String message = extras.getString("message");
            JSONObject data = new JSONObject(message);
            String title = data.getString("title");
            String description =data.getString("description");
            // Any failure, including a missing "title" or "description", is logged and no
            // notification appears.
            mNotificationHandler.showNotification(title, description);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores an empty string as "notifications_last_updated" through the Preferences helper;
     * unlike the Bundle overload, it shows nothing.
     */
    private void onNotificationReceived(){
        Preferences.getInstance(getApplicationContext()).setValue("notifications_last_updated", "");
    }

    /**
     * Uploads the stored token with a hashed device id, a platform code, the app version code, a
     * language code and the user id. Nothing is sent if no token is stored or the device is
     * offline. NameNotFoundException from the version lookup is caught, printed and skips the
     * upload.
     */
    protected void sendFCMTokenToServer(){
        try {
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String regId = mSharedPreferences.getString("fcm_id", "");
            String language = AppUtilites.getLanguageInUse(getApplicationContext());
            // The device identifier sent is AppUtilites.md5 applied to the ANDROID_ID setting, not
            // the raw value.
            String uuid = AppUtilites.md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            // Fixed platform code, sent as the string "4".
            int os = 4;
            // Maps language codes to the server's numeric ids: "ca" becomes "2" and "es" becomes
            // "1"; any other value from getLanguageInUse is sent unchanged. The checks run in
            // sequence, but "2" never equals "es", so at most one mapping applies.
            if (language.equals("ca")) {
                language = "2";
            }
            if (language.equals("es")) {
                language = "1";
            }
            // The package's versionCode is sent as text, e.g. 23 becomes "23".
            String version = String.valueOf(getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode);
            int userId = mSharedPreferences.getInt("id", -1);
            if(regId.length()>0){
                Log.d("DEBUG", "Se envía al server FCM: "+regId+" uuid "+uuid+" locale "+language+" userId "+userId);
                if (Network.isConnectedToNetwork(getApplicationContext())) {
                    // StringConverter lets the callback receive the response body as a String, and
                    // the FULL log level writes the full request and response to the log.
                    retrofit.RestAdapter restAdapter = new retrofit.RestAdapter.Builder()
                            .setEndpoint(AppUtilites.getPath())
                            .setLogLevel(retrofit.RestAdapter.LogLevel.FULL)
                            .setClient(new OkClient())
                            .setConverter(new StringConverter())
                            .build();
                    ILogin api = restAdapter.create(ILogin.class);
                    api.sendTokenToServer(regId, uuid, os + "", version, language, userId, new Callback<String>() {
                                @Override
                                public void success(String data, Response response) {
                                    Log.d("DEBUG", "FCM Data Received from the server: " + data);
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                }
                            }
                    );
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
