/*
 * Shows the stores of one category straight from StoreDatabaseHandler and makes no network request
 * itself. The category id from the intent sets the title from the cached category and limits both
 * queries in loadStoresFromDatabase. Each search edit runs the query again with the current text
 * and installs a new adapter.
 */
package lorrelio.com.appburjassot.Stores;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.StoresAdapter;
import lorrelio.com.appburjassot.database.StoreDatabaseHandler;
import lorrelio.com.appburjassot.models.Stores.Store;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;

/**
 * Lists the cached stores of one category (int extra "id_category"), with the category's name as
 * title; the search field filters them by name.
 */
public class StoreListActivity extends BaseActionBarActivity {

    private RecyclerView list;
    private EditText search;
    private int idCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_list);
        // -1 is the default when the extra is missing; the id is used unchanged for the title
        // lookup and for both queries.
        idCategory = getIntent().getIntExtra("id_category", -1);
        StoreDatabaseHandler database = StoreDatabaseHandler.getInstance(getApplicationContext());
        // The title is the name of the cached category with this id.
        setToolbar(database.getStoreCategory(idCategory).getName());

        list = findViewById(R.id.list_stores);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(manager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(itemDecoration);

        search = findViewById(R.id.stores_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so each keystroke runs one query; an emptied field brings
                // back every store of the category.
                setItemsInListView(loadStoresFromDatabase());
            }
        });

        // Must come after search is assigned, because the load reads its text.
        setItemsInListView(loadStoresFromDatabase());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; true only lets the empty options menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button behaves like back and returns to the category list.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the category's cached stores, only those whose name contains the search text when
     * there is one.
     *
     * @return the stores to show
     */
    private ArrayList<Store> loadStoresFromDatabase() {
        StoreDatabaseHandler database = StoreDatabaseHandler.getInstance(getApplicationContext());
        String text = search.getText().toString();
        // For example, with id 4 the text "pa" runs getStoresInCategoryWithName(4, "pa"), while an
        // empty field runs getStoresInCategory(4).
        if (text.length() > 0) {
            return database.getStoresInCategoryWithName(idCategory, text);
        }
        return database.getStoresInCategory(idCategory);
    }

    private void setItemsInListView(ArrayList<Store> stores) {
        // Each call installs a new adapter over the given list; this screen has no spinner to
        // stop.
        list.setAdapter(new StoresAdapter(getApplicationContext(), stores));
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Left empty: notifications from the base activity cause no action on this screen.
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
