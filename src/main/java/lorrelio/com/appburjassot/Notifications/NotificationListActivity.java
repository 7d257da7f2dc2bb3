/*
 * Shows the stored notifications in a swipe-to-refresh list and brings them in line with the web
 * service. checkForUpdates first fills the list from the local database, then may send a Retrofit
 * request; when the answer arrives it goes to onNotificationsReceivedFromWebservice, which
 * rewrites the table and shows the list again. The user can remove a row through the context menu.
 * That code numbers are saved under the "notifications_deleted" preference, and
 * insertNotificationsIntoDatabase reads this set and skips those codes each time the server's list
 * is written back. The swipe layout's spinner state is shared across these steps, and each path
 * that ends a request turns it off.
 */
package lorrelio.com.appburjassot.Notifications;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.NotificationAdapter;
import lorrelio.com.appburjassot.database.NotificationDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.INotificationClient;
import lorrelio.com.appburjassot.models.Notification.Notification;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.Preferences;
import lorrelio.com.appburjassot.utils.main.DateUtils;

public class NotificationListActivity extends BaseActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the adapter that each setNotificationsInListView call swaps out, and the same list is
     * read again in onContextItemSelected and at the end of the delete animation.
     */
    private ListView list;
    private SwipeRefreshLayout swipelayout;

    //region Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        setToolbar(getString(R.string.notification_list_title));

        // Item empty View
        list = findViewById(R.id.list_notifications);
        // The view given here is shown in place of the list whenever the current adapter has no
        // rows.
        list.setEmptyView(findViewById(R.id.notifications_empty));
        // Long-pressing a row therefore calls onCreateContextMenu, which is how a notification
        // gets deleted.
        registerForContextMenu(list);

        // List and swipe layout
        swipelayout = findViewById(R.id.swipe_container_notifications);
        swipelayout.setColorSchemeResources(R.color.holo_green_dark,
                R.color.holo_red_dark,
                R.color.holo_blue_dark,
                R.color.holo_orange_dark);

        // The activity is its own listener, so a pull calls onRefresh, which asks for a forced
        // update.
        swipelayout.setOnRefreshListener(this);

        // Load notifications
        checkForUpdates(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onResume right after onCreate, so on first start two update requests are
        // sent.
        checkForUpdates(true);
    }
    //endregion

    //region Overrides
    @Override
    protected void onNotificationReceivedActions(Bundle extras) {
        // A push that arrives while this screen is shown reloads the list at once.
        checkForUpdates(true);
    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    public void onRefresh() {
        checkForUpdates(true);
    }


    @Override
    protected void onIncidenceReceivedActions(Bundle extrasBundle) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // It returns true without inflating any menu resource, so the toolbar gets no extra items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
    return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the notifications list gets this menu, and each action's item id is its index in
        // the string array.
        if (v.getId()==R.id.list_notifications) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(getString(R.string.notification_list_menu_title));

            String[] menuItems = getResources().getStringArray(R.array.notification_list_actions);
            for (int i = 0; i<menuItems.length; i++)
                menu.add(Menu.NONE, i, i, menuItems[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row that was long-pressed, and it is used below to find the
        // notification in the current adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        NotificationDatabaseHandler database = NotificationDatabaseHandler.getInstance(getApplicationContext());
        // The row is removed from the database at once, and its code is kept so that the server's
        // full list does not bring it back. It leaves the adapter only when the delete animation
        // ends, so it stays visible while the animation plays.
        final Notification notification = (Notification) list.getItemAtPosition(info.position);
        database.deleteItem(notification.getCod());
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The set is copied because the one that SharedPreferences returns must not be changed in
        // place.
        Set<String> deleted = new HashSet<>(shared.getStringSet("notifications_deleted", new HashSet<String>()));
        deleted.add(String.valueOf(notification.getCod()));
        // commit writes at once, so a server answer that comes in straight after still sees the
        // new code.
        shared.edit().putStringSet("notifications_deleted", deleted).commit();

        Animation an = AnimationUtils.loadAnimation(this, R.anim.listview_item_delete);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The adapter is read again here and not captured earlier, so the removal goes to
                // whatever adapter is in place when the animation ends.
                NotificationAdapter adp = (NotificationAdapter)list.getAdapter();
                if (adp != null) {
                    adp.remove(notification);
                    adp.notifyDataSetChanged();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // The animation plays on the row's own view, and the listener above removes the item when
        // it finishes.
        info.targetView.startAnimation(an);

        return true;
    }
    //endregion

    //region Private
    private void checkForUpdates(Boolean forceRefresh) {

        // Stored rows are shown before any request, so the list has content even if the request is
        // skipped or fails. A pull's spinner stays on until the answer.
        boolean refreshing = swipelayout.isRefreshing();
        setNotificationsInListView(loadNotificationsFromDatabase());
        swipelayout.setRefreshing(refreshing);

        // d is the date sent with the request. It keeps its starting value unless the non-forced
        // branch below sets it.
        String d = "";
        Boolean demandNotifications = false;
        if (forceRefresh) {
            demandNotifications = true;
        } else {
            if (AppUtilites.isConnectedToNetwork(this)) {
                Preferences p = Preferences.getInstance(getApplicationContext());
                String dateLastUpdate = p.getValue("notifications_last_updated");
                String dateLastReceived = p.getValue("notifications_last_received");
                if (dateLastUpdate.isEmpty()) {
                    d = dateLastReceived;
                    if (dateLastReceived.isEmpty()) {
                        d = DateUtils.getDateTimeNowMinus(Calendar.DATE,-14);
                    }
                    demandNotifications = true;
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date lastUpdate;
                    try {
                        lastUpdate = format.parse(dateLastUpdate);
                        Date now = format.parse(DateUtils.getDateTimeNow());

                        long diff = now.getTime() - lastUpdate.getTime();
                        // toDays truncates, so a gap of 2 days and 23 hours counts as 2 days.
                        float dias = TimeUnit.MILLISECONDS.toDays(diff);
                        if (dias > AppUtilites.DIFF_DAYS_NOTIFICATIONS) {
                            d = dateLastReceived;
                            demandNotifications = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (swipelayout.isRefreshing()) {
                            swipelayout.setRefreshing(false);
                        }
                        return;
                    }
                }
            }
        }

        if (demandNotifications) {
            // A new RestAdapter is built each time, aimed at the endpoint that AppUtilites.getPath
            // returns.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath())
                    .setClient(new OkClient())
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();

            INotificationClient client = adapter.create(INotificationClient.class);
            final String mensaje = "";
            if (AppUtilites.isLoggedIn(getApplicationContext())) {
                Log.d("DEBUG", "Demane NOTIFICATIONS LOGIN!");
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The user id and salt come from the default preferences, with -1 and an empty
                // salt as fallbacks when they are missing.
                int id = shared.getInt("id", -1);
                String salt = shared.getString("salt", "");
                client.getNotificationsForLoggedInUser(id, salt, d, mensaje,  new Callback<List<Notification>>() {
                    @Override
                    public void success(List<Notification> notifications, Response response) {
                        onNotificationsReceivedFromWebservice(notifications);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure only stops the spinner, so the database rows shown at the
                        // start of checkForUpdates stay on screen.
                        Log.d("DEBUG", "Error! " + error.getMessage());
                        if (swipelayout.isRefreshing()) {
                            swipelayout.setRefreshing(false);
                        }
                    }
                });
            } else {
                Log.d("DEBUG", "Demane NOTIFICATIONS NO LOGIN!");
                client.getNotifications(d, mensaje, new Callback<List<Notification>>() {
                    @Override
                    public void success(List<Notification> notifications, Response response) {
                        onNotificationsReceivedFromWebservice(notifications);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("DEBUG", "Error! " + error.getMessage());
                        if (swipelayout.isRefreshing()) {
                            swipelayout.setRefreshing(false);
                        }
                    }
                });
            }
        }
    }

    private void onNotificationsReceivedFromWebservice(List<Notification> notifications) {
        // The spinner is stopped first, because setNotificationsInListView below only turns it off
        // when it is still on.
        swipelayout.setRefreshing(false);
        if (notifications != null) {
            // The time is taken before the rows are written, so the stored "last updated" value
            // marks when the answer arrived.
            String now = DateUtils.getDateTimeNow();
            insertNotificationsIntoDatabase(notifications);
            Preferences pref = Preferences.getInstance(getApplicationContext());
            pref.setValue("notifications_last_updated", now);
            // When the list is empty, the stored "last received" value is left as it was.
            // Otherwise it takes the sent value of the first element.
            if (notifications.size() > 0) {
                pref.setValue("notifications_last_received", notifications.get(0).getSent());
            }
        }
        // The list is read back from the database and not from the response, so deleted codes and
        // duplicate codes are left out.
        List<Notification> list = loadNotificationsFromDatabase();
        setNotificationsInListView(list);
    }

    private void setNotificationsInListView(List<Notification> list) {
        if (swipelayout.isRefreshing()) {
            swipelayout.setRefreshing(false);
        }
        // Each call puts in a fresh adapter built from the given list, and any rows removed from
        // the old adapter are not carried over.
        this.list.setAdapter(new NotificationAdapter(getApplicationContext(), R.layout.item_notification, list));
    }

    private String insertNotificationsIntoDatabase(List<Notification> notifications) {
        NotificationDatabaseHandler database = NotificationDatabaseHandler.getInstance(getApplicationContext());
        // All rows are cleared first, so the table ends up holding only this response, less the
        // notifications the user deleted. The exists check then only drops duplicate codes within
        // the same response.
        database.clearNotifications();
        Set<String> deleted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getStringSet("notifications_deleted", new HashSet<String>());
        if (notifications != null && notifications.size() > 0) {
            for (Notification n : notifications) {
                // Example: codes 5, 7, 7 with "7" not in the deleted set. 5 is inserted, the first
                // 7 is inserted, and the second 7 is skipped because it now exists.
                if (!deleted.contains(String.valueOf(n.getCod())) && !database.existsNotification(n.getCod())) {
                    database.insertNotificationIntoDatabase(n);
                }
            }
        }

        // The caller here ignores the returned date, because onNotificationsReceivedFromWebservice
        // stores its own timestamps.
        return database.getLastNotificationDate();
    }

    /**
     * Returns the rows in whatever order NotificationDatabaseHandler.getNotifications gives them,
     * and the adapter shows them in that order.
     */
    private List<Notification> loadNotificationsFromDatabase() {
        NotificationDatabaseHandler database = NotificationDatabaseHandler.getInstance(getApplicationContext());
        return database.getNotifications();
    }

    //endregion
}
