/*
 * Base activity that sets the app language on each resume and listens for app-local broadcasts
 * about incidences, notices and edicts while it is in the foreground. It also calls the server to
 * load the user profile, log out and register the push token. onResume sets the locale, sets the
 * static isAppDisplayed flag and registers NotificationIntentsBroadcastReceiver; onPause clears
 * the flag and unregisters that receiver, so the two calls must stay paired. Each broadcast's
 * "message" extra is parsed as JSON and shown either as a system notification or as an in-app
 * dialog, and then passed to a subclass hook. Logout clears the session keys in the default
 * SharedPreferences and restarts the process; when the server call cannot be made or fails, the
 * credentials are saved as a deferred logout that sendFCMTokenToServer later retries.
 */
package lorrelio.com.appburjassot;

import android.Manifest;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.Dialogs.EdictNotificationDialog;
import lorrelio.com.appburjassot.Dialogs.IncidenceDialog;
import lorrelio.com.appburjassot.Dialogs.NotificationDialog;
import lorrelio.com.appburjassot.Notifications.NotificationHandler;
import lorrelio.com.appburjassot.interfaces.ILogin;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.LocaleUtils;
import lorrelio.com.appburjassot.utils.StringConverter;
import lorrelio.com.appburjassot.utils.main.Network;

/**
 * Implementation of the default app action bar
 */
public abstract class BaseActionBarActivity extends AppCompatActivity {

    /**
     * Created anew by each registerReceiver call and unregistered in onPause, so every onResume
     * must be followed by exactly one onPause.
     */
    private NotificationIntentsBroadcastReceiver notificationReceiver;
    public static IncidenceDialog incidenceDialog;
    /**
     * Static, so the last in-app notice dialog added by any subclass instance can be reached from
     * outside; onNotificationReceived assigns it.
     */
    public static NotificationDialog notificationDialog;
    private EdictNotificationDialog edictNotificationDialog;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so both places must
     * use this same value.
     */
    protected final static int NOTIFICATION_PERMISSION_REQUEST_CODE = 197;

    /**
     * Static and shared by all subclasses: true from onResume to onPause. When it is false,
     * received events become system notifications instead of dialogs.
     */
    public static boolean isAppDisplayed = false;

    /**
     * Applies the locale through LocaleUtils as soon as the activity object is built; onResume
     * then applies it again from the stored setting.
     */
    public BaseActionBarActivity() {
        LocaleUtils.updateConfiguration(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a language changed on another screen takes effect when the user
        // returns. An empty value (first run) selects Catalan and stores "ca", so later resumes
        // take the "ca" branch. "es" selects Spanish, and any other value, for example "en",
        // selects Catalan but leaves that value stored.
        String defaultLanguage = AppUtilites.getLanguageInUse(getBaseContext());
        if (defaultLanguage.equals("")) {
            //Si es la primera vez que accede se carga el idioma catalan
            Resources resources = getBaseContext().getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            android.content.res.Configuration config = resources.getConfiguration();
            config.locale = new Locale("ca", "ES");
            // Changes the configuration of the shared Resources in place, so strings loaded after
            // this point come in the chosen locale.
            resources.updateConfiguration(config, dm);
            AppUtilites.setLanguageInUse(getBaseContext(), "ca");
        } else {
            if (defaultLanguage.equals("ca")) {
                //Si el idioma seleccionado es catalan
                Resources resources = getBaseContext().getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                android.content.res.Configuration config = resources.getConfiguration();
                config.locale = new Locale("ca", "ES");
                resources.updateConfiguration(config, dm);
            } else if (defaultLanguage.equals("es")) {
                //Si el idioma seleccionado es espanol
                Resources resources = getBaseContext().getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                android.content.res.Configuration config = resources.getConfiguration();
                config.locale = new Locale("es", "ES");
                resources.updateConfiguration(config, dm);
            } else {
                //Cualquier otro idioma carga el catalan
                Resources resources = getBaseContext().getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                android.content.res.Configuration config = resources.getConfiguration();
                config.locale = new Locale("ca", "ES");
                resources.updateConfiguration(config, dm);
            }

        }
        // Set before the receiver is registered, so any broadcast that arrives already sees the
        // app as displayed and is shown as a dialog.
        isAppDisplayed = true;
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppDisplayed = false;
        // Pairs with the registration in onResume; the receiver does not live while the activity
        // is paused.
        unregisterReceiver(notificationReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void registerReceiver() {
        //registramos el receiver
        try {
            // The three action strings must match the comparisons in
            // NotificationIntentsBroadcastReceiver.onReceive exactly; prefixing them with the
            // application id keeps them specific to this app.
            IntentFilter filters = new IntentFilter();
            filters.addAction(BuildConfig.APPLICATION_ID + ".incidence.received");
            filters.addAction(BuildConfig.APPLICATION_ID + ".notifications.received");
            filters.addAction(BuildConfig.APPLICATION_ID + ".notifications.edict.received");
            notificationReceiver = new NotificationIntentsBroadcastReceiver();


            // On Android 13 and later the platform overload is used; on older versions
            // ContextCompat applies the same RECEIVER_NOT_EXPORTED rule, so only broadcasts from
            // this app are delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, filters, RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this, notificationReceiver, filters, ContextCompat.RECEIVER_NOT_EXPORTED);
            }

        } catch (Exception e) {
            Log.d("DEBUG", "Receiver not registered");
            Log.d("DEBUG", "Exception ", e);
        }
    }

    /**
     * Load user profile (Student or resident)
     */
    protected void loadUserProfileOnline() {
        // When offline nothing is requested and nothing is retried later; the profile already
        // stored stays as it is.
        if (Network.isConnectedToNetwork(getApplicationContext())) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int id;
            // The "id" key may have been stored as a string. getInt then throws, so the string is
            // parsed and written back as an int, which lets later getInt calls succeed. For
            // example "42" becomes 42, and a missing key gives -1.
            try {
                id = appPrefs.getInt("id", -1);
            } catch (Exception e) {
                id = Integer.parseInt(appPrefs.getString("id", "-1"));
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putInt("id", id);
                editor.commit();
            }
            String salt = appPrefs.getString("salt", "");
            // StringConverter makes the callback receive the raw response body, which is then
            // parsed by hand with JSONObject.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setClient(new OkClient())
                    .setConverter(new StringConverter())
                    .build();
            ILogin loginService = restAdapter.create(ILogin.class);
            loginService.getUserProfile(id, salt, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.d("DEBUG", "Message received from server: " + s);

                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        try {
                            // A body such as {"code":403} ends the callback without changing
                            // stored data. When there is no "code" key, getInt throws, the
                            // exception is ignored and the profile fields are read.
                            if (jsonObject.getInt("code") == 403) {
                                return;
                            }
                        } catch (JSONException e) {

                        }

                        // If any of these six keys is missing, a JSONException jumps to the catch
                        // before commit, so no partial profile is written.
                        String userName = jsonObject.getString("name");
                        String userSurname = jsonObject.getString("surname");
                        String email = jsonObject.getString("email");
                        String avatar = jsonObject.getString("avatar");
                        String avatarThumbnail = jsonObject.getString("avatar_thumb");
                        String telephone = jsonObject.getString("telephone");
                        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = appPrefs.edit();
                        editor.putString("name", userName);
                        editor.putString("surname", userSurname);
                        editor.putString("email", email);
                        editor.putString("avatar", avatar);
                        editor.putString("telephone", telephone);
                        editor.putString("avatar_thumbnail", avatarThumbnail);
                        editor.commit();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Failure is only logged; the stored profile is left unchanged.
                    Log.d("DEBUG", "Error while updating user profile");
                }
            });
        }
    }


    /**
     * When an incidence event is dispatched this method handles all content and actions to do
     *
     * @param extras Bundle with all extras required to display the notifications
     */
    private void onIncidenceNotificationReceived(Bundle extras) {
        Log.d("DEBUG", "He recibido una incidencia con los siguientes extras " + extras.toString());
        NotificationHandler mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        //Recogemos los datos de la incidencia que nos interesan
        try {
            // Expects JSON with "cod", "progress", "content" and "title". A missing key, or a
            // missing message, is caught below and nothing is shown.
            String incidence = extras.getString("message");
            JSONObject jsonObject = new JSONObject(incidence);
            int id = jsonObject.getInt("cod");
            int progress = jsonObject.getInt("progress");
            String content = jsonObject.getString("content");
            String title = jsonObject.getString("title");
            // A progress of 0 suppresses both the system notification and the dialog, but the
            // subclass hook still runs.
            if (progress != 0) {
                if (!isAppDisplayed) {
                    mNotificationHandler.showNotificationIncidence(id, title, content);
                } else {
                    if (areNotificationsEnabled()) {
                        // When the app is displayed but notifications are disabled, no dialog is
                        // shown either.
                        mNotificationHandler.getIncidenceDialog(title, content, String.valueOf(id)).show(getFragmentManager(), "DIALOG");
                    }
                }
            }
        } catch (Exception e) {
            String.valueOf(e.getMessage());
        }

        // Outside the try, so the hook runs even when the payload could not be parsed.
        onIncidenceReceivedActions(extras);
    }

    /**
     * When a notification event is dispatched this method handles all content and actions to do
     *
     * @param extras Bundle with all extras required to display the notifications
     */
    private void onNotificationReceived(Bundle extras) {

        NotificationHandler mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
        try {
            // Notices carry their text under "description"; the dialog bundle stores it under
            // "contents".
            JSONObject jsonObject = new JSONObject(extras.getString("message"));
            String title = jsonObject.getString("title");
            String content = jsonObject.getString("description");

            if (!isAppDisplayed) {
                mNotificationHandler.showNotification(title, content);
            } else {

                if (areNotificationsEnabled()) {

                    Bundle notificationData = new Bundle();
                    notificationData.putString("title", title);
                    notificationData.putString("contents", content);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    NotificationDialog notificationDialog = mNotificationHandler.getNotificationDialog(notificationData);
                    fragmentTransaction.add(notificationDialog, null);
                    // commitAllowingStateLoss avoids the IllegalStateException that commit throws
                    // once the state has been saved, for example when a broadcast arrives during
                    // pause. The dialog may then be lost if the activity is restored.
                    fragmentTransaction.commitAllowingStateLoss();

                    // The static field is written through this, so it holds the latest dialog
                    // across all instances.
                    this.notificationDialog = notificationDialog;

                }
            }
            // Inside the try, so unlike the incidence path this hook is skipped when the JSON
            // cannot be parsed.
            onNotificationReceivedActions(extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When an edict event is dispatched this method handles all content and actions to do
     *
     * @param extras Bundle with all extras required to display the notifications
     */
    private void onEdictNotificationReceived(Bundle extras) {
        try {
            NotificationHandler mNotificationHandler = NotificationHandler.getInstance(getApplicationContext());
            String notification = extras.getString("message");
            JSONObject jsonObject = new JSONObject(notification);
            // Edicts need "id", "title", "subtitle" and "body". The system notification uses only
            // title, subtitle and id, while the dialog also receives body.
            int id = jsonObject.getInt("id");
            String title = jsonObject.getString("title");
            String subtitle = jsonObject.getString("subtitle");
            String body = jsonObject.getString("body");
            if (!isAppDisplayed) {
                mNotificationHandler.showEdictNotification(title, subtitle, id);
            } else {
                if (areNotificationsEnabled()) {
                    Bundle notificationData = new Bundle();
                    notificationData.putInt("id", id);
                    notificationData.putString("title", title);
                    notificationData.putString("subtitle", subtitle);
                    notificationData.putString("body", body);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(mNotificationHandler.getEdictNotificationDialog(notificationData), null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
            // Runs only when parsing and display raised no exception, because the catch covers
            // every exception.
            onEdictNotificationReceivedActions(extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a logout request to the server
     */
    protected void sendLogoutToServer() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String fcm_id = appPrefs.getString("fcm_id", "");
        final int user_id = appPrefs.getInt("id", -1);
        final String salt = appPrefs.getString("salt", "");
        // All three values must be present (non-empty token, non-empty salt, id not -1). Otherwise
        // the method does nothing, not even the local logout.
        if (fcm_id.length() > 0) {
            if (salt.length() > 0) {
                if (user_id != -1) {
                    SharedPreferences.Editor editor = appPrefs.edit();
                    // Cleared before any network call, so the next login starts without the
                    // previous incidence timestamp.
                    editor.putString("incidences_last_updated", "");
                    editor.commit();

                    if (Network.isConnectedToNetwork(getApplicationContext())) {
                        RestAdapter sendLogoutToServerAdapter = new RestAdapter.Builder()
                                .setEndpoint(AppUtilites.getPath())
                                .setLogLevel(RestAdapter.LogLevel.FULL)
                                .setClient(new OkClient())
                                .setConverter(new StringConverter())
                                .build();
                        ILogin loginService = sendLogoutToServerAdapter.create(ILogin.class);
                        // Both outcomes end in makeEffectiveLogout; a failure first stores the
                        // credentials so the server logout can be retried later.
                        loginService.logout(user_id, salt, fcm_id, new Callback<String>() {
                            @Override
                            public void success(String s, Response response) {
                                Log.d("DEBUG", "Logout Message received from server: " + s);
                                makeEffectiveLogout();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                setDeferredLogoutInfo(user_id, salt, fcm_id);
                                makeEffectiveLogout();
                            }
                        });
                    } else {
                        // Offline follows the same path as a failed call: save the credentials for
                        // a deferred logout, then log out locally.
                        setDeferredLogoutInfo(user_id, salt, fcm_id);
                        makeEffectiveLogout();
                    }
                }
            }

        }
    }

    /**
     * Tries to make a deferred logout if network is available and exists any pending deferred logout
     */
    protected void makeDeferredLogout() {
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reads the keys written by setDeferredLogoutInfo; -1 and empty strings mean no logout is
        // pending.
        final int user_id = appPrefs.getInt("deferred_logout_id", -1);
        final String salt = appPrefs.getString("deferred_logout_salt", "");
        final String fcm_id = appPrefs.getString("deferred_logout_token", "");

        // Tested in a single condition, so a pending logout with any of the three values missing
        // is never sent.
        if (fcm_id.length() > 0 && salt.length() > 0 && user_id != -1) {
            if (Network.isConnectedToNetwork(getApplicationContext())) {
                RestAdapter sendLogoutToServerAdapter = new RestAdapter.Builder()
                        .setEndpoint(AppUtilites.getPath())
                        .setLogLevel(RestAdapter.LogLevel.FULL)
                        .setClient(new OkClient())
                        .setConverter(new StringConverter())
                        .build();
                ILogin loginService = sendLogoutToServerAdapter.create(ILogin.class);
                loginService.logout(user_id, salt, fcm_id, new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {
                        // Success clears only the "deferredLogout" flag; the saved id, salt and
                        // token keys are left as they are.
                        appPrefs.edit().putBoolean("deferredLogout", false).commit();
                        Log.d("DEBUG", "Deferred Logout Message received from server: " + s);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Writes the same values back, so the logout stays pending for the next
                        // attempt.
                        setDeferredLogoutInfo(user_id, salt, fcm_id);
                    }
                });
            } else {
                setDeferredLogoutInfo(user_id, salt, fcm_id);
            }
        }
    }

    /**
     * Adds deferred logout credentials to shared preferences
     *
     * @param user_id  (Student or resident id)
     * @param salt     (Student or resident)
     * @param fcm_id   (Device unique code)
     */
    private void setDeferredLogoutInfo(int user_id, String salt, String fcm_id) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = appPrefs.edit();
        // The flag and all three credentials are committed together, so makeDeferredLogout finds a
        // complete set.
        editor.putBoolean("deferredLogout", true);
        editor.putInt("deferred_logout_id", user_id);
        editor.putString("deferred_logout_salt", salt);
        editor.putString("deferred_logout_token", fcm_id);
        editor.commit();
    }

    /**
     * Restores shared preferences to the default state
     */
    protected void makeEffectiveLogout() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = appPrefs.edit();
        // Resets the session keys. Because "id" becomes -1 and "salt" becomes empty, a later
        // sendLogoutToServer call fails its checks and does nothing. "fcm_id" is not cleared here.
        editor.putBoolean("loggedIn", false);
        editor.putInt("id", -1);
        editor.putString("name", "");
        editor.putString("surname", "");
        editor.putString("email", "");
        editor.putString("telephone", "");
        editor.putString("avatar", "");
        editor.putString("salt", "");
        editor.putString("avatar_thumbnail", "");
        editor.putString("avatar", "");
        editor.commit();
        Context mContext = getApplicationContext();
        Intent mStartActivity = new Intent(mContext, MainActivity.class);
        int mPendingIntentId = 998877;
        PendingIntent mPendingIntent;
        // From Android 12 a PendingIntent must declare whether it is mutable, so FLAG_MUTABLE is
        // used there; older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_MUTABLE);

        } else {
            mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires at the current time and opens MainActivity in a new process. System.exit
        // then ends the process, so this method never returns to its caller and any code after its
        // call does not run.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
        System.exit(0);
    }


    /**
     * Send the FCM token to the server to be able to receive notifications
     */
    protected void sendFCMTokenToServer() {
        // A pending logout is retried first. It runs asynchronously and does not block the token
        // upload below.
        if (AppUtilites.hasDeferredLogout(getApplicationContext())) {
            makeDeferredLogout();
        }
        try {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String recoverToken = appPrefs.getString("fcm_id", "");
            String androidIDValue = "";
            String languageDefault = AppUtilites.getLanguageInUse(getApplicationContext());
            // The device's ANDROID_ID is sent only after hashing through AppUtilites.md5.
            androidIDValue = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            androidIDValue = AppUtilites.md5(androidIDValue);
            // The language is mapped to a server code: empty or "ca" becomes "2" and "es" becomes
            // "1", and any other value is sent unchanged. The checks run in order, so for example
            // "es" skips the first two and ends as "1".
            if (languageDefault.equals("")) {
                languageDefault = "2";
            }

            if (languageDefault.equals("ca")) {
                languageDefault = "2";
            }

            if (languageDefault.equals("es")) {
                languageDefault = "1";
            }

            // The installed versionCode is sent as a string; if the package lookup fails,
            // NameNotFoundException is caught below and nothing is sent.
            String appVersion = String.valueOf(getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode);
            int userId = appPrefs.getInt("id", -1);
            // Without a stored FCM token nothing is sent, and the method is a no-op offline as
            // well.
            if (recoverToken.length() > 0) {
                Log.d("DEBUG", "Se envía al server FCM: " + recoverToken + " uuid " + androidIDValue + " locale " + languageDefault + " userId " + userId);
                if (Network.isConnectedToNetwork(getApplicationContext())) {
                    RestAdapter sendTokenToServerRestAdapter = new RestAdapter.Builder()
                            .setEndpoint(AppUtilites.getPath())
                            .setLogLevel(RestAdapter.LogLevel.FULL)
                            .setClient(new OkClient())
                            .setConverter(new StringConverter())
                            .build();

                    ILogin loginService = sendTokenToServerRestAdapter.create(ILogin.class);

                    // Failures are ignored, so the token is only sent again the next time this
                    // method is called.
                    loginService.sendTokenToServer(recoverToken, androidIDValue, "4", appVersion, languageDefault, userId, new Callback<String>() {
                        @Override
                        public void success(String s, Response response) {
                            Log.d("DEBUG", "FCM Data Received from the server: " + s);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the action bar for the activity
     * @param title Toolbar title
     */
    protected void setToolbar(String title) {
        // Requires the current layout to contain R.id.toolbar and R.id.action_bar_title. The title
        // is drawn in that TextView, and the built-in title is hidden.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//Ocultem el títol de l'aplicació
        // Shows the up arrow on every screen that calls this method.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView mTitle = (TextView) findViewById(R.id.action_bar_title);
        mTitle.setTextColor(Color.WHITE);// sets title color
        mTitle.setText(title);
        // Empty so the toolbar's own title cannot appear next to the custom TextView.
        mToolbar.setTitle("");
    }

    /**
     * When a notification is received these actions must be performed
     *
     * @param bundle Bundle to display the notifications
     */
    protected abstract void onNotificationReceivedActions(Bundle bundle);

    /**
     * When an incidence is received these actions must be performed
     *
     * @param bundle Bundle to display the notification
     */
    protected abstract void onIncidenceReceivedActions(Bundle bundle);

    /**
     * When an edict is received these actions must be performed
     *
     * @param bundle Bundle to display the notification
     */
    protected abstract void onEdictNotificationReceivedActions(Bundle bundle);

    /**
     * Class to receive all notifications sent by via broadcast receivers
     */
    public class NotificationIntentsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three checks are independent, and each action string matches only one of them.
            // An action outside the filter is ignored.
            String action = intent.getAction();
            if (action.equals(BuildConfig.APPLICATION_ID + ".incidence.received")) {
                onIncidenceNotificationReceived(intent.getExtras());
            }

            if (action.equals(BuildConfig.APPLICATION_ID + ".notifications.received")) {
                onNotificationReceived(intent.getExtras());
            }

            if (action.equals(BuildConfig.APPLICATION_ID + ".notifications.edict.received")) {
                onEdictNotificationReceived(intent.getExtras());
            }
        }
    }

    /**
     * Check if notifications are enabled in the system
     *
     * @return true if they are enabled, False if not
     */
    protected boolean areNotificationsEnabled() {
        // Android 12 and later ask NotificationManagerCompat, versions 8 to 11 ask the framework
        // NotificationManager, and older versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            return notificationManagerCompat.areNotificationsEnabled();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                return notificationManager.areNotificationsEnabled();
            }
        }
        return true; // Para Android versiones anteriores, asumimos que las notificaciones están permitidas por defecto
    }

    /**
     * Request the user permission to send notifications
     */
    protected void requestNotificationPermission() {
        // Both branches send the same request; the result arrives in onRequestPermissionsResult
        // with NOTIFICATION_PERMISSION_REQUEST_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            // Si el usuario previamente negó el permiso
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
        } else {
            // Solicita por primera vez
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, which happens when the request is interrupted, is treated as
            // a denial and also shows the settings dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // El usuario ha concedido el permiso de notificación
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d("DEBUG", "Notifications enabled!");
                }
            } else {
                // Permisos no concedidos, mostrar diálogo y abrir configuración
                showPermissionDeniedDialog();
            }
        }
    }

    /**
     * If user denies notification permission this dialog will be shown
     */
    private void showPermissionDeniedDialog() {
        // The positive button opens this app's system settings page; the negative button only
        // dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(getString(R.string.permission_notifications_denied_title)).setMessage(getString(R.string.permission_notifications_denied_content)).setPositiveButton(getString(R.string.permission_notifications_denied_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Abrir configuración de la aplicación
                openAppSettings();
            }
        }).setNegativeButton(getString(R.string.permission_notifications_denied_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cerrar diálogo
            }
        }).show();
    }

    /**
     * Opens the android settings for current app
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Starts the settings screen only when some activity resolves the intent, which avoids
        // ActivityNotFoundException on devices without one.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
