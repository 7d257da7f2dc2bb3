package lorrelio.com.appburjassot.Incidences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.SentIncidenceAdapter;
import lorrelio.com.appburjassot.database.IncidenceDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.INotificationClient;
import lorrelio.com.appburjassot.interfaces.RecyclerItemClickListener;
import lorrelio.com.appburjassot.models.Incidence.Incidence;
import lorrelio.com.appburjassot.models.Incidence.IncidenceHistory;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;
import lorrelio.com.appburjassot.utils.Preferences;
import lorrelio.com.appburjassot.utils.StringConverter;

/**
 * Lists the current user's sent incidences from the local database and syncs them with the server
 * on every resume, pull-to-refresh or incidence push.
 */
public class SentIncidencesActivity extends BaseActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView list;
    private SwipeRefreshLayout swipelayout;
    private ArrayList<Incidence> incidences;
    /**
     * Position of the row last long-pressed, which the context menu acts on.
     */
    private int longPressedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_incidences);
        setToolbar(getString(R.string.sent_incidences_title));

        // An empty stored language means first run: Catalan is forced and saved. Any value other
        // than "ca" or "es" also shows Catalan but is left unsaved.
        String isoLanguage = AppUtilites.getLanguageInUse(getBaseContext());
        if (isoLanguage.equals("")) {
            Resources res = getBaseContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("ca", "ES");
            res.updateConfiguration(conf, dm);
            AppUtilites.setLanguageInUse(getBaseContext(), "ca");
        } else if (isoLanguage.equals("ca")) {
            Resources res = getBaseContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("ca", "ES");
            res.updateConfiguration(conf, dm);
        } else if (isoLanguage.equals("es")) {
            Resources res = getBaseContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("es", "ES");
            res.updateConfiguration(conf, dm);
        } else {
            Resources res = getBaseContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("ca", "ES");
            res.updateConfiguration(conf, dm);
        }

        list = (RecyclerView) findViewById(R.id.list_incidences);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);
        registerForContextMenu(list);
        // A long press on a row keeps its position and, being left unhandled, opens the list's
        // context menu.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View view) {
                view.setOnLongClickListener(v -> { longPressedPosition = list.getChildAdapterPosition(v); return false; });
            }
            @Override public void onChildViewDetachedFromWindow(View view) { }
        });
        swipelayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        // Configure the refreshing colors
        swipelayout.setColorSchemeResources(R.color.holo_green_dark, R.color.holo_red_dark, R.color.holo_blue_dark, R.color.holo_orange_dark);
        swipelayout.setOnRefreshListener(this);

        // Load incidences from database
        incidences = loadIncidencesFromDatabase();
        // Set these incidences into the list
        list.setAdapter(new SentIncidenceAdapter(getApplicationContext(), incidences));

        // Click action
        list.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Reads the field rather than a captured list, so a click after a refresh
                        // maps the position onto the list currently shown.
                        int cod = incidences.get(position).getCod();
                        // Intent to incidence details view
                        Intent intent = new Intent(getApplicationContext(), SentIncidenceActivity.class);
                        intent.putExtra("id_incidence", cod);
                        startActivity(intent);
                    }
                })
        );

        // Add dividers
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST);
        // Added once here; onResume and refreshes only swap adapters, so dividers never stack up.
        list.addItemDecoration(decoration);
    }

    @Override
    public void onRefresh() {
        // Always query the server to update the list of incidences.
        // This will handle the refresh action and swipe layout
        checkForUpdates(true);
    }

    @Override
    public void onResume() {
        // Runs on first start too, right after onCreate, so the list is synced on every return to
        // this screen.
        super.onResume();
        // Reload incidences and query the server
        checkForUpdates(true);
    }

    @Override
    protected void onNotificationReceivedActions(Bundle bundle) {
    }

    @Override
    protected void onIncidenceReceivedActions(Bundle bundle) {
        // Torna a demanar les incidències al servidor
        checkForUpdates(true);
    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundle) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu item ids are the indexes in notification_list_actions, so reordering that array
        // changes which action each id means.
        if (v.getId() == R.id.list_incidences) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(getString(R.string.notification_list_menu_title));
            String[] actions = getResources().getStringArray(R.array.notification_list_actions);
            for (int i = 0; i < actions.length; i++) {
                menu.add(Menu.NONE, i, i, actions[i]);
            }
        }
    }

    /**
     * Deletes the long-pressed incidence: delete is the menu's only action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        deleteIncidencFromWebService(incidences.get(longPressedPosition));
        return true;
    }

    /*************************************************************************
     * Check if we need to query the server for new incidences
     *************************************************************************/
    private void checkForUpdates(Boolean forceUpdate) {
        // Carregar incidències (inicialment buides o les ultimes que hi havia) de la bbdd
        setItemsInListView(loadIncidencesFromDatabase());
        // Without forceUpdate the server is asked only when online and the last sync date is more
        // than DIFF_DAYS_INCIDENCES days old, or missing.
        Boolean needsUpdate = false;
        if (forceUpdate) {
            needsUpdate = true;
        } else {
            if (AppUtilites.isConnectedToNetwork(this)) {
                Preferences pref = Preferences.getInstance(getApplicationContext());
                String lastUpdate = pref.getValue("incidences_last_updated");
                if(!lastUpdate.isEmpty()) {
                    // Calcular els dies de diferència entre la última actualització i la data d'avui
                    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date dateLastUpdated = myFormat.parse(lastUpdate);
                        Date dateNow = myFormat.parse(DateUtils.getDateTimeNow());

                        // Número de milisegundos de diferencia
                        long diff = dateNow.getTime() - dateLastUpdated.getTime();
                        // Convertir-ho a dies
                        long days = TimeUnit.MILLISECONDS.toDays(diff);

                        if(days > AppUtilites.DIFF_DAYS_INCIDENCES) {
                            // Sincronitzar amb el servidor
                            needsUpdate = true;
                        }
                    } catch (Exception e) {
                        // An unparsable stored date aborts the sync entirely; it stays broken
                        // until some forced update overwrites the stored date.
                        e.printStackTrace();
                        if(swipelayout.isRefreshing()) {
                            swipelayout.setRefreshing(false);
                        }
                        return;
                    }
                } else {
                    // La primera vegada entra ací
                    needsUpdate = true;
                }
            }
        }
        if (needsUpdate) {
            // Request logging stays off so the stored salt is not written to the log
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(AppUtilites.getPath()).setClient(new OkClient()).setLogLevel(RestAdapter.LogLevel.NONE).build();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // With no stored user id (-1) or no network, no request is sent and the list stays as
            // loaded from the database.
            int id = prefs.getInt("id", -1);
            String hash = prefs.getString("salt", "");
            String locale = AppUtilites.getLanguageInUse(getApplicationContext());
            if (id != -1 && AppUtilites.isConnectedToNetwork(this)) {
                restAdapter.create(INotificationClient.class).getIncidences(id, hash, locale, new Callback<List<Incidence>>() {
                    @Override
                    public void success(List<Incidence> incidences, Response response) {
                        Log.d("DEBUG", response.getBody().toString());
                        // Failure passes an empty list, which skips the store and the timestamp
                        // update but still stops the spinner and reloads from the database.
                        onIncidencesReceivedFromWebservice(incidences);

                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.d("DEBUG", "Error! " + retrofitError.getMessage());
                        onIncidencesReceivedFromWebservice(new ArrayList<Incidence>());
                    }
                });
            }
        }
    }

    /*************************************************************************
     * When incidences are retrieved from the webservice, this method executes
     * the parsing of all this incidences and storing them into the database
     *************************************************************************/
    private void onIncidencesReceivedFromWebservice(List<Incidence> incidences) {
        // Stopped first so the spinner ends even when the list turns out empty.
        swipelayout.setRefreshing(false);
        IncidenceDatabaseHandler db = IncidenceDatabaseHandler.getInstance(getApplicationContext());
        // A null list leaves the last-updated date unchanged, so the next unforced check still
        // syncs.
        if (incidences != null) {
            if(incidences.size() > 0) {

                // Parse all incidences and store them into database
                for(Incidence incidence : incidences) {
                    // History is cleared and reinserted rather than merged, so lines the server no
                    // longer returns disappear locally.
                    if(db.existsIncidence(incidence.getCod())) {
                        // Clear all history for this incidence
                        db.clearIncidenceHistoryForIncidence(incidence.getCod());

                        // Store them again
                        // Update information
                        db.updateIncidenceInformation(incidence);

                        // Insert historial incidence lines
                        for (IncidenceHistory iH : incidence.getInc_historial_lines()) {
                            db.insertIncidenceHistory(iH);
                        }
                    } else {// Insert incidence and iH
                        db.insertIncidence(incidence);
                        // Insert historial incidence lines
                        for (IncidenceHistory iH : incidence.getInc_historial_lines()) {
                            db.insertIncidenceHistory(iH);
                        }
                    }
                }
            }
            // Once we are done, set the last updated date to now.
            String currentTimeStamp = DateUtils.getDateTimeNow();
            // Written even when the server returned no incidences, which holds off unforced syncs
            // for the configured number of days.
            Preferences.getInstance(getApplicationContext()).setValue("incidences_last_updated", currentTimeStamp);
        }
        // Get all incidences from the database, and then set these items into the list view.
        int currentUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id", -1);
        ArrayList<Incidence> incidences_from_database = db.getIncidences(currentUserId);

        setItemsInListView(incidences_from_database);
    }

    /*************************************************************************
     * Set these incidences into the appropriate listview
     *************************************************************************/
    private void setItemsInListView(ArrayList<Incidence> incidences) {
        // Stop swipe layout if refreshing
        if (swipelayout.isRefreshing()) {
            swipelayout.setRefreshing(false);
        }
        // If none were given, get all the incidences from the database
        if (incidences.isEmpty()) {
            // An empty list is replaced by a fresh database read; if that is empty too, an empty
            // adapter is shown.
            int currentUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id", -1);
            IncidenceDatabaseHandler im = IncidenceDatabaseHandler.getInstance(getApplicationContext());
            incidences = im.getIncidences(currentUserId);
        }
        list.setAdapter(new SentIncidenceAdapter(getApplicationContext(), incidences));
        // Kept in step with the adapter so click positions index the same list that is displayed.
        this.incidences = incidences;
    }

    /*************************************************************************
     * Delete an incidence from the webservice.
     * On success, the list is reloaded from the database
     *************************************************************************/
    private void deleteIncidencFromWebService(final Incidence incidence) {
        // Offline deletion does nothing and gives no feedback.
        if (AppUtilites.isConnectedToNetwork(this)) {
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(AppUtilites.getPath()).setClient(new OkClient()).setConverter(new StringConverter()).setLogLevel(RestAdapter.LogLevel.FULL).build();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The user's int "id" preference is sent as user_id.
            String userId = String.valueOf(prefs.getInt("id", -1));
            String locale = AppUtilites.getLanguageInUse(getApplicationContext());
            int cod = incidence.getCod();
            if (!userId.isEmpty()) {
                restAdapter.create(INotificationClient.class).deleteIncidence(String.valueOf(cod), userId, locale, new Callback<String>() {
                    @Override
                    public void success(String value, Response response) {
                        Log.d("DEBUG", "El servidor ha respondido que " + value);
                        // The incidence is deleted locally too before the list is reloaded.
                        IncidenceDatabaseHandler.getInstance(getApplicationContext()).deleteIncidence(cod);
                        onIncidenceDeletedInServer(value);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.d("DEBUG", "Error! " + retrofitError.getMessage());
                        swipelayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    /*************************************************************************
     * Called once the server has answered a deletion request.
     * Reloads the incidences from the database
     *************************************************************************/
    private void onIncidenceDeletedInServer(String value) {
        swipelayout.setRefreshing(false);
        // Reload incidences
        ArrayList<Incidence> incidences = loadIncidencesFromDatabase();
        setItemsInListView(incidences);
    }

    /*************************************************************************
     * Load from the database all incidences that matches the current user id
     *************************************************************************/
    private ArrayList<Incidence> loadIncidencesFromDatabase() {
        // -1 is passed when no user id is stored; the handler decides what that returns.
        int currentUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id", -1);
        return IncidenceDatabaseHandler.getInstance(getApplicationContext()).getIncidences(currentUserId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
