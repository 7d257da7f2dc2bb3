/*
 * onCreate fills the four fields and the avatar from default SharedPreferences, under the keys
 * LoginActivity.storeSession writes. saveProfile and deleteAccount each get a fresh ILogin service
 * from getLoginService and send the stored id and salt with their request. A raw String reply
 * counts as success only when it parses to code 200. The profile keys are rewritten only after the
 * server accepts, so a failed save leaves the edited fields out of step with the stored values
 * until the screen is reopened.
 */
package lorrelio.com.appburjassot.User;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.interfaces.ILogin;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.StringConverter;
import lorrelio.com.appburjassot.utils.picasso.CircleTransform;

/**
 * The logged-in user's profile: the stored name, surname, email and telephone in editable fields
 * and the avatar. Save sends the fields to the server (the avatar is not changed) and stores them
 * when it accepts; delete account asks first, then deletes the account on the server and logs out.
 */
public class ProfileActivity extends BaseActionBarActivity {

    private EditText name;
    private EditText surname;
    private EditText email;
    private EditText telephone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        setToolbar(getString(R.string.profile_title));

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        name = (EditText) findViewById(R.id.profile_name);
        surname = (EditText) findViewById(R.id.profile_surname);
        email = (EditText) findViewById(R.id.profile_email);
        telephone = (EditText) findViewById(R.id.profile_telephone);

        name.setText(appPrefs.getString("name", ""));
        surname.setText(appPrefs.getString("surname", ""));
        email.setText(appPrefs.getString("email", ""));
        telephone.setText(appPrefs.getString("telephone", ""));

        // The avatar is a path on the server; an empty one or the text "null" shows the default
        // picture, as the drawer header does.
        ImageView avatar = (ImageView) findViewById(R.id.profile_avatar);
        String avatarPath = appPrefs.getString("avatar", "");
        // Example: the stored text "null" shows the default picture, and "img/a.png" loads
        // getPath() plus "img/a.png" joined directly, with no separator added.
        if (!avatarPath.equals("null") && avatarPath.length() > 0) {
            // error() puts in the default picture only if the download fails; the circle crop
            // applies only to the downloaded image.
            Picasso.get().load(AppUtilites.getPath() + avatarPath).transform(new CircleTransform()).error(R.drawable.ic_drawer_user).into(avatar);
        } else {
            Picasso.get().load(R.drawable.ic_drawer_user).into(avatar);
        }

        Button save = (Button) findViewById(R.id.profile_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        Button delete = (Button) findViewById(R.id.profile_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the user confirms in the dialog.
                showDeleteAccountConfirmation();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new adapter on each call. Its setup matches LoginActivity's, so saveProfile and
     * deleteAccount also get raw String replies to parse.
     */
    private ILogin getLoginService() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(AppUtilites.getPath())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient())
                .setConverter(new StringConverter())
                .build();

        return restAdapter.create(ILogin.class);
    }

    /**
     * Sends id, salt and the four fields with no new avatar; on the server's code 200 the new
     * values are stored. The result is shown either way.
     */
    private void saveProfile() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Read untrimmed and kept final, so the callback stores exactly what was sent, even if the
        // fields change before the reply arrives.
        final String newName = name.getText().toString();
        final String newSurname = surname.getText().toString();
        final String newEmail = email.getText().toString();
        final String newTelephone = telephone.getText().toString();

        Map<String, String> userFields = new HashMap<>();
        // When no id is stored this sends the text "-1".
        userFields.put("id", String.valueOf(appPrefs.getInt("id", -1)));
        userFields.put("salt", appPrefs.getString("salt", ""));
        userFields.put("name", newName);
        userFields.put("surname", newSurname);
        userFields.put("email", newEmail);
        userFields.put("telephone", newTelephone);

        // The second argument is null, so no avatar goes with the fields.
        getLoginService().saveProfile(userFields, null, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d("DEBUG", "Profile message received from server: " + s);

                try {
                    // A code other than 200, a missing code or malformed JSON falls through to the
                    // failure dialog below. Only the 200 branch returns early.
                    if (new JSONObject(s).getInt("code") == 200) {
                        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = appPrefs.edit();
                        editor.putString("name", newName);
                        editor.putString("surname", newSurname);
                        editor.putString("email", newEmail);
                        editor.putString("telephone", newTelephone);
                        // Only these four keys are rewritten; id, salt and the avatar keys keep
                        // their stored values.
                        editor.commit();

                        showDialog(getString(R.string.profile_title), getString(R.string.profile_save_ok));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showDialog(getString(R.string.profile_title), getString(R.string.profile_save_ko));
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("DEBUG", "Profile error: " + error.toString());
                showDialog(getString(R.string.profile_title), getString(R.string.profile_save_ko));
            }
        });
    }

    private void showDeleteAccountConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.profile_delete_title))
                .setMessage(getString(R.string.profile_delete_body))
                .setPositiveButton(getString(R.string.profile_delete_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs only from the positive button; the negative button's empty listener
                        // just closes the dialog.
                        deleteAccount();
                    }
                })
                .setNegativeButton(getString(R.string.home_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Deletes the account on the server with the stored id, salt and email; on the server's code
     * 200 the session is wiped by makeEffectiveLogout, otherwise the failure is shown.
     */
    private void deleteAccount() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The email sent is the stored one, not the field's current text, so unsaved edits do not
        // change which account is named.
        getLoginService().deleteAccount(appPrefs.getInt("id", -1), appPrefs.getString("salt", ""), appPrefs.getString("email", ""), new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d("DEBUG", "Delete account message received from server: " + s);

                try {
                    if (new JSONObject(s).getInt("code") == 200) {
                        // No dialog is shown on success; what happens next is left to
                        // makeEffectiveLogout.
                        makeEffectiveLogout();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when the reply's code is not 200 or the reply can't be parsed.
                showDialog(getString(R.string.profile_delete_title), getString(R.string.profile_delete_ko));
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("DEBUG", "Delete account error: " + error.toString());
                showDialog(getString(R.string.profile_delete_title), getString(R.string.profile_delete_ko));
            }
        });
    }

    /**
     * Unlike LoginActivity's dialog, this one keeps the default cancelable setting, so back also
     * closes it.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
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
