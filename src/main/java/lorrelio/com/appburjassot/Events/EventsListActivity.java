/*
 * Lists events in a RecyclerView. The locally stored copy is shown first, and then a Retrofit web
 * service is asked for newer events. onResume loads the database and calls refreshEvents, and a
 * swipe gesture also calls refreshEvents. When online, the request sends the language and the last
 * stored modification stamp. On success, the received events are saved on a background thread, all
 * events are read back from the database and the list is rebound. On failure, or when offline, the
 * list is rebuilt from the database only. Tapping a row opens EventDetailsActivity with that row's
 * event id.
 */
package lorrelio.com.appburjassot.Events;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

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
import lorrelio.com.appburjassot.adapters.EventsAdapter;
import lorrelio.com.appburjassot.database.EventsDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.IEvents;
import lorrelio.com.appburjassot.interfaces.RecyclerItemClickListener;
import lorrelio.com.appburjassot.models.Events.Event;
import lorrelio.com.appburjassot.models.Events.Events;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;
import lorrelio.com.appburjassot.utils.Preferences;
import lorrelio.com.appburjassot.utils.main.DateUtils;

public class EventsListActivity extends BaseActionBarActivity {
    private RecyclerView list;
    /**
     * Backing list for the current adapter. The click listener indexes into it by position, so it
     * must always be the same list the shown adapter was built from.
     */
    private ArrayList<Event> events;
    private SwipeRefreshLayout swipeRefreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);
        setToolbar(getString(R.string.event_list_title));
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_events);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshEvents();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_green_dark, R.color.holo_red_dark, R.color.holo_blue_dark, R.color.holo_orange_dark);
        list = (RecyclerView) findViewById(R.id.list_events);

        LinearLayoutManager linearLayouManager = new LinearLayoutManager(this);
        linearLayouManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayouManager);
        // Starts with an empty adapter so the RecyclerView has one before any data arrives;
        // setItemsInListview later replaces it with a new adapter.
        list.setAdapter(new EventsAdapter(getApplicationContext(), new ArrayList<Event>()));

        list.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // The position comes from the adapter, so this lookup is correct only
                        // while events matches the adapter's list. An id of -1 is ignored and
                        // opens nothing.
                        int id_event = events.get(position).getId();
                        if(id_event != -1){
                            Intent i = new Intent(getApplicationContext(), EventDetailsActivity.class);
                            i.putExtra("id_event", id_event);
                            startActivity(i);
                        }
                    }
                })
        );
        //Setting event separator
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST);
        list.addItemDecoration(dividerItemDecoration);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves only the home item, which
        // onOptionsItemSelected handles.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached rows are shown at once so the screen is not empty while the network call runs.
        // refreshEvents then rebinds the list when it finishes.
        events = getEventsFromDatabase();

        if (events.size() > 0) {
            setItemsInListview(events);
        }
        refreshEvents();
    }

    /**
     * Refresh events from web server.
     */
    private void refreshEvents() {
        // runOnUiThread runs the block at once when called on the UI thread, as from onResume or
        // the swipe listener, and posts it otherwise.
        EventsListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the spinner; setItemsInListview hides it again, or the failure and offline
                // paths do.
                swipeRefreshLayout.setRefreshing(true);
                Preferences p = Preferences.getInstance(getApplicationContext());
                p.getValue("events_last_updated");
                // This stamp is sent with the request. onEventsReceivedFromWebService overwrites
                // it after each successful fetch that returns at least one event.
                String last_published = p.getValue("events_last_published");

                String currentLanguage = AppUtilites.getLanguageInUse(getApplicationContext());

                // An empty language falls back to ca.
                if (currentLanguage.equals("")) {
                    currentLanguage = "ca";
                }

                String webService = AppUtilites.getPath();

                if (AppUtilites.isConnectedToNetwork(getApplicationContext())) {
                    RestAdapter adapter = new RestAdapter.Builder()
                            .setEndpoint(webService)
                            .setClient(new OkClient())
                            .build();

                    IEvents api = adapter.create(IEvents.class);

                    api.getEvents(currentLanguage, last_published, "", new Callback<Events>() {
                        @Override
                        public void success(Events events, Response response) {
                            // The events parameter here is the response wrapper, not the activity
                            // field; the field is assigned later, after the database reload.
                            onEventsReceivedFromWebService(events.getEvents());
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.d("DEBUG", "Error! " + error.toString());
                            swipeRefreshLayout.setRefreshing(false);
                            // On failure the cached rows are shown again. If the database is
                            // empty, the previous adapter stays as it is, and the spinner is
                            // already cleared on the line above.
                            events = getEventsFromDatabase();
                            if (events.size() > 0) {
                                setItemsInListview(events);
                            }
                        }
                    });

                } else {
                    //Get events by default
                    swipeRefreshLayout.setRefreshing(false);
                    // Offline path: same fallback as a failed request, without any network call.
                    events = getEventsFromDatabase();

                    if (events.size() > 0) {
                        setItemsInListview(events);
                    }
                }
            }
        });


    }

    /**
     * Attach the events arrayList to the view.
     *
     * @param events
     */
    private void setItemsInListview(ArrayList<Event> events) {
        // The field is set before the UI post so the click listener's lookups match the adapter
        // about to be created.
        this.events = events;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter is created for every update, holding exactly the given list.
                list.setAdapter(new EventsAdapter(getApplicationContext(), events));
                list.getAdapter().notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Obtiene los eventos de la base de datos de forma local (sin wi-fy, cache para mejorar la navegación por la app, etc).
     */
    private ArrayList<Event> getEventsFromDatabase() {
        ArrayList<Event> events = new ArrayList<>();

        EventsDatabaseHandler db = EventsDatabaseHandler.getInstance(getApplicationContext());
        events = db.getAllEvents();

        return events;
    }

    /**
     * On events received from web service, keep asynchronous calls to fill in database and keep UI calls to refreshing UI.
     *
     * @param newEvents
     */
    private void onEventsReceivedFromWebService(final ArrayList<Event> newEvents) {
        // Preference and database writes run on a new thread; only the final read and the
        // rebinding are posted back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                Preferences p = Preferences.getInstance(getApplicationContext());
                p.setValue("events_last_updated", DateUtils.getDateTimeNow());
                if (newEvents.size() > 0) {
                    // Only index 0 is used, so the stored stamp is the first received event's
                    // modification time. An empty response keeps the previous stamp.
                    p.setValue("events_last_published", newEvents.get(0).getModified_at());
                }

                EventsDatabaseHandler db = EventsDatabaseHandler.getInstance(getApplicationContext());
                // Inserting before reading back means the list shows the merged database contents,
                // not only the newly received batch.
                db.insertEvents(newEvents);
                EventsListActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // This read runs on the UI thread, after the insert on the worker thread
                        // has returned.
                        final ArrayList<Event> events = db.getAllEvents();
                        EventsListActivity.this.events = events;
                        // setItemsInListview also stops the refresh spinner started in
                        // refreshEvents.
                        setItemsInListview(events);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onNotificationReceivedActions(Bundle extras) {
    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle extras) {
    }

    @Override
    protected void onIncidenceReceivedActions(Bundle extras) {
    }

}
