/*
 * Lets the user pick a category, and possibly a subcategory, from a list fetched from the server.
 * onCreate wires both lists and the confirm button, then calls loadCategories once. Its Retrofit
 * callback parses the JSON, stores the result in DataStorage and hands it to showCategories. From
 * then on, each selection change in the category adapter reaches showSubcategories through a data
 * observer. The shared fields categories, shownCategory and subcategoryAdapter tie the steps
 * together. returnSelection reads the selected positions of both adapters and maps them back to
 * ids through the same categories list.
 */
package lorrelio.com.appburjassot.Incidences;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.IncidenceCategoryAdapter;
import lorrelio.com.appburjassot.adapters.IncidenceSubCategoryAdapter;
import lorrelio.com.appburjassot.interfaces.IIncidences;
import lorrelio.com.appburjassot.models.Incidence.IncidenceCategory;
import lorrelio.com.appburjassot.models.Incidence.IncidenceSubCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DataStorage;
import lorrelio.com.appburjassot.utils.StringConverter;

/**
 * Picks the category and subcategory of a new incidence. The categories come from the server and
 * are kept in DataStorage, where IncidenceActivity looks up the names of the chosen ones. Confirming
 * returns RESULT_OK with the int extras "id_category" and "id_subcategory" (-1 when none is
 * chosen); leaving any other way returns no data.
 */
public class IncidenceCategoryActivity extends BaseActionBarActivity {

    private RecyclerView categoryList;
    private RecyclerView subcategoryList;
    private View subcategoryHeader;

    /**
     * Replaced by the parsed list in showCategories. Adapter positions index into this list, so it
     * must stay the list the category adapter was built from.
     */
    private ArrayList<IncidenceCategory> categories = new ArrayList<>();
    private IncidenceCategoryAdapter categoryAdapter;
    /**
     * Null while no subcategory list is shown, whether nothing is chosen or the chosen category
     * has no children. returnSelection then sends -1 as the subcategory.
     */
    private IncidenceSubCategoryAdapter subcategoryAdapter;

    /**
     * Position of the category whose subcategories are shown, or -1.
     */
    private int shownCategory = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidence_category);
        setToolbar(getString(R.string.incidence_category_title));

        categoryList = (RecyclerView) findViewById(R.id.incidence_category_list);
        categoryList.setLayoutManager(new LinearLayoutManager(this));

        subcategoryList = (RecyclerView) findViewById(R.id.incidence_subcategory_list);
        subcategoryList.setLayoutManager(new LinearLayoutManager(this));

        subcategoryHeader = findViewById(R.id.incidence_subcategory_header);

        Button ok = (Button) findViewById(R.id.incidence_category_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });

        // Runs once per creation. If it fails, categoryAdapter stays null, and confirming only
        // shows the "no category" toast.
        loadCategories();
    }

    /**
     * Asks the server for the categories in the language in use.
     */
    private void loadCategories() {
        // Without a network no request is made and no adapter is set, so the screen stays empty.
        if (!AppUtilites.isConnectedToNetwork(this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.incidence_dialog_nonetwork_body), Toast.LENGTH_LONG).show();
            return;
        }

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(AppUtilites.getPath()).setClient(new OkClient())
                .setConverter(new StringConverter())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        String language = AppUtilites.getLanguageInUse(getApplicationContext());

        // Retrofit delivers this callback on the Android main thread, so the views can be updated
        // directly from it.
        adapter.create(IIncidences.class).getIncidenceCategories(language, new Callback<String>() {
            @Override
            public void success(String response, Response respo) {
                try {
                    ArrayList<IncidenceCategory> parsed = parseCategories(response);
                    // Stored before the lists are shown, so IncidenceActivity can later find the
                    // names behind the returned ids.
                    DataStorage.getInstance().setIncidenceCategories(parsed);
                    showCategories(parsed);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.incidence_categories_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("DEBUG", "Error! " + error.getMessage());
                Toast.makeText(getApplicationContext(), getString(R.string.incidence_categories_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads [{"id","name","icon","children":[{"id","name","icon"}]}]; a category without
     * "children" has none.
     */
    private ArrayList<IncidenceCategory> parseCategories(String response) throws JSONException {
        ArrayList<IncidenceCategory> result = new ArrayList<>();
        JSONArray array = new JSONArray(response);

        for (int i = 0; i < array.length(); i++) {
            JSONObject c = array.getJSONObject(i);
            // getInt and getString throw JSONException when "id" or "name" is missing, which ends
            // in the error toast in success(). A missing "icon" becomes an empty string through
            // optString.
            IncidenceCategory category = new IncidenceCategory(c.getInt("id"), c.getString("name"), c.optString("icon"));

            List<IncidenceSubCategory> children = new ArrayList<>();
            // optJSONArray gives null when "children" is absent or is not an array. Such a
            // category gets an empty list, so getChildren is never null for parsed categories.
            JSONArray childArray = c.optJSONArray("children");
            if (childArray != null) {
                for (int j = 0; j < childArray.length(); j++) {
                    JSONObject s = childArray.getJSONObject(j);
                    IncidenceSubCategory subcategory = new IncidenceSubCategory(s.getInt("id"), s.getString("name"));
                    subcategory.setIcon(s.optString("icon"));
                    children.add(subcategory);
                }
            }
            category.setChildren(children);
            result.add(category);
        }
        return result;
    }

    private void showCategories(ArrayList<IncidenceCategory> items) {
        categories = items;

        // Built from the same list reference that showSubcategories and returnSelection index
        // into.
        categoryAdapter = new IncidenceCategoryAdapter(getApplicationContext(), categories);
        // The adapter refreshes itself when a row is chosen: that is when the subcategories of the
        // chosen category are shown.
        categoryAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showSubcategories();
            }
        });
        categoryList.setAdapter(categoryAdapter);
    }

    /**
     * Shows the subcategories of the chosen category, or hides the list when it has none. Choosing
     * the same category again keeps the chosen subcategory.
     */
    private void showSubcategories() {
        // The adapter keeps the selected position here, with -1 meaning none.
        int selected = categoryAdapter.mSelectedItem;
        // The observer fires on every adapter refresh, not only on a new choice. Returning early
        // avoids rebuilding the subcategory adapter, which would drop the chosen subcategory.
        if (selected == shownCategory) {
            return;
        }
        shownCategory = selected;

        // For example, choosing a category whose "children" array was empty hides the header and
        // the list and clears the adapter. Confirming then returns that category with subcategory
        // -1.
        if (selected < 0 || categories.get(selected).getChildren().isEmpty()) {
            subcategoryAdapter = null;
            subcategoryHeader.setVisibility(View.GONE);
            subcategoryList.setVisibility(View.GONE);
            return;
        }

        // A copy in the same order as getChildren(). Because of this, a position in this adapter
        // is also the index returnSelection uses to read the subcategory id.
        subcategoryAdapter = new IncidenceSubCategoryAdapter(getApplicationContext(),
                new ArrayList<>(categories.get(selected).getChildren()));
        subcategoryList.setAdapter(subcategoryAdapter);
        subcategoryHeader.setVisibility(View.VISIBLE);
        subcategoryList.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the chosen category and subcategory; without a category it asks for one.
     */
    private void returnSelection() {
        // categoryAdapter is still null when the categories never arrived.
        int selected = categoryAdapter == null ? -1 : categoryAdapter.mSelectedItem;
        if (selected < 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.incidence_category_none), Toast.LENGTH_SHORT).show();
            return;
        }

        IncidenceCategory category = categories.get(selected);
        int idSubcategory = -1;
        // For example, category id 5 with the subcategory at position 1 having id 12 gives extras
        // 5 and 12. With no subcategory chosen, the extras are 5 and -1.
        if (subcategoryAdapter != null && subcategoryAdapter.mSelectedItem >= 0) {
            idSubcategory = category.getChildren().get(subcategoryAdapter.mSelectedItem).getId();
        }

        Intent result = new Intent();
        result.putExtra("id_category", category.getId());
        result.putExtra("id_subcategory", idSubcategory);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaves without calling setResult, so the caller gets RESULT_CANCELED and no data.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The base activity's notification hooks are left empty in this screen, so it takes no action
     * of its own when one arrives.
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
