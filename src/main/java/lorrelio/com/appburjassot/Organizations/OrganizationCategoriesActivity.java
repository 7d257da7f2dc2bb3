/*
 * Lists the categories of organizations in a RecyclerView and opens OrganizationListActiviy for
 * the one tapped. On each resume the rows are read from OrganizationDatabaseHandler and then
 * refreshed from the web service. A successful answer replaces both tables on a background thread,
 * stores the check time and reloads the list on the main thread. Every list built by
 * loadCategoriesFromDatabase starts with a made-up "all" category, id -1. The categories field
 * must match the adapter's rows position for position, because the tap handler indexes it.
 */
package lorrelio.com.appburjassot.Organizations;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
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
import lorrelio.com.appburjassot.adapters.OrganizationCategoriesAdapter;
import lorrelio.com.appburjassot.database.OrganizationDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.IOrganizationsClient;
import lorrelio.com.appburjassot.interfaces.RecyclerItemClickListener;
import lorrelio.com.appburjassot.models.Organizations.OrganizationCategory;
import lorrelio.com.appburjassot.models.Organizations.Organizations;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;
import lorrelio.com.appburjassot.utils.Preferences;

public class OrganizationCategoriesActivity extends BaseActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Set by setItemsInListView and by onResume, and read by the tap handler, so it must always be
     * the list that the adapter currently shows.
     */
    private ArrayList<OrganizationCategory> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organizations);
        setToolbar(getString(R.string.organizations_categories_list_title));

        swipeRefreshLayout = findViewById(R.id.swipe_container_categories);
        // This anonymous listener is the one in use, and it calls the same refresh as the
        // activity's own onRefresh.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshOrganizationsCategories();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_green_dark,
                R.color.holo_red_dark,
                R.color.holo_blue_dark,
                R.color.holo_orange_dark);

        list = findViewById(R.id.list_categories);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(manager);
        // An empty adapter is set at first so the RecyclerView has one before any data arrives.
        list.setAdapter(new OrganizationCategoriesAdapter(getApplicationContext(), new ArrayList<OrganizationCategory>()));
        list.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 is the made-up entry, so tapping it sends id_category -1 to the next
                // screen.
                int idCategory = categories.get(position).getId();
                Intent intent = new Intent(getApplicationContext(), OrganizationListActiviy.class);
                intent.putExtra("id_category", idCategory);
                startActivity(intent);
            }
        }));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(itemDecoration);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored rows are shown first, so the screen has content while the request is in
        // flight.
        categories = loadCategoriesFromDatabase();
        if (categories.size() > 0) {
            setItemsInListView(categories);
        }
        refreshOrganizationsCategories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        refreshOrganizationsCategories();
    }

    private void refreshOrganizationsCategories() {
        // The refresh runs on the UI thread, because the spinner and adapter calls inside touch
        // views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String lang = AppUtilites.getLanguageInUse(getApplicationContext());
                // The last check time goes to the server with the request, and it is empty before
                // the first successful sync.
                String last_checked = pref.getString("organizations_last_checked", "");

                if (AppUtilites.isConnectedToNetwork(getApplicationContext())) {
                    RestAdapter adapter = new RestAdapter.Builder()
                            .setEndpoint(AppUtilites.getPath())
                            .setClient(new OkClient())
                            .setLogLevel(RestAdapter.LogLevel.FULL)
                            .build();

                    IOrganizationsClient client = adapter.create(IOrganizationsClient.class);
                    client.getOrganizations(lang, last_checked, null, new Callback<Organizations>() {
                        @Override
                        public void success(Organizations organizations, Response response) {
                            onOrganizationsDataLoadedFromWebservice(organizations);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            categories = loadCategoriesFromDatabase();
                            if (categories.size() > 0) {
                                setItemsInListView(categories);
                            }
                        }
                    });
                } else {
                    categories = loadCategoriesFromDatabase();
                    if (categories.size() > 0) {
                        setItemsInListView(categories);
                    }
                }
            }
        });
    }

    private void onOrganizationsDataLoadedFromWebservice(final Organizations organizations) {
        // The database is cleared and filled again off the main thread, and only the final list
        // update goes back to it.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OrganizationDatabaseHandler database = OrganizationDatabaseHandler.getInstance(getApplicationContext());
                // Both tables are emptied before inserting, so they end up holding exactly this
                // response.
                database.clearOrganizationsAndOrganizationCategories();
                database.insertOrganizations(organizations.getOrganizations());
                database.insertOrganizationCategories(organizations.getCategories());

                Preferences pref = Preferences.getInstance(getApplicationContext());
                String now = DateUtils.getDateTimeNow();
                // The timestamp is stored only after the inserts, so the next request sends the
                // time of a sync that fully finished.
                pref.setValue("organizations_last_checked", now);
                //Notificar al hilo principal que todo ha salido bien
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is read again from the database so the "all" entry is added in
                        // the same way as on every other path.
                        ArrayList<OrganizationCategory> list = loadCategoriesFromDatabase();
                        setItemsInListView(list);
                    }
                });
            }
        });
        t.start();
    }

    private ArrayList<OrganizationCategory> loadCategoriesFromDatabase() {
        OrganizationDatabaseHandler database = OrganizationDatabaseHandler.getInstance(getApplicationContext());
        ArrayList<OrganizationCategory> categories = database.getOrganizationsCategories();

        String lang = AppUtilites.getLanguageInUse(getApplicationContext());
        String all = "Todos";
        if (lang.equals("ca")) {
            all = "Tots";
        }
        if (lang.equals("es")) {
            all = "Todos";
        }

        OrganizationCategory cat = new OrganizationCategory(-1, all, "uploads/organizations/categories/ic_organizations_all.png", "");
        // Inserting at index 0 moves every real category down by one, which the tap handler's
        // positions take into account.
        categories.add(0, cat);

        return categories;
    }

    private void setItemsInListView(ArrayList<OrganizationCategory> categories ) {
        list.setAdapter(new OrganizationCategoriesAdapter(getApplicationContext(), categories));
        list.getAdapter().notifyDataSetChanged();
        // The field is updated together with the adapter so that a tap's position indexes the same
        // list that is on screen.
        this.categories = categories;
        // Posted to the UI thread because this method is also reached from the Retrofit callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle incidence) {
    }
}
