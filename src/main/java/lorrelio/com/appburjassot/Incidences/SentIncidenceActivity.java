/*
 * Shows one incidence stored in the local database and lets the user reply with text or a gallery
 * image. onCreate reads the incidence code, attaches the header row to the history list and wires
 * the buttons, then loadIncidence fills everything from the database. sendMessage and sendImage
 * build the same request fields with getUserOptions and share one SendCallback. That callback
 * closes the progressDialog opened by showSendingDialog. After a successful send, syncIncidences
 * downloads the user's incidences, and storeIncidences writes them to the database before
 * loadIncidence redraws the screen. An incidence change received while the screen is open takes
 * the same sync path.
 */
package lorrelio.com.appburjassot.Incidences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.IncidenceViewAdapter;
import lorrelio.com.appburjassot.database.IncidenceDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.IIncidences;
import lorrelio.com.appburjassot.interfaces.INotificationClient;
import lorrelio.com.appburjassot.models.Incidence.Incidence;
import lorrelio.com.appburjassot.models.Incidence.IncidenceHistory;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.Preferences;
import lorrelio.com.appburjassot.utils.StaticMaps;
import lorrelio.com.appburjassot.utils.StringConverter;

/**
 * Detail of one sent incidence, given by the int extra "id_incidence": its header (what the list
 * row shows, its image and a map image) and its history. The user can add a message or an image
 * from the gallery; once the server answers {"code":200}, the user's incidences are synced again
 * and the screen reloads from the database.
 */
public class SentIncidenceActivity extends BaseActionBarActivity {

    /**
     * Request code for the gallery pick; onActivityResult only reacts to this one.
     */
    private static final int REQUEST_FILE = 2;

    /**
     * The incidence code, -1 when the extra is missing. It is the database key and also the "cod"
     * field of every request.
     */
    private int cod;

    private ListView history;
    private View header;
    private EditText message;

    /**
     * Set by showSendingDialog just before each request and dismissed in both branches of
     * SendCallback. The dialog must be shown before the request starts so the callback has one to
     * close.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_incidence);
        setToolbar(getString(R.string.sent_incidence_title));

        // Every lookup and request on this screen uses this value.
        cod = getIntent().getIntExtra("id_incidence", -1);

        // The header scrolls with the history, as its first row.
        history = (ListView) findViewById(R.id.sent_incidence_history);
        // Inflating against the ListView without attaching it gives the header the list's layout
        // parameters. addHeaderView then adds it as a row.
        header = getLayoutInflater().inflate(R.layout.header_sent_incidence, history, false);
        // The null data and false make the header row unselectable.
        history.addHeaderView(header, null, false);

        message = (EditText) findViewById(R.id.sent_incidence_message);

        Button send = (Button) findViewById(R.id.sent_incidence_button_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        Button image = (Button) findViewById(R.id.sent_incidence_button_image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onActivityResult with REQUEST_FILE.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, REQUEST_FILE);
            }
        });

        // The first display comes from the database only; the server is contacted only after a
        // send or an incidence change.
        loadIncidence();
    }

    /**
     * Shows the incidence as stored in the database, or the "not found" message when it is not
     * there.
     */
    private void loadIncidence() {
        Incidence incidence = IncidenceDatabaseHandler.getInstance(getApplicationContext()).getIncidence(cod);

        View empty = findViewById(R.id.sent_incidence_empty);
        View reply = findViewById(R.id.sent_incidence_reply);

        // An unknown code shows the empty view and hides the reply bar, so nothing can be sent for
        // it.
        if (incidence == null) {
            Log.d("DEBUG", "No existe la incidencia " + cod);
            empty.setVisibility(View.VISIBLE);
            history.setVisibility(View.GONE);
            reply.setVisibility(View.GONE);
            return;
        }

        empty.setVisibility(View.GONE);
        history.setVisibility(View.VISIBLE);
        reply.setVisibility(View.VISIBLE);

        String category = incidence.getCategory();
        // For example, category "Lighting" with subcategory "Streetlight" shows "Lighting -
        // Streetlight". A null or empty subcategory leaves the category alone.
        if (incidence.getSubcategory() != null && incidence.getSubcategory().length() > 0) {
            category += " - " + incidence.getSubcategory();
        }
        ((TextView) header.findViewById(R.id.sent_incidence_text_category)).setText(category);
        ((TextView) header.findViewById(R.id.sent_incidence_text_address)).setText(incidence.getAddress());
        ((TextView) header.findViewById(R.id.sent_incidence_text_cod)).setText(getString(R.string.sent_incidence_cod, incidence.getCod()));
        ((TextView) header.findViewById(R.id.sent_incidence_text_date)).setText(DateUtils.convertFromPointsFormat(incidence.getCreation_date()));
        ((TextView) header.findViewById(R.id.sent_incidence_text_status)).setText(getStatusText(incidence));

        // The photo sent with the incidence, when it has one.
        ImageView image = (ImageView) header.findViewById(R.id.sent_incidence_image);
        String path = incidence.getImage();
        // The text "null" counts as having no image, just like null or empty. The stored path is
        // relative, so it is appended to the server base path.
        if (path != null && path.length() > 0 && !path.equals("null")) {
            image.setVisibility(View.VISIBLE);
            Picasso.get().load(AppUtilites.getPath() + path).into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        ImageView map = (ImageView) header.findViewById(R.id.sent_incidence_map);
        // The map image URL is built from the incidence's latitude and longitude. fit() waits
        // until the ImageView is measured, and centerInside keeps the whole map visible.
        String url = new StaticMaps().getURLForImageAtPosition(new LatLng(incidence.getLat(), incidence.getLon()));
        Log.d("DEBUG", "URL vale " + url);
        Picasso.get()
                .load(url)
                .fit()
                .centerInside()
                .into(map);

        // The history rows come from the history lines loaded with the incidence.
        history.setAdapter(new IncidenceViewAdapter(this, R.layout.item_incidence_list, incidence.getInc_historial_lines()));
    }

    /**
     * The status text as the list of sent incidences shows it: status 2 is "processed" with
     * substatus 20 and "closed" otherwise; unknown statuses read as pending.
     */
    private String getStatusText(Incidence incidence) {
        // For example, status 2 with substatus 20 gives "processed", while status 2 with substatus
        // 21 gives "closed". Status 0 or 3 gives "pending".
        switch (incidence.getStatus()) {
            case 1:
                return getString(R.string.incidence_status_processing);
            case 2:
                if (incidence.getSubstatus() == 20) {
                    return getString(R.string.incidence_status_processed);
                }
                return getString(R.string.incidence_status_closed);
            default:
                return getString(R.string.incidence_status_pending);
        }
    }

    /**
     * The fields every message or image carries: the user's id and salt, the language and the
     * incidence's cod.
     */
    private HashMap<String, String> getUserOptions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        HashMap<String, String> options = new HashMap<String, String>();
        // When no user is stored, id becomes "-1" and salt becomes an empty string.
        options.put("id", String.valueOf(prefs.getInt("id", -1)));
        options.put("salt", prefs.getString("salt", ""));
        options.put("language", AppUtilites.getLanguageInUse(getApplicationContext()));
        options.put("cod", String.valueOf(cod));
        return options;
    }

    private IIncidences createIncidencesClient() {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(AppUtilites.getPath()).setClient(new OkClient())
                .setConverter(new StringConverter())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        return adapter.create(IIncidences.class);
    }

    /**
     * Sends the text written by the user; an empty text sends nothing.
     */
    private void sendMessage() {
        // Trimming means a text of only spaces also sends nothing.
        String text = message.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }

        // Checked before showSendingDialog, so no progress dialog is left open when offline.
        if (!AppUtilites.isConnectedToNetwork(this)) {
            showDialogNoConnection();
            return;
        }

        HashMap<String, String> options = getUserOptions();
        // The reply text is added to the shared fields under "message".
        options.put("message", text);

        showSendingDialog();
        createIncidencesClient().sendUserMessage(options, new SendCallback());
    }

    /**
     * Sends an image picked from the gallery, copied first to a file of the app.
     */
    private void sendImage(Uri uri) {
        if (!AppUtilites.isConnectedToNetwork(this)) {
            showDialogNoConnection();
            return;
        }

        // Always the same file in the cache directory, so each picked image overwrites the
        // previous one before upload.
        File file = new File(getCacheDir(), "incidence_user_image");
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            OutputStream os = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.close();
            is.close();
        } catch (IOException e) {
            Log.d("DEBUG", "IOException " + e.getMessage());
            showDialogSentKo();
            return;
        }

        // The content resolver may not know the MIME type; the upload then declares it as
        // image/jpeg.
        String type = getContentResolver().getType(uri);
        if (type == null) {
            type = "image/jpeg";
        }

        showSendingDialog();
        createIncidencesClient().sendUserImage(getUserOptions(), new TypedFile(type, file), new SendCallback());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or one without a URI, sends nothing.
        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            sendImage(data.getData());
        }
    }

    /**
     * Answer of a message or an image: {"code":200} is success, anything else a failure.
     */
    private class SendCallback implements Callback<String> {

        @Override
        public void success(String response, Response respo) {
            Log.d("DEBUG", "Message received from server: " + response);
            // Closed first, so the progress dialog goes away for every kind of answer.
            progressDialog.dismiss();

            try {
                // For example, {"code":200} clears the text, shows the toast and syncs.
                // {"code":500}, a missing "code" or text that is not JSON all end in the failure
                // dialog below.
                if (new JSONObject(response).getInt("code") == 200) {
                    message.setText("");
                    Toast.makeText(getApplicationContext(), getString(R.string.sent_incidence_sent_ok), Toast.LENGTH_SHORT).show();
                    syncIncidences();
                    // Returning here skips the failure dialog.
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showDialogSentKo();
        }

        @Override
        public void failure(RetrofitError error) {
            Log.d("DEBUG", "Error! " + error.getMessage());
            progressDialog.dismiss();
            showDialogSentKo();
        }
    }

    /**
     * Asks the server for the user's incidences, stores them as the list of sent incidences does
     * and reloads this one.
     */
    private void syncIncidences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int id = prefs.getInt("id", -1);
        String salt = prefs.getString("salt", "");
        String locale = AppUtilites.getLanguageInUse(getApplicationContext());

        // With no stored user or no network nothing happens, and the screen keeps what it already
        // shows.
        if (id != -1 && AppUtilites.isConnectedToNetwork(this)) {
            // Request logging stays off so the stored salt is not written to the log
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(AppUtilites.getPath()).setClient(new OkClient()).setLogLevel(RestAdapter.LogLevel.NONE).build();
            // No StringConverter is set here, so the adapter's default converter builds the
            // Incidence list from the response.
            restAdapter.create(INotificationClient.class).getIncidences(id, salt, locale, new Callback<List<Incidence>>() {
                @Override
                public void success(List<Incidence> incidences, Response response) {
                    storeIncidences(incidences);
                    // Reloading after storing shows the new history line, such as the message just
                    // sent.
                    loadIncidence();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d("DEBUG", "Error! " + retrofitError.getMessage());
                }
            });
        }
    }

    /**
     * Stores the incidences received: a known one gets its data updated and its history replaced,
     * a new one is inserted with its history. Then the last sync date is set to now.
     */
    private void storeIncidences(List<Incidence> incidences) {
        // A null list leaves the database and the last sync date unchanged.
        if (incidences == null) {
            return;
        }

        IncidenceDatabaseHandler db = IncidenceDatabaseHandler.getInstance(getApplicationContext());
        for (Incidence incidence : incidences) {
            // The old history is cleared before the lines are inserted again, so a known incidence
            // does not get duplicate lines.
            if (db.existsIncidence(incidence.getCod())) {
                db.clearIncidenceHistoryForIncidence(incidence.getCod());
                db.updateIncidenceInformation(incidence);
            } else {
                db.insertIncidence(incidence);
            }
            for (IncidenceHistory iH : incidence.getInc_historial_lines()) {
                db.insertIncidenceHistory(iH);
            }
        }
        // Set only after every received incidence has been written.
        Preferences.getInstance(getApplicationContext()).setValue("incidences_last_updated", DateUtils.getDateTimeNow());
    }

    private void showSendingDialog() {
        // The last argument makes the dialog indeterminate: it shows no progress amount, only that
        // a request is running.
        progressDialog = ProgressDialog.show(SentIncidenceActivity.this,
                getString(R.string.incidence_dialog_sending_title),
                getString(R.string.incidence_dialog_sending_body),
                true);
    }

    private void showDialogNoConnection() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.incidence_dialog_nonetwork_title))
                .setMessage(getString(R.string.incidence_dialog_nonetwork_body))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // Empty listener: the button only closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    private void showDialogSentKo() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.incidence_dialog_sent_ko_title))
                .setMessage(getString(R.string.incidence_dialog_sent_ko_body))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this screen the same way as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onIncidenceReceivedActions(Bundle bundle) {
        // An incidence changed on the server: sync and show it again.
        syncIncidences();
    }

    /**
     * The base activity's hooks for general and edict notifications are left empty in this screen,
     * so it takes no action of its own on them.
     */
    @Override
    protected void onNotificationReceivedActions(Bundle bundle) {
    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundle) {
    }
}
