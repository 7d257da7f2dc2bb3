/*
 * Keeps a local cache of places in PlaceDatabaseHandler in step with the webservice and shows it
 * in a searchable list. onResume shows whatever is cached, then refreshPlaces asks the server. A
 * successful answer goes to onPlacesDataLoadedFromWebservice, which rewrites the cache on a worker
 * thread and returns to the UI thread to show it. Success, failure and offline all end in
 * setItemsInListView, which stops the refresh spinner that refreshPlaces starts. The search text
 * is read on each load, so refreshed data is filtered by whatever is typed at that moment.
 */
package lorrelio.com.appburjassot.Places;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.PlacesAdapter;
import lorrelio.com.appburjassot.database.PlaceDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.IPlacesClient;
import lorrelio.com.appburjassot.models.Places.Place;
import lorrelio.com.appburjassot.models.Places.Places;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;

/**
 * Lists the places of interest from the local cache and replaces the cache with the webservice's
 * list on every resume or pull-to-refresh. The search field filters the cached places by name.
 */
public class PlaceListActivity extends BaseActionBarActivity {

    private RecyclerView list;
    /**
     * Its spinner is turned on only by refreshPlaces and turned off only by setItemsInListView.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_list);
        setToolbar(getString(R.string.places_list_title));

        swipeRefreshLayout = findViewById(R.id.swipe_container_places);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPlaces();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_green_dark,
                R.color.holo_red_dark,
                R.color.holo_blue_dark,
                R.color.holo_orange_dark);

        list = findViewById(R.id.list_places);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(manager);
        // The list gets an empty adapter here and keeps it until onResume or a refresh fills it.
        list.setAdapter(new PlacesAdapter(getApplicationContext(), new ArrayList<Place>()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(itemDecoration);

        search = findViewById(R.id.places_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters the cache only; typing never triggers a network request.
                setItemsInListView(loadPlacesFromDatabase());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cached places are shown before the network request.
        ArrayList<Place> places = loadPlacesFromDatabase();
        // With an empty cache, as on a first launch, the list stays empty and the spinner shows
        // until the answer or the failure arrives.
        if (places.size() > 0) {
            setItemsInListView(places);
        }
        // Runs on every resume, so coming back to this screen always asks the server again.
        refreshPlaces();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks the webservice for the places in the language in use; offline or on failure the
     * cached places are shown.
     */
    private void refreshPlaces() {
        // Turned on even when offline; the offline branch turns it off again at once through
        // setItemsInListView.
        swipeRefreshLayout.setRefreshing(true);
        String lang = AppUtilites.getLanguageInUse(getApplicationContext());

        if (AppUtilites.isConnectedToNetwork(getApplicationContext())) {
            // A new RestAdapter is built for each request; LogLevel.FULL logs the whole request
            // and response.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath())
                    .setClient(new OkClient())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();

            IPlacesClient client = adapter.create(IPlacesClient.class);
            // The language in use is sent so the places come back in it.
            client.getPlaces(lang, new Callback<Places>() {
                @Override
                public void success(Places places, Response response) {
                    onPlacesDataLoadedFromWebservice(places);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("DEBUG", "Error! " + error.toString());
                    // On failure the cache is shown, which also stops the spinner.
                    setItemsInListView(loadPlacesFromDatabase());
                }
            });
        } else {
            setItemsInListView(loadPlacesFromDatabase());
        }
    }

    /**
     * Replaces the cached places with the received ones off the UI thread, then shows them.
     *
     * @param places the webservice's answer
     */
    private void onPlacesDataLoadedFromWebservice(final Places places) {
        // The database writes run on their own thread so the callback returns at once.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                PlaceDatabaseHandler database = PlaceDatabaseHandler.getInstance(getApplicationContext());
                // Clearing before inserting drops places missing from the answer, so the cache
                // holds exactly the last answer.
                database.clearPlaces();
                database.insertPlaces(places.getPlaces());
                // Views may only be touched on the UI thread, so the list is redrawn there once
                // the writes are done.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setItemsInListView(loadPlacesFromDatabase());
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Reads the cached places, only those whose name contains the search text when there is one.
     *
     * @return the places to show
     */
    private ArrayList<Place> loadPlacesFromDatabase() {
        PlaceDatabaseHandler database = PlaceDatabaseHandler.getInstance(getApplicationContext());
        // Read at call time, so a refresh that ends while text is typed shows only the matching
        // places.
        String text = search.getText().toString();
        if (text.length() > 0) {
            return database.getPlacesWithName(text);
        }
        return database.getPlaces();
    }

    /**
     * Shows the places in the list and stops the refresh spinner.
     *
     * @param places the places to show
     */
    private void setItemsInListView(ArrayList<Place> places) {
        list.setAdapter(new PlacesAdapter(getApplicationContext(), places));
        list.getAdapter().notifyDataSetChanged();
        // Every path of refreshPlaces ends here, so this is where the spinner stops.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Left empty: this screen takes no action for these notifications from the base activity.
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
