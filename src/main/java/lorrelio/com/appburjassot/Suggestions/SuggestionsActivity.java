/*
 * Validates four text fields, then posts them through a Retrofit 1 ISuggestions service, and
 * parses the raw String reply in isSent. The checks run in a fixed order: all fields non-empty
 * after trimming, then the email, then the network. Default SharedPreferences are read twice: in
 * onCreate to prefill the fields, and again at send time to attach the stored id and salt. So a
 * login or logout while the screen is open changes only what is attached. Every outcome, local or
 * from the server, ends in one OK dialog from showDialog.
 */
package lorrelio.com.appburjassot.Suggestions;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.interfaces.ISuggestions;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.StringConverter;

/**
 * Form that sends a suggestion (name, email, subject and body) to the council. Name and email are
 * filled from the stored profile when the user is logged in.
 */
public class SuggestionsActivity extends BaseActionBarActivity {

    /**
     * Bound once in onCreate; each send reads and trims their current text, so the values sent are
     * the ones on screen at that moment.
     */
    private EditText name;
    private EditText email;
    private EditText subject;
    private EditText body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);
        setToolbar(getString(R.string.suggestions_title));

        name = findViewById(R.id.suggestion_name);
        email = findViewById(R.id.suggestion_email);
        subject = findViewById(R.id.suggestion_subject);
        body = findViewById(R.id.suggestion_body);

        // The fields are only prefilled and stay editable, so the user may replace the profile
        // name or email before sending.
        if (AppUtilites.isLoggedIn(getApplicationContext())) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Joining with a space and then trimming keeps a lone name or surname free of a stray
            // space. Example: name "Ana" and surname "" give "Ana"; both missing give an empty
            // field.
            name.setText((appPrefs.getString("name", "") + " " + appPrefs.getString("surname", "")).trim());
            email.setText(appPrefs.getString("email", ""));
        }

        Button send = findViewById(R.id.suggestion_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSuggestion();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so this screen adds no items of its own; the
        // toolbar's home arrow still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key; any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the fields and sends the suggestion; an empty field, an invalid email or no network
     * shows a dialog and sends nothing.
     */
    private void sendSuggestion() {
        // Trimming makes a field of only spaces count as empty below, and the trimmed text is also
        // what gets sent.
        String nameText = name.getText().toString().trim();
        String emailText = email.getText().toString().trim();
        String subjectText = subject.getText().toString().trim();
        String bodyText = body.getText().toString().trim();

        // The checks stop at the first failure, so only one dialog shows even when several fields
        // are wrong, and nothing is sent.
        if (nameText.isEmpty() || emailText.isEmpty() || subjectText.isEmpty() || bodyText.isEmpty()) {
            showDialog(getString(R.string.suggestions_error_title), getString(R.string.suggestions_error_empty));
            return;
        }
        if (!AppUtilites.isValidEmail(emailText)) {
            showDialog(getString(R.string.suggestions_error_title), getString(R.string.suggestions_error_email));
            return;
        }
        if (!AppUtilites.isConnectedToNetwork(getApplicationContext())) {
            showDialog(getString(R.string.suggestions_error_title), getString(R.string.suggestions_offline));
            return;
        }

        // Logged out, the suggestion is sent without a user.
        int userId = -1;
        String salt = "";
        if (AppUtilites.isLoggedIn(getApplicationContext())) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // -1 is also the fallback when the login flag is set but no id was stored, which is
            // the same value a logged-out send uses.
            userId = appPrefs.getInt("id", -1);
            salt = appPrefs.getString("salt", "");
        }
        String lang = AppUtilites.getLanguageInUse(getApplicationContext());

        // A new adapter is built on each send. The callback is typed String, so the reply reaches
        // isSent as text rather than as a model.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(AppUtilites.getPath())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient())
                .setConverter(new StringConverter())
                .build();
        ISuggestions service = adapter.create(ISuggestions.class);
        // Retrofit 1 runs a call that takes a Callback asynchronously and delivers the result on
        // the Android main thread, which lets the callbacks show dialogs directly.
        service.sendSuggestion(nameText, emailText, subjectText, bodyText, userId, salt, lang, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d("DEBUG", "Suggestion answer from server: " + s);
                // A successful HTTP reply whose body is not code 200 still shows the send-error
                // dialog.
                if (isSent(s)) {
                    showDialog(getString(R.string.suggestions_sent_title), getString(R.string.suggestions_sent_ok));
                } else {
                    showDialog(getString(R.string.suggestions_error_title), getString(R.string.suggestions_sent_error));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("DEBUG", "Error! " + error.toString());
                // Transport errors and HTTP error statuses both land here and show the same
                // send-error text as a rejected reply.
                showDialog(getString(R.string.suggestions_error_title), getString(R.string.suggestions_sent_error));
            }
        });
    }

    /**
     * The server answers {"code":200} when it took the suggestion; any other answer is a failure.
     *
     * @param answer the server's answer
     * @return true if the suggestion was taken
     */
    private boolean isSent(String answer) {
        try {
            // optInt gives 0 when "code" is missing and coerces numeric strings. Example:
            // {"code":"200"} counts as sent, while {"code":500} and {} do not. Text that isn't
            // JSON at all goes to the catch.
            return new JSONObject(answer).optInt("code") == 200;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The OK button has no listener, so pressing it just dismisses the dialog; the form keeps its
     * text after both success and failure.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * This screen adds nothing of its own when the base class reports a notification, an edict or
     * an incidence.
     */
    @Override
    protected void onNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle bundle) {

    }
}
