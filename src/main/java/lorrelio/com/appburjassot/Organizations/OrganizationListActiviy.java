/*
 * Shows organizations read from the local OrganizationDatabaseHandler cache in a vertical list
 * with dividers; nothing here contacts the network. The category id from the intent picks between
 * a fixed title and the stored category's name, and also picks which of four queries
 * loadOrganizationsFromDatabase runs. Every change to the search field runs the query again and
 * installs a new adapter. Because of this, list, search and idCategory must all be set in onCreate
 * before the first load.
 */
package lorrelio.com.appburjassot.Organizations;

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
import lorrelio.com.appburjassot.adapters.OrganizationsAdapter;
import lorrelio.com.appburjassot.database.OrganizationDatabaseHandler;
import lorrelio.com.appburjassot.models.Organizations.Organization;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;

/**
 * Lists the cached organizations of one category (int extra "id_category"), or all of them when
 * the id is -1, with the category's name as title; the search field filters them by name.
 */
public class OrganizationListActiviy extends BaseActionBarActivity {

    private RecyclerView list;
    private EditText search;
    private int idCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_list);
        // -1 is the default when the extra is absent and stands for every category: the fixed
        // all-organizations title is used and no category is looked up.
        idCategory = getIntent().getIntExtra("id_category", -1);
        if (idCategory == -1) {
            setToolbar(getString(R.string.organizations_list_all_title));
        } else {
            OrganizationDatabaseHandler database = OrganizationDatabaseHandler.getInstance(getApplicationContext());
            // The title is the name of the cached category with this id.
            setToolbar(database.getOrganizationCategory(idCategory).getName());
        }

        list = findViewById(R.id.list_organizations);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(manager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(itemDecoration);

        search = findViewById(R.id.organizations_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setItemsInListView(loadOrganizationsFromDatabase());
            }
        });

        // Must come after search is assigned, because the load reads its text.
        setItemsInListView(loadOrganizationsFromDatabase());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated; returning true only lets the options menu be shown, empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button behaves like the back key and returns to the previous
            // screen.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the cached organizations of the category (all of them for -1), only those whose name
     * contains the search text when there is one.
     *
     * @return the organizations to show
     */
    private ArrayList<Organization> loadOrganizationsFromDatabase() {
        OrganizationDatabaseHandler database = OrganizationDatabaseHandler.getInstance(getApplicationContext());
        String text = search.getText().toString();
        // Two tests give four cases. For example, id -1 with text "pa" uses
        // getOrganizationsWithName("pa"), and id 3 with an empty field uses
        // getOrganizationsInCategory(3).
        if (idCategory == -1) {
            if (text.length() > 0) {
                return database.getOrganizationsWithName(text);
            }
            return database.getOrganizations();
        }
        if (text.length() > 0) {
            return database.getOrganizationsInCategoryWithName(idCategory, text);
        }
        return database.getOrganizationsInCategory(idCategory);
    }

    private void setItemsInListView(ArrayList<Organization> organizations) {
        // Each call installs a new adapter over the given list instead of changing the old
        // adapter's data.
        list.setAdapter(new OrganizationsAdapter(getApplicationContext(), organizations));
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Left empty: this screen takes no action when the base activity reports a notification, an
     * edict notification or an incidence.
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
