/*
 * Shows a list of content categories that merges the categories stored on the device with three
 * fixed entries, and keeps that store current by asking the web service for changes. onCreate sets
 * up the list and where each tap leads, then shows any cached categories and starts a refresh.
 * onResume reloads from the database and refreshes again each time the screen comes back.
 * refreshStoreCategories sends the last-checked time; onContentDataLoadedFromWebservice writes the
 * reply to the database and saves a new time; loadCategoriesFromDatabase and setItemsInListView
 * rebuild the adapter. The categories field must always match what the adapter shows, because tap
 * positions index into it.
 */
package lorrelio.com.appburjassot.Contents;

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
import lorrelio.com.appburjassot.Organizations.OrganizationCategoriesActivity;
import lorrelio.com.appburjassot.Places.PlaceListActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.Stores.StoreCategoriesActivity;
import lorrelio.com.appburjassot.adapters.ContentCategoriesAdapter;
import lorrelio.com.appburjassot.database.ContentsDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.IContents;
import lorrelio.com.appburjassot.interfaces.RecyclerItemClickListener;
import lorrelio.com.appburjassot.models.Contents.ContentCategory;
import lorrelio.com.appburjassot.models.Contents.Contents;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;
import lorrelio.com.appburjassot.utils.Preferences;

public class ContentsCategoriesActivity extends BaseActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the list now bound to the RecyclerView; the click listener reads it by adapter
     * position, so it is replaced together with the adapter in setItemsInListView and onResume.
     */
    private ArrayList<ContentCategory> categories;
    private RecyclerView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ActionBar actionBar;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_categories);
        setToolbar(getString(R.string.contents_categories_title));
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_categories);
        // A pull gesture always asks the web service again, whatever is already cached.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStoreCategories(true);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.holo_green_dark, R.color.holo_red_dark, R.color.holo_blue_dark, R.color.holo_orange_dark);
        list = (RecyclerView) findViewById(R.id.list_categories);

        //RECYCLER VIEW
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);

        // An empty adapter attaches the list before any data arrives; the categories field is not
        // set by this point, and is only filled by setItemsInListView or onResume.
        ContentCategoriesAdapter cat = new ContentCategoriesAdapter(getApplicationContext(), new ArrayList<ContentCategory>());
        list.setAdapter(cat);

        list.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Negative ids are the fixed entries added in loadCategoriesFromDatabase and open
                // other sections. Any other id is a stored category and opens its content list,
                // which reads id_category from the extras.
                int idCategory = categories.get(position).getId();
                Intent intent;

                if (idCategory == -1) {//Directorio comercial
                    intent = new Intent(getApplicationContext(), StoreCategoriesActivity.class);
                    intent.putExtra("fromContents", true);
                } else if (idCategory == -2) { //Teléfonos de interés
                    intent = new Intent(getApplicationContext(), PlaceListActivity.class);
                } else if (idCategory == -3) { //Asociaciones
                    intent = new Intent(getApplicationContext(), OrganizationCategoriesActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), ContentsListActivity.class);
                    intent.putExtra("id_category", idCategory);
                }
                startActivity(intent);
            }
        }));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(itemDecoration);

        Boolean extract = true;
        // With cached data the list fills at once from the database, before the network reply
        // comes back. On first run it stays empty until a request succeeds. Both branches then
        // start the same refresh.
        if (ContentsDatabaseHandler.getInstance(getApplicationContext()).haveContents()) {
            //Cargo los datos cacheados y actualizo la base de datos por si hay novedades
            setItemsInListView(loadCategoriesFromDatabase());
            refreshStoreCategories(extract);

        } else {
            //Primera vez que se ejecuta, extraigo los datos en forzado.
            refreshStoreCategories(extract);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so at start the database is read and a refresh
        // is requested here as well. The size test passes even with an empty database, since three
        // fixed entries are always added.
        categories = loadCategoriesFromDatabase();
        if (categories.size() > 0) {
            setItemsInListView(categories);
        }

        //Forzado a true
        refreshStoreCategories(true);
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
        // Returns true without inflating any menu, so no option items appear; the up arrow is
        // still handled by onOptionsItemSelected.
        return true;
    }


    @Override
    public void onRefresh() {
        refreshStoreCategories(true);
    }


    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onNotificationReceivedActions(Bundle bundle) {

    }


    /*
    1 - Conseguir la última checked
    2 - Unir la query
    3 - Realizar la solicitud HTTP
    4 - Procesar los json y cargarlos a la base de datos
    5 - Actualizar la fecha checked
    6 - Cargar datos en RecyclerView
     */

    private void refreshStoreCategories(Boolean force) {
        // Posting the spinner start queues it on the view, so it takes effect after layout even
        // when this is called from onCreate.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                    }
                                }
        );

        //Obtengo la fecha registrada
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String lang = AppUtilites.getLanguageInUse(getApplicationContext());
        String key = "contents_last_checked";
        String defaultValue = "";
        // This is empty until a successful sync has stored a time, so the first request sends an
        // empty last-checked value.
        String lastChecked = prefs.getString(key, defaultValue);
        String query = "";

        if (AppUtilites.isConnectedToNetwork(ContentsCategoriesActivity.this)) {

            // A new RestAdapter is built on every call; its endpoint is AppUtilites.getPath(), the
            // same base the detail screen prefixes to image and share paths.
            RestAdapter retrofit = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath())
                    .setClient(new OkClient())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();

            IContents iContents = retrofit.create(IContents.class);
            // The call is asynchronous. Retrofit 1 runs success and failure on the Android main
            // thread, so both handlers can touch the views directly.
            iContents.getContents(lastChecked, query, new Callback<Contents>() {
                @Override
                public void success(Contents contents, Response response) {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    onContentDataLoadedFromWebservice(contents);
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure only the spinner stops. The list keeps what it already showed and
                    // the stored last-checked time is unchanged, so the next refresh sends the
                    // same value.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }


                }
            });

        } else {
            // Offline, the cached categories plus the fixed entries are shown; the spinner is
            // stopped after the posted start above has run.
            ArrayList<ContentCategory> categories = loadCategoriesFromDatabase();
            setItemsInListView(categories);
            swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(false));
        }
    }

    private void onContentDataLoadedFromWebservice(Contents contents) {
        // The timestamp is saved only after both inserts. The list is rebuilt from the database
        // rather than from the reply, so it shows old and new categories merged.
        ContentsDatabaseHandler db = ContentsDatabaseHandler.getInstance(getApplicationContext());

        db.insertContents(contents.getContents());
        db.insertContentCategories(contents.getCategories());

        Preferences preferences = Preferences.getInstance(getApplicationContext());
        // Saved under the same key name that refreshStoreCategories reads as lastChecked.
        preferences.setValue("contents_last_checked", DateUtils.getDateTimeNow());

        ArrayList<ContentCategory> categories = loadCategoriesFromDatabase();
        setItemsInListView(categories);
    }


    private ArrayList<ContentCategory> loadCategoriesFromDatabase() {
        ContentsDatabaseHandler db = ContentsDatabaseHandler.getInstance(getApplicationContext());
        ArrayList<ContentCategory> categories = db.getContentCategories();
        int status = 1;
        int telephonesId = -2;
        int organizationsId = -3;

        // Example with stored categories [A, B]: organizations (-3) at 0 gives [-3, A, B];
        // telephones (-2) at 0 gives [-2, -3, A, B]; stores (-1) at 1 gives [-2, -1, -3, A, B]. So
        // the fixed entries always lead in that order. Their ids must stay in step with the
        // branches of the click listener in onCreate.
        categories.add(0, new ContentCategory(organizationsId, "Associacions", "Asociaciones", "/uploads/contents/categories/ic_services_organizations.png", status));
        categories.add(0, new ContentCategory(telephonesId, "Telèfons d'interés", "Teléfonos de interés", "/uploads/contents/categories/ic_services_telephones.png",status));
        categories.add(1, new ContentCategory(-1, "Directori comercial", "Directorio comercial", "/uploads/contents/categories/ic_services_stores.png", status));


        return categories;
    }

    private void setItemsInListView(ArrayList<ContentCategory> categories) {
        // Changes the spinner and the adapter directly, so it must run on the main thread; every
        // caller here does, from lifecycle methods, the swipe listener or Retrofit callbacks.
        swipeRefreshLayout.setRefreshing(false);
        // A fresh adapter is set instead of updating the old one, and the field is assigned so
        // that item taps resolve against this same list.
        ContentCategoriesAdapter adapter = new ContentCategoriesAdapter(getApplicationContext(), categories);
        list.setAdapter(adapter);
        list.getAdapter().notifyDataSetChanged();
        this.categories = categories;
    }
}
