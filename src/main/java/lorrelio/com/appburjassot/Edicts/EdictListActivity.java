/*
 * Lists edicts in a RecyclerView, showing the database copy first and then asking the server for
 * newer ones. onResume loads the stored edicts and calls refreshEdicts, which sends the saved
 * "edicts_last_published" value with the request. On success, onEdictsReceivedFromWebService works
 * on a worker thread. It records the update time and a published date in Preferences, inserts the
 * edicts into the database, and reloads the whole list from there. The edicts field holds the list
 * now shown, and a tap reads it by position to open EdictDetailsActivity with the "id_edict"
 * extra.
 */
package lorrelio.com.appburjassot.Edicts;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.User.LoginActivity;
import lorrelio.com.appburjassot.adapters.EdictsAdapter;
import lorrelio.com.appburjassot.database.EdictsDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.IEdicts;
import lorrelio.com.appburjassot.interfaces.RecyclerItemClickListener;
import lorrelio.com.appburjassot.models.Edicts.Edict;
import lorrelio.com.appburjassot.models.Edicts.Edicts;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;
import lorrelio.com.appburjassot.utils.Preferences;

public class EdictListActivity extends BaseActionBarActivity {

    private RecyclerView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list for the shown adapter. onItemClick indexes into it, so it is replaced together
     * with the adapter, as setItemsInListview does.
     */
    private ArrayList<Edict> edicts;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edicts_list);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setToolbar(getString(R.string.title_activity_bando_list));

        // Referencias a elementos.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_edicts);
        // A pull gesture runs the same refresh that onResume starts on every return to the screen.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        refreshEdicts();
                                                    }
                                                }
        );
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_green_dark,
                R.color.holo_red_dark,
                R.color.holo_blue_dark,
                R.color.holo_orange_dark);

        list = (RecyclerView) findViewById(R.id.list_edicts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // An empty adapter gives the list something to draw before any data arrives;
        // setItemsInListview replaces it later.
        list.setAdapter(new EdictsAdapter(getApplicationContext(), new ArrayList<Edict>()));

        list.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position is looked up in the edicts field, which onResume assigns
                        // before the user can tap. It matches the shown rows because
                        // setItemsInListview sets the field and the adapter from the same list.
                        int idEdict = edicts.get(position).getId();
                        Intent edictDetailsIntent = new Intent(getApplicationContext(), EdictDetailsActivity.class);
                        edictDetailsIntent.putExtra("id_edict", idEdict);
                        startActivity(edictDetailsIntent);
                    }
                })
        );

        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST);
        list.addItemDecoration(decoration);

        // Firebase Track view
        String locale = AppUtilites.getLanguageInUse(getApplicationContext());
        // Logs a "screen" event once per creation, carrying the user id and the language in use.
        Bundle bundle = new Bundle();
        bundle.putString("name", "showEdictList");
        bundle.putString("id_user", AppUtilites.getUserId(getApplicationContext()));
        bundle.putString("locale", locale);

        mFirebaseAnalytics.logEvent("screen", bundle);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Primero obtener los existentes de la base de datos.
        edicts = getEdictsFromDatabase();

        // Si tenemos, establecerlos.
        if (edicts.size() > 0) {
            // With an empty database the empty adapter stays, and the spinner started by
            // refreshEdicts covers the wait for the server.
            setItemsInListview(edicts);
        }

        // Ahora, lanzar la actualización para obtener los edictos del server.
        refreshEdicts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edicts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_subscriptions:
                Intent subscriptionsIntent;
                // A stored "id" other than -1 counts as a session. Without one, the login screen
                // opens with forwardTo set to "edictSubscription".
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("id", -1) != -1) {
                    // Hay sesión
                    subscriptionsIntent = new Intent(getApplicationContext(), EdictSubscriptionsActivity.class);
                } else {
                    subscriptionsIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    subscriptionsIntent.putExtra("forwardTo", "edictSubscription");
                }
                startActivity(subscriptionsIntent);
                break;
        }
        // The switch does not return, so after the subscriptions case control reaches here and
        // then super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Consultar la API para tener lo más actual posible.
     */
    private void refreshEdicts() {
        // post queues the body on the UI thread, so the spinner is switched on after the current
        // lifecycle call has finished.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                        Preferences preferences = Preferences.getInstance(getApplicationContext());
                                        String updatedAt = preferences.getValue("edicts_last_updated");
                                        // The value saved by onEdictsReceivedFromWebService is
                                        // sent as publish_at with each request.
                                        String publish_at = preferences.getValue("edicts_last_published");

                                        if (AppUtilites.isConnectedToNetwork(getApplicationContext())) {
                                            String language = AppUtilites.getLanguageInUse(getApplicationContext());
                                            if (language.equals("")) {
                                                // Se utilizará el catalán
                                                language = "ca";
                                            }
                                            // A new RestAdapter is built on each refresh, against
                                            // the same AppUtilites.getPath() base used for images
                                            // and share links.
                                            RestAdapter adapter = new RestAdapter.Builder()
                                                    .setEndpoint(AppUtilites.getPath())
                                                    .setClient(new OkClient())
                                                    .build();

                                            IEdicts iEdicts = adapter.create(IEdicts.class);

                                            // TODO: Estudiar si enviar el ID o no... De momento no se envía
                                            String id = "";

                                            // The call is asynchronous and its callbacks run after
                                            // refreshEdicts returns. On success the list goes to
                                            // onEdictsReceivedFromWebService, and the spinner
                                            // stops later through setItemsInListview.
                                            iEdicts.getEdicts(language, publish_at, id, new Callback<Edicts>() {
                                                @Override
                                                public void success(Edicts edicts, Response response) {
                                                    onEdictsReceivedFromWebService(edicts.getEdicts());
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    // On failure the spinner stops and the database copy
                                                    // is shown again, so the screen keeps whatever was
                                                    // stored.
                                                    Log.d("DEBUG", "Error! " + error.toString());
                                                    swipeRefreshLayout.setRefreshing(false);
                                                    edicts = getEdictsFromDatabase();
                                                    // Si tenemos, establecerlos.
                                                    if (edicts.size() > 0) {
                                                        setItemsInListview(edicts);
                                                    }
                                                }
                                            });
                                        } else {
                                            // Jalamos lo que haya en BBDD
                                            swipeRefreshLayout.setRefreshing(false);
                                            edicts = getEdictsFromDatabase();
                                            if (edicts.size() > 0) {
                                                setItemsInListview(edicts);
                                            }
                                        }
                                    }
                                }
        );
    }


    /**
     * Setea en la vista Edictos
     * @param edicts Edictos a mostrar.
     */
    private void setItemsInListview(final ArrayList<Edict> edicts) {
        // Each call builds a fresh adapter instead of changing the old one. runOnUiThread lets
        // this be called from any thread, and it runs at once when already on the UI thread.
        this.edicts = edicts;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list.setAdapter(new EdictsAdapter(getApplicationContext(), edicts));
                list.getAdapter().notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Reads every stored edict. The list is shown in the order getAllEdicts returns.
     */
    private ArrayList<Edict> getEdictsFromDatabase() {
        return EdictsDatabaseHandler.getInstance(getApplicationContext()).getAllEdicts();
    }

    /**
     * Se pasan los edictos recibidos en un hilo y posteriormente se leen de la base de datos y se nos
     * devuelven nuevamente actualizados.
     *
     * @param edicts Edictos recibidos del servidor.
     */
    private void onEdictsReceivedFromWebService(final ArrayList<Edict> edicts) {
        // Database and preference writes run on a new thread, off the UI thread. Only the reload
        // and redraw are sent back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Primero actualizamos la fecha de la última comprobación para nuevos edictos.
                // Guardar en Preferences la fecha.
                Preferences preferences = Preferences.getInstance(getApplicationContext());
                String dateTimeNow = DateUtils.getDateTimeNow();
                // Recorded even when the server returned an empty list.
                preferences.setValue("edicts_last_updated", dateTimeNow);

                if (edicts.size() > 0) {
                    // Guardar la fecha del primer edicto publicado.
                    for (Edict edict : edicts) {
                        // Only the first edict with status 1, in the server's order, sets
                        // "edicts_last_published" to its modified_at value. For example, with
                        // statuses 0, 1, 1, the second edict's date is stored. If none has status
                        // 1, the earlier value stays.
                        if (edict.getStatus() == 1) {
                            preferences.setValue("edicts_last_published", edict.getModified_at());
                            break;
                        }
                    }
                }

                final EdictsDatabaseHandler handler = EdictsDatabaseHandler.getInstance(getApplicationContext());
                // The insert finishes before the reload below is queued, so the reload sees the
                // new rows.
                handler.insertEdicts(edicts);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is read from the database, not from the server reply, so the
                        // screen shows all stored edicts and not only those just received.
                        ArrayList<Edict> edictsFromDB = handler.getAllEdicts();
                        setItemsInListview(edictsFromDB);
                        EdictListActivity.this.edicts = edictsFromDB;
                    }
                });
            }
        }).start();
    }

    /**
     * The three notification hooks of BaseActionBarActivity do nothing on this screen.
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
