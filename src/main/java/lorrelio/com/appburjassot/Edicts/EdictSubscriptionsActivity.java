/*
 * Lets a logged-in user choose which edict categories to follow. refreshEdictCategories fetches
 * the categories with the stored "id" and "salt" and shows them in an EdictSubscriptionsAdapter,
 * whose checked items are the state being edited. Leaving by back or Up calls
 * onCategorySubscriptionSave. It sends the checked ids as one comma-separated string, then shows a
 * result dialog whose OK button finishes the activity. The swipe layout's spinner is shared:
 * refreshing turns it on, and both load callbacks and the save failure turn it off.
 */
package lorrelio.com.appburjassot.Edicts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.EdictSubscriptionsAdapter;
import lorrelio.com.appburjassot.interfaces.IEdicts;
import lorrelio.com.appburjassot.models.Edicts.EdictCategories;
import lorrelio.com.appburjassot.models.Edicts.EdictCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;
import lorrelio.com.appburjassot.utils.StringConverter;

public class EdictSubscriptionsActivity extends BaseActionBarActivity  {

    private RecyclerView list;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edict_subscriptions);

        setToolbar(getResources().getString(R.string.title_activity_edict_subscriptions));

        // Referencias a elementos.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_edicts_categories);
        // Pulling reloads the categories from the server. That replaces the adapter, so ticks not
        // yet saved are dropped.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        refreshEdictCategories();
                                                    }
                                                }
        );
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_green_dark,
                R.color.holo_red_dark,
                R.color.holo_blue_dark,
                R.color.holo_orange_dark);

        list = (RecyclerView) findViewById(R.id.list_edict_subscriptions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // An empty adapter means the save path always finds an EdictSubscriptionsAdapter to read,
        // even before categories arrive.
        list.setAdapter(new EdictSubscriptionsAdapter(getApplicationContext(), new ArrayList<EdictCategory>()));

        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST);
        list.addItemDecoration(decoration);

        // Cargar las categorías del usuario.
        refreshEdictCategories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so no option items are added to the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Both the Up button and back save instead of navigating. The activity closes from
            // the result dialog, once the save has succeeded or failed.
            onCategorySubscriptionSave();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * En este método tenemos que enviarle al Rest los cambios para cada usuario
     */
    private void onCategorySubscriptionSave() {
        // Obtener las categorías seleccionadas

        ArrayList<String> selectedCategories = new ArrayList<>();
        // The cast holds because every adapter set on this list is an EdictSubscriptionsAdapter.
        for (EdictCategory category: ((EdictSubscriptionsAdapter)list.getAdapter()).getCategories()) {
            if (category.isChecked()) {
                selectedCategories.add(category.getId());
            }
        }

        String selectedCategoriesToSave = "";

        // Joins the ids with commas and then drops the last comma. For ids "3" and "7", the loop
        // gives "3,7," and the substring gives "3,7". With nothing checked, the string stays empty
        // and the trim is skipped.
        for (int idx = 0; idx < selectedCategories.size(); idx++) {
            selectedCategoriesToSave += selectedCategories.get(idx).toString() + ",";
        }
        if (selectedCategoriesToSave.length() > 0) {
            selectedCategoriesToSave = selectedCategoriesToSave.substring(0, selectedCategoriesToSave.length() - 1);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // -1 means no stored session, the same test EdictListActivity uses before opening this
        // screen.
        int id = prefs.getInt("id", -1);
        String salt = prefs.getString("salt", "");
        Log.d("DEBUG", "Se va a enviar " + selectedCategoriesToSave);
        final HashMap<String, String> data = new HashMap<>();
        data.put("id", String.valueOf(id));
        data.put("salt", salt);
        data.put("categories", selectedCategoriesToSave);

        // Without a session or network nothing is sent, and the dialog says the ticks were not
        // saved.
        if (id != -1 && AppUtilites.isConnectedToNetwork(this)) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath())
                    .setClient(new OkClient())
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setConverter(new StringConverter())
                    .build();

            IEdicts iEdicts = adapter.create(IEdicts.class);
            // The StringConverter delivers the raw reply body as a String, which is parsed below
            // as JSON.
            iEdicts.saveSubscription(data, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.d("DEBUG", "string vale " + s);
                    try {
                        // A reply that is not JSON, or has no "result" key, is a failed save.
                        JSONObject obj = new JSONObject(s);
                        // Only a true "result" shows the success message, and false shows the
                        // failure one. Either way the dialog closes the screen.
                        if (obj.getBoolean("result")) {
                            showResultDialog(getResources().getString(R.string.edict_subscription_save_ok));
                        } else {
                            showResultDialog(getResources().getString(R.string.edict_subscription_save_ko));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showResultDialog(getResources().getString(R.string.edict_subscription_save_ko));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("DEBUG", "Error! " + error.toString());
                    swipeRefreshLayout.setRefreshing(false);
                    showResultDialog(getResources().getString(R.string.edict_subscription_save_ko));
                }
            });
        } else {
            showResultDialog(getResources().getString(R.string.edict_subscription_save_ko));
        }
    }

    /**
     * Consultar la API para tener lo más actual posible.
     */
    private void refreshEdictCategories() {
        // The session values are read fresh on each refresh rather than kept in fields.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int id = prefs.getInt("id", -1);
        String salt = prefs.getString("salt", "");
        // Without a session or network the list stays as it is and the spinner stops.
        if (id != -1 && AppUtilites.isConnectedToNetwork(this)) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath())
                    .setClient(new OkClient())
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build();

            IEdicts iEdicts = adapter.create(IEdicts.class);
            iEdicts.getCategories(id, salt, new Callback<EdictCategories>() {
                @Override
                public void success(EdictCategories edictCategories, Response response) {
                    Log.d("DEBUG", "Hay " + edictCategories.getEdict_categories().size() + " categor\u00edas!!");
                    // Retrofit's asynchronous callbacks run on the Android main thread, so the
                    // adapter is set here without runOnUiThread.
                    setItemsInListView(edictCategories.getEdict_categories());
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("DEBUG", "Error! " + error.toString());
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setItemsInListView(ArrayList<EdictCategory> categories) {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // A new adapter replaces the old one along with its checked states, so the list shows only
        // what the server returned.
        list.setAdapter(new EdictSubscriptionsAdapter(getApplicationContext(), categories));
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Diálogo que indica el resultado de la acción efectuada con la API.
     * @param message Mensaje a mostrar.
     */
    private void showResultDialog(String message) {
        // No dialog is shown once the activity is finishing, since a late callback may arrive
        // after that.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK is the only way out of the non-cancelable dialog, and finishing
                            // here is what closes the screen after every save attempt.
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Capturamos el evento onBackPressed para guardar las subscripciones.
     */
    @Override
    public void onBackPressed() {
        // Does not call super, so back never closes the screen directly. It closes from the
        // result dialog of the save.
        onCategorySubscriptionSave();
    }

    /**
     * Notification hooks required by the base class; this screen ignores all three.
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
