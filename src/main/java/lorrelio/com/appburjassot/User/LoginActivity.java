/*
 * login first validates the two fields locally. It then gathers the stored push token, an MD5 of
 * ANDROID_ID, a numeric language code and the versionCode, and posts them through ILogin while an
 * indeterminate progress dialog waits. The raw String reply is parsed as JSON: code 200 runs
 * storeSession and then forward, and anything else shows the server's message or a default.
 * resetPassword builds the same adapter and parses its reply the same way, but shows no progress
 * dialog. Every result is reported through showDialog, which can't be dismissed by back.
 */
package lorrelio.com.appburjassot.User;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.Dialogs.PasswordResetDialog;
import lorrelio.com.appburjassot.Edicts.EdictSubscriptionsActivity;
import lorrelio.com.appburjassot.Incidences.IncidenceActivity;
import lorrelio.com.appburjassot.Incidences.SentIncidencesActivity;
import lorrelio.com.appburjassot.MainActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.interfaces.ILogin;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.StringConverter;

/**
 * Login with the user's email and password. The device fields go with the credentials, built as
 * BaseActionBarActivity.sendFCMTokenToServer builds them. On success the session and profile are
 * stored and the screen named by the extra "forwardTo" opens ("newIncidence", "sentIncidences",
 * "edictSubscription"; none: home). The password reset dialog is opened from here too.
 */
public class LoginActivity extends BaseActionBarActivity {

    private EditText username;
    private EditText password;

    /**
     * Created in login just before the request and dismissed by whichever callback runs. It is a
     * field so the anonymous callback can reach it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setToolbar(getString(R.string.login_title));

        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.login_forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog comes back through resetPassword, which is public for that reason.
                PasswordResetDialog.newInstance().show(getFragmentManager(), "DIALOG");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the login with finish instead of opening a parent, so the caller's screen
            // shows again and forward never runs.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields and sends the login. Both fields must be filled and the username must be
     * an email; otherwise the error dialog shows and nothing is sent.
     */
    private void login() {
        String user = username.getText().toString().trim();
        // Unlike the username, the password is not trimmed, so spaces around it are kept and sent.
        String pass = password.getText().toString();

        // The empty check comes before the email check, so a blank username shows the fields error
        // and not the email error.
        if (user.length() == 0 || pass.length() == 0) {
            showDialog(getString(R.string.login_dialog_fieldserror_title), getString(R.string.login_dialog_fieldserror_body));
            return;
        }

        if (!AppUtilites.isValidEmail(user)) {
            showDialog(getString(R.string.login_dialog_fieldserror_email_title), getString(R.string.login_dialog_fieldserror_email_body));
            return;
        }

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String token = appPrefs.getString("fcm_id", "");
        // The device id is sent as its MD5 hash, not as the raw ANDROID_ID value.
        String androidIDValue = AppUtilites.md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        // The language goes as the server's code: empty or "ca" is "2", "es" is "1".
        String language = AppUtilites.getLanguageInUse(getApplicationContext());
        if (language.equals("") || language.equals("ca")) {
            language = "2";
        }
        // The two checks run one after the other, and "2" fails the "es" test. Any other language
        // passes through unchanged; for example "en" is sent as "en".
        if (language.equals("es")) {
            language = "1";
        }

        String appVersion = "";
        // If the package lookup fails, the version stays the empty string and the login is still
        // sent.
        try {
            appVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(AppUtilites.getPath())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient())
                .setConverter(new StringConverter())
                .build();

        ILogin loginService = restAdapter.create(ILogin.class);

        // Shown only after every local check passes, so each time it shows, one of the two
        // callbacks dismisses it.
        progressDialog = ProgressDialog.show(LoginActivity.this,
                getString(R.string.login_dialog_sending_title),
                getString(R.string.login_dialog_sending_body),
                true);

        // "4" is the platform code, as sendFCMTokenToServer sends it.
        loginService.login(user, pass, token, androidIDValue, "4", appVersion, language, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d("DEBUG", "Login message received from server: " + s);
                // Dismissed first on both paths, so the result dialog never opens under the
                // spinner.
                progressDialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // getInt throws when "code" is missing or not numeric, which leads to the
                    // generic error. A 200 reply that lacks any profile key also throws inside
                    // storeSession, so forward does not run.
                    if (jsonObject.getInt("code") == 200) {
                        storeSession(jsonObject);
                        forward();
                    } else {
                        // The server's "message" is preferred; optString falls back to the default
                        // text only when that key is absent.
                        showDialog(getString(R.string.login_dialog_error_title), jsonObject.optString("message", getString(R.string.login_dialog_error_body)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(getString(R.string.login_dialog_error_title), getString(R.string.login_dialog_error_body));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("DEBUG", "Login error: " + error.toString());
                progressDialog.dismiss();
                showDialog(getString(R.string.login_dialog_error_title), getString(R.string.login_dialog_error_body));
            }
        });
    }

    /**
     * Stores the session ("loggedIn", int "id", "salt") and the profile under the keys
     * loadUserProfileOnline uses. Every key is read before anything is written, so a reply that
     * lacks one stores nothing.
     */
    private void storeSession(JSONObject jsonUser) throws JSONException {
        // Example: a reply with every key except "avatar_thumb" throws at the last read, so the
        // earlier preferences stay as they were and the login error shows.
        int id = jsonUser.getInt("id");
        String salt = jsonUser.getString("salt");
        String name = jsonUser.getString("name");
        String surname = jsonUser.getString("surname");
        String email = jsonUser.getString("email");
        String telephone = jsonUser.getString("telephone");
        // getString turns a JSON null into the text "null", and that text is stored.
        // ProfileActivity treats it like an empty avatar path.
        String avatar = jsonUser.getString("avatar");
        String avatarThumbnail = jsonUser.getString("avatar_thumb");

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putBoolean("loggedIn", true);
        editor.putInt("id", id);
        editor.putString("salt", salt);
        editor.putString("name", name);
        editor.putString("surname", surname);
        editor.putString("email", email);
        editor.putString("telephone", telephone);
        editor.putString("avatar", avatar);
        editor.putString("avatar_thumbnail", avatarThumbnail);
        // commit writes synchronously before forward starts the next screen, so that screen
        // already sees the session as logged in.
        editor.commit();
    }

    /**
     * Opens the screen the extra "forwardTo" asks for, or home, and closes the login.
     */
    private void forward() {
        // A missing extra gives null. The literals are the receivers of equals, so null matches
        // none of them and the login goes home.
        String forwardTo = getIntent().getStringExtra("forwardTo");
        Intent intent;

        if ("newIncidence".equals(forwardTo)) {
            intent = new Intent(getApplicationContext(), IncidenceActivity.class);
        } else if ("sentIncidences".equals(forwardTo)) {
            intent = new Intent(getApplicationContext(), SentIncidencesActivity.class);
        } else if ("edictSubscription".equals(forwardTo)) {
            intent = new Intent(getApplicationContext(), EdictSubscriptionsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity in the task; the three
            // named screens are started without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        startActivity(intent);
        // finish takes the login off the back stack, so back from the next screen does not return
        // to it.
        finish();
    }

    /**
     * Asks the server to send a password reset to the given email and shows its answer. Called by
     * PasswordResetDialog once the email is valid.
     *
     * @param email the user's email
     */
    public void resetPassword(String email) {
        // Built like the adapter in login, with the same endpoint, client and converter, so this
        // reply is also a raw String.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(AppUtilites.getPath())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient())
                .setConverter(new StringConverter())
                .build();

        ILogin loginService = restAdapter.create(ILogin.class);

        loginService.resetPassword(email, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d("DEBUG", "Password reset message received from server: " + s);

                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // Code 200 picks the OK text and any other code the KO text. Either is only
                    // the fallback for the server's "message".
                    String body = getString(jsonObject.getInt("code") == 200 ? R.string.login_reset_ok_body : R.string.login_reset_ko_body);
                    showDialog(getString(R.string.login_reset_dialog_title), jsonObject.optString("message", body));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showDialog(getString(R.string.login_reset_dialog_title), getString(R.string.login_reset_ko_body));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("DEBUG", "Password reset error: " + error.toString());
                showDialog(getString(R.string.login_reset_dialog_title), getString(R.string.login_reset_ko_body));
            }
        });
    }

    /**
     * setCancelable(false) means back and outside taps don't close it; only OK does, and its empty
     * listener leaves the default dismissal as its only effect.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create()
                .show();
    }

    /**
     * This screen adds nothing of its own when the base class reports a notification, an incidence
     * or an edict.
     */
    @Override
    protected void onNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundle) {

    }
}
