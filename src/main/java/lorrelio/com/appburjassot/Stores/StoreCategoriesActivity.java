/*
 * Keeps store categories and stores in StoreDatabaseHandler in step with the webservice and shows
 * the categories in a list. A tap opens StoreListActivity for the tapped category's id. onResume
 * shows the cache, then refreshStoreCategories sends the language and the saved
 * "stores_last_checked" time. A successful answer is written to the database on a worker thread,
 * the time is saved, and the list is redrawn on the UI thread. The categories field must always be
 * the list the adapter shows, because click positions index it; setItemsInListView keeps the two
 * in step and stops the spinner on every path.
 */
package lorrelio.com.appburjassot.Stores;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import lorrelio.com.appburjassot.adapters.StoreCategoriesAdapter;
import lorrelio.com.appburjassot.database.StoreDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.IStoresClient;
import lorrelio.com.appburjassot.interfaces.RecyclerItemClickListener;
import lorrelio.com.appburjassot.models.Stores.StoreCategory;
import lorrelio.com.appburjassot.models.Stores.Stores;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;
import lorrelio.com.appburjassot.utils.Preferences;

/**
 * Lists store categories from the local cache and refreshes the cache from the webservice on every
 * resume or pull-to-refresh. A tap opens the stores of that category.
 */
public class StoreCategoriesActivity extends BaseActionBarActivity {

    private RecyclerView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Always the same list object the current adapter shows; positions from the touch listener
     * index it.
     */
    private ArrayList<StoreCategory> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_categories);
        setToolbar(getString(R.string.stores_categories_list_title));

        swipeRefreshLayout = findViewById(R.id.swipe_container_store_categories);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStoreCategories();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_green_dark,
                R.color.holo_red_dark,
                R.color.holo_blue_dark,
                R.color.holo_orange_dark);

        list = findViewById(R.id.list_store_categories);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(manager);
        // Created here and handed to the first adapter, so the field and the adapter agree from
        // the start.
        categories = new ArrayList<StoreCategory>();
        list.setAdapter(new StoreCategoriesAdapter(getApplicationContext(), categories));
        list.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes `categories`, the list the adapter shows.
                int idCategory = categories.get(position).getId();
                Intent intent = new Intent(getApplicationContext(), StoreListActivity.class);
                // The key must match the one StoreListActivity reads with getIntExtra; that
                // activity uses the id for both its title and its queries.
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

        ArrayList<StoreCategory> cached = loadCategoriesFromDatabase();
        // Only a non-empty cache is shown here, so on an empty cache the empty list stays until
        // the refresh ends.
        if (cached.size() > 0) {
            setItemsInListView(cached);
        }
        // Runs on every resume, so each return to this screen asks the server again.
        refreshStoreCategories();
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
     * Asks the webservice for the stores changed since "stores_last_checked"; offline or on
     * failure the cached categories are shown.
     */
    private void refreshStoreCategories() {
        swipeRefreshLayout.setRefreshing(true);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String lang = AppUtilites.getLanguageInUse(getApplicationContext());
        // The time saved after the last successful answer; the default is sent until one has been
        // saved.
        String last_checked = pref.getString("stores_last_checked", "");

        if (AppUtilites.isConnectedToNetwork(getApplicationContext())) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath())
                    .setClient(new OkClient())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();

            IStoresClient client = adapter.create(IStoresClient.class);
            client.getStores(lang, last_checked, null, new Callback<Stores>() {
                @Override
                public void success(Stores stores, Response response) {
                    onStoresDataLoadedFromWebservice(stores);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("DEBUG", "Error! " + error.toString());
                    // On failure the cached categories are shown, which also stops the spinner.
                    setItemsInListView(loadCategoriesFromDatabase());
                }
            });
        } else {
            // Offline, the cache is shown straight away and the spinner stops.
            setItemsInListView(loadCategoriesFromDatabase());
        }
    }

    /**
     * Stores the answer off the UI thread: the categories are replaced, the stores inserted or
     * updated, and "stores_last_checked" set to now; then the categories are shown.
     *
     * @param stores the webservice's answer
     */
    private void onStoresDataLoadedFromWebservice(final Stores stores) {
        // The database writes run on their own thread so the callback returns at once.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StoreDatabaseHandler database = StoreDatabaseHandler.getInstance(getApplicationContext());
                // Both tables are emptied before the inserts, so the cache holds exactly this
                // answer's stores and categories.
                database.clearStoresAndStoreCategories();
                database.insertStores(stores.getStores());
                database.insertStoreCategories(stores.getCategories());

                Preferences pref = Preferences.getInstance(getApplicationContext());
                // Saved only after every insert has returned without an exception. If storing
                // fails, the old time stays and the same changes are asked for again next time.
                pref.setValue("stores_last_checked", DateUtils.getDateTimeNow());
                // Views may only be touched on the UI thread, so the list is redrawn there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setItemsInListView(loadCategoriesFromDatabase());
                    }
                });
            }
        });
        t.start();
    }

    /**
     * No search filter applies here; all cached categories are returned.
     */
    private ArrayList<StoreCategory> loadCategoriesFromDatabase() {
        StoreDatabaseHandler database = StoreDatabaseHandler.getInstance(getApplicationContext());
        return database.getStoreCategories();
    }

    /**
     * Shows the categories, keeps them for the click positions and stops the refresh spinner.
     *
     * @param categories the categories to show
     */
    private void setItemsInListView(ArrayList<StoreCategory> categories) {
        list.setAdapter(new StoreCategoriesAdapter(getApplicationContext(), categories));
        list.getAdapter().notifyDataSetChanged();
        // The parameter shadows the field, hence this; it is assigned together with the new
        // adapter so onItemClick resolves positions against the list now shown.
        this.categories = categories;
        // Every path of refreshStoreCategories ends here, so the spinner always stops here.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Left empty: these notifications from the base activity cause no action on this screen.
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
