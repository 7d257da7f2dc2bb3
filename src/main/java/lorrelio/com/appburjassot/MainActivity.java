/*
 * Serves as the app's home screen. It applies the stored language to the resources, fills the
 * navigation drawer header from saved profile preferences, and makes each tile on the main layout
 * open its section. Both onCreate and onResume call a registration check that asks Firebase
 * Messaging for a token when none is stored under "fcm_id". onResume also uses up a one-shot
 * "forwardTo" extra on the current intent, sending a tapped notification on to edicts, incidences
 * or the notification list. Drawer taps arrive as row positions, read through one of two tables
 * depending on login state. Picking a language wipes the cached edicts, news, events and stores
 * with their sync timestamps, then restarts this activity in the new locale.
 */
package lorrelio.com.appburjassot;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.Contents.ContentsCategoriesActivity;
import lorrelio.com.appburjassot.Edicts.EdictDetailsActivity;
import lorrelio.com.appburjassot.Edicts.EdictListActivity;
import lorrelio.com.appburjassot.Edicts.EdictSubscriptionsActivity;
import lorrelio.com.appburjassot.Edicts.EdictSubscriptionsDialog;
import lorrelio.com.appburjassot.Events.EventsListActivity;
import lorrelio.com.appburjassot.Incidences.IncidenceActivity;
import lorrelio.com.appburjassot.Incidences.SentIncidenceActivity;
import lorrelio.com.appburjassot.Incidences.SentIncidencesActivity;
import lorrelio.com.appburjassot.News.NewsListActivity;
import lorrelio.com.appburjassot.Notifications.NotificationListActivity;
import lorrelio.com.appburjassot.Places.PlaceListActivity;
import lorrelio.com.appburjassot.Privacy.PrivacyPolicyActivity;
import lorrelio.com.appburjassot.Suggestions.SuggestionsActivity;
import lorrelio.com.appburjassot.Surveys.SurveyListActivity;
import lorrelio.com.appburjassot.User.LoginActivity;
import lorrelio.com.appburjassot.User.ProfileActivity;
import lorrelio.com.appburjassot.database.EdictsDatabaseHandler;
import lorrelio.com.appburjassot.database.EventsDatabaseHandler;
import lorrelio.com.appburjassot.database.NewsDatabaseHandler;
import lorrelio.com.appburjassot.database.StoreDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.IEdicts;
import lorrelio.com.appburjassot.interfaces.ILogin;
import lorrelio.com.appburjassot.models.Edicts.Edict;
import lorrelio.com.appburjassot.models.Edicts.Edicts;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.Preferences;
import lorrelio.com.appburjassot.utils.StringConverter;
import lorrelio.com.appburjassot.utils.main.Network;
import lorrelio.com.appburjassot.utils.picasso.CircleTransform;

/**
 * Implements the drawer fragment's callback, so a tap on a drawer row reaches
 * onNavigationDrawerItemSelected as a plain position index.
 */
public class MainActivity extends BaseActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks{

    /**
     * Drawer root. The header's name and avatar views are looked up inside it, and
     * onOptionsItemSelected opens it from the home button; onResume assigns it again.
     */
    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private ActionBar actionBar;
    private Toolbar toolbar;
    /**
     * Created in onCreate, which always runs before onResume, where an APP_OPEN event is logged
     * through it on every resume.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase must be initialized before checkFCMRegistration, because that method asks
        // FirebaseMessaging for a token.
        FirebaseApp.initializeApp(this);

        //check registration and force if needed
        checkFCMRegistration();

        // Language code as stored by AppUtilites, e.g. "es" or "ca" as written by
        // showChangeLanguageDialog. It is paired with country "ES" below, so "ca" becomes ca_ES.
        String language = AppUtilites.getLanguageInUse(getBaseContext());

        Log.d("DEBUG", "MainActivity :: Locale in Use is " + language);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // The locale is pushed into both base and application resources before setContentView, so
        // the layout inflates with strings in that language. The many lookups made through
        // getApplicationContext() also see it.
        Locale locale = new Locale(language, "ES");
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Every findViewById call below depends on this layout being set first.
        setContentView(R.layout.activity_main);

        loadUserProfileOnline();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // Registering the toolbar as the support action bar is what makes getSupportActionBar()
        // below return it. The home button it shows is handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_layout);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);

        // Gives the drawer fragment the container id, the drawer layout and the toolbar, so it can
        // bind itself to this activity's drawer. onResume repeats the same call on each resume.
        mNavigationDrawerFragment.setUp(
                R.id.fragment_navigation_drawer,
                (DrawerLayout) findViewById(R.id.navigation_drawer_layout),
                toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("");
        // With home-as-up enabled, the left toolbar icon sends android.R.id.home, which
        // onOptionsItemSelected turns into opening the drawer.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_white_24dp, null));
        DrawableCompat.setTint(drawable, Color.WHITE);
        actionBar.setHomeAsUpIndicator(drawable);
        // The white DrawerArrowDrawable is the last indicator set, so it is the one the toolbar
        // shows.
        DrawerArrowDrawable drawerArrowDrawable = new DrawerArrowDrawable(getApplicationContext());
        drawerArrowDrawable.setColor(Color.WHITE);
        actionBar.setHomeAsUpIndicator(drawerArrowDrawable);

        // showProfileActivity, among others, writes the profile keys read here ("name", "surname",
        // "avatar_thumbnail") after a successful profile fetch.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        TextView userName = (TextView) drawerLayout.findViewById(R.id.app_user_name);

        String name = pref.getString("name", "");
        String surname = pref.getString("surname", "");

        // With an empty stored name, the header keeps the layout's text. A name with no surname
        // still gives "Name " with a trailing space.
        if (name.length() > 0){
            userName.setText(name + " " + surname);
        }

        ImageView userAvatar = (ImageView) drawerLayout.findViewById(R.id.app_user_picture);
        String thumb = pref.getString("avatar_thumbnail", "");
        String avatarUrl;

        // jsonUser.getString in showProfileActivity returns the text "null" for a JSON null and
        // stores it as is. That value and the empty default both fall back to the bundled drawer
        // icon.
        if (!thumb.equals("null") && thumb.length() > 0){
            // The stored thumbnail is a path relative to the server base, e.g. a stored
            // "img/a.jpg" is appended to AppUtilites.getPath().
            avatarUrl = AppUtilites.getPath() + thumb;

            // If the remote image fails to load, Picasso shows the bundled drawer user icon
            // instead.
            Picasso.get().load(avatarUrl).transform(new CircleTransform()).error(R.drawable.ic_drawer_user).into(userAvatar);

        } else {
            Picasso.get().load(R.drawable.ic_drawer_user).into(userAvatar);
        }

        checkFCMRegistration();

        LinearLayout contentsLayout = (LinearLayout) findViewById(R.id.main_contents);

        // Each tile starts its section from the application context without extras. Only the
        // incidences tile below has a login condition.
        contentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), ContentsCategoriesActivity.class);

                startActivity(intent);

            }
        });

        LinearLayout newsLayout = (LinearLayout) findViewById(R.id.main_news);

        newsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), NewsListActivity.class);

                startActivity(intent);

            }
        });

        LinearLayout eventsLayout = (LinearLayout) findViewById(R.id.main_events);

        eventsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), EventsListActivity.class);

                startActivity(intent);

            }
        });

        LinearLayout surveysLayout = (LinearLayout) findViewById(R.id.main_surveys);

        surveysLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), SurveyListActivity.class);

                startActivity(intent);

            }
        });

        LinearLayout edictsLayout = (LinearLayout) findViewById(R.id.main_edicts);

        edictsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), EdictListActivity.class);

                startActivity(intent);

            }
        });

        LinearLayout incidencesLayout = (LinearLayout) findViewById(R.id.main_incidences);

        incidencesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                // Filing an incidence needs a session. Logged-out users are sent to LoginActivity
                // tagged with forwardTo "newIncidence", the same extra name onResume reads for
                // notification routing.
                if (AppUtilites.isLoggedIn(getApplicationContext())){
                    intent = new Intent(getApplicationContext(), IncidenceActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.putExtra("forwardTo", "newIncidence");
                }

                startActivity(intent);

            }
        });

        //KEY HASH
        try {
            // Logs a Base64 SHA-1 digest of each signing certificate of this package under the tag
            // "KeyHash:". Lookup and algorithm errors leave the loop without logging.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "lorrelio.com.appburjassot",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        //END: KEY HASH

        // From Android 13 no system notification shows until the user grants the permission.
        if (!areNotificationsEnabled()) {
            requestNotificationPermission();
        }
    }

    /**
     * onNewIntent runs before onResume when the activity is brought back to the front.
     */
    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);

        // Without setIntent, getIntent() keeps returning the intent that first launched the
        // activity. onResume would then miss the new notification extras.
        setIntent(intent);
    }

    /**
     * Runs on every return to this screen, so the drawer and its header are rebuilt from
     * preferences to pick up profile changes made since the last resume.
     */
    @Override
    public void onResume(){
        super.onResume();

        //Check NotificationIntent

        Log.d("DEBUG", "OnResume!");

        //check registration and force if needed
        checkFCMRegistration();

        drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_layout);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);

        mNavigationDrawerFragment.setUp(
                R.id.fragment_navigation_drawer,
                (DrawerLayout) findViewById(R.id.navigation_drawer_layout),
                toolbar);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "main");
        // Logged on every resume, not only at launch, so coming back from any section counts as
        // another APP_OPEN.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, params);

        TextView userName = (TextView) drawerLayout.findViewById(R.id.app_user_name);

        String name = pref.getString("name", "");
        String surname = pref.getString("surname", "");

        if (name.length() > 0){
            userName.setText(name + " " + surname);
        }

        ImageView userAvatar = (ImageView) drawerLayout.findViewById(R.id.app_user_picture);
        String thumb = pref.getString("avatar_thumbnail", "");
        String avatarUrl;

        // Same "null"/empty fallback as in onCreate.
        if (!thumb.equals("null") && thumb.length() > 0){

            avatarUrl = AppUtilites.getPath() + thumb;

            Picasso.get().load(avatarUrl).transform(new CircleTransform()).into(userAvatar);

        } else {
            Picasso.get().load(R.drawable.ic_drawer_user).into(userAvatar);
        }

        Intent intent = getIntent();

        if (intent != null){

            Bundle intentExtras = intent.getExtras();

            // The intent is replaced with an empty one before its extras are acted on, so a
            // forwardTo request fires once. Otherwise, coming back from the opened screen would
            // resume here and open the target again.
            setIntent(new Intent());

            if (intentExtras != null){

                if (intentExtras.containsKey("forwardTo")){

                    Intent forwardIntent = null;

                    String forwardTo = intentExtras.getString("forwardTo");

                    if (forwardTo != null){

                        // Routes handled: "edicts" with id_edict, "incidences" with id_incidence,
                        // and "notifications". Bundle.getInt gives 0 for a missing id, and any
                        // other route does nothing.
                        switch (forwardTo){
                            // The edict list is refreshed from the server before the detail screen
                            // opens, so the notified edict exists in the local database. Offline,
                            // nothing opens and forwardIntent stays null.
                            case "edicts":

                                int idEdict = intentExtras.getInt("id_edict");

                                Log.d("DEBUG", "Despiertas al Main y cargas el Edict " + idEdict);

                                if (AppUtilites.isConnectedToNetwork(getApplicationContext())){

                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.edicts_loading), Toast.LENGTH_LONG).show();

                                    Log.d("DEBUG", "Loading new Edicts!");

                                    // A new adapter is built for each request, pointed at the same
                                    // base path used for avatars, with full request and response
                                    // logging.
                                    RestAdapter restAdapter = new RestAdapter.Builder()
                                            .setEndpoint(AppUtilites.getPath())
                                            .setLogLevel(RestAdapter.LogLevel.FULL)
                                            .setClient(new OkClient())
                                            .build();

                                    IEdicts edictsInterface = restAdapter.create(IEdicts.class);

                                    String lang = AppUtilites.getLanguageInUse(getApplicationContext());

                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                    int userId = sharedPreferences.getInt("id",-1);
                                    String salt = sharedPreferences.getString("salt","");

                                    // Asynchronous: onResume has already returned by the time
                                    // success or failure runs, and this case leaves forwardIntent
                                    // null.
                                    edictsInterface.getEdicts(lang, "", "", new Callback<Edicts>() {
                                        @Override
                                        public void success(Edicts edicts, Response response) {

                                            ArrayList<Edict> serverEdicts = edicts.getEdicts();
                                            Preferences preferences = Preferences.getInstance(getApplicationContext());

                                            // On success, "edicts_last_updated" is set to the
                                            // current time even when the server list is empty.
                                            String dateTimeNow = DateUtils.getDateTimeNow();

                                            //update the last checked date
                                            preferences.setValue("edicts_last_updated", dateTimeNow);

                                            if (serverEdicts.size() > 0){

                                                //update the last checked date
                                                preferences.setValue("edicts_last_updated", dateTimeNow);
                                                String lastEdictDate = "";

                                                //get last edict published date
                                                if (serverEdicts.size() > 0){
                                                    // "edicts_last_published" takes modified_at from the
                                                    // first edict in server order whose status is 1.
                                                    // With statuses [0, 1, 1] the second edict's date is
                                                    // stored; with no status-1 edict the key is left as
                                                    // it was.
                                                    for(Edict edict : serverEdicts){
                                                        if (edict.getStatus() == 1){
                                                            lastEdictDate = edict.getModified_at();
                                                            preferences.setValue("edicts_last_published", lastEdictDate);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            EdictsDatabaseHandler edictsDatabaseHandler = EdictsDatabaseHandler.getInstance(getApplicationContext());
                                            // The detail screen opens only if insertEdicts reports
                                            // success. idEdict can be used inside this callback
                                            // because it is never reassigned, so it is effectively
                                            // final.
                                            if (edictsDatabaseHandler.insertEdicts(serverEdicts)){
                                                Log.d("DEBUG", "idEdict from Resume " + idEdict);

                                                Intent eIntent = new Intent(getApplicationContext(), EdictDetailsActivity.class);

                                                eIntent.putExtra("id_edict", idEdict);

                                                startActivity(eIntent);
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {

                                            Log.d("DEBUG", "Error! " + error.toString());

                                        }
                                    });


                                }
                                break;
                            case "incidences":
                                int idIncidence = intentExtras.getInt("id_incidence");
                                //open incidence

                                if (AppUtilites.isLoggedIn(getApplicationContext())){
                                    forwardIntent = new Intent(getApplicationContext(), SentIncidenceActivity.class);
                                    forwardIntent.putExtra("id_incidence", idIncidence);
                                } else {
                                    forwardIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    forwardIntent.putExtra("forwardTo", "sentIncidences");
                                }
                                break;
                            case "notifications":
                                //open notifications
                                forwardIntent = new Intent(getApplicationContext(), NotificationListActivity.class);
                                break;
                            default:
                                break;
                        }

                        // Null for the edicts case, which opens its screen from the callback, and
                        // for unknown routes.
                        if (forwardIntent != null){
                            startActivity(forwardIntent);
                        }
                    }
                }
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home icon opens the drawer from the start edge; every other item goes to the
        // superclass.
        if (id == android.R.id.home){
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        Intent intent = null;

        Log.d("DEBUG", "Drawer click " + position);

        if (AppUtilites.isLoggedIn(getApplicationContext())){
            switch (position) {
                // Profile, pharmacies, logout and language act through helper methods and leave
                // intent null, so only the other cases reach startActivity below.
                case 2:
                    showProfileActivity();
                    break;
                case 10:
                    openPharmacies();
                    break;
                case 3:
                    userLogout();
                    break;
                case 4:
                    showChangeLanguageDialog();
                    break;
                case 6:
                    intent = new Intent(getApplicationContext(), SuggestionsActivity.class);
                    break;
                case 7:
                    if (AppUtilites.isLoggedIn(getApplicationContext())){
                        intent = new Intent(getApplicationContext(), SentIncidencesActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("forwardTo", "sentIncidences");
                    }                    break;
                case 8:
                    intent = new Intent(getApplicationContext(), PlaceListActivity.class);
                    break;
                case 9:
                    if (AppUtilites.isLoggedIn(getApplicationContext())) {
                        intent = new Intent(getApplicationContext(), EdictSubscriptionsActivity.class);
                    } else {
                        Bundle b = new Bundle();
                        // The subscriptions dialog is shown through the platform fragment manager,
                        // the same one used to find the drawer fragment.
                        EdictSubscriptionsDialog.newInstance(b).show(getFragmentManager(), "DIALOG");
                    }
                    break;
                case 12:
                    intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                    break;
            }

            if (intent != null){

                startActivity(intent);

            }
        } else {
            switch (position) {
                // Logged out, position 2 is the login row, which the logged-in table uses for the
                // profile.
                case 2:
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                    break;
                case 3:
                    //show language selector
                    showChangeLanguageDialog();
                    break;
                case 5:
                    intent = new Intent(getApplicationContext(), SuggestionsActivity.class);
                    break;
                case 6:
                    if (AppUtilites.isLoggedIn(getApplicationContext())){
                        intent = new Intent(getApplicationContext(), SentIncidencesActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("forwardTo", "sentIncidences");
                    }                    break;
                case 7:
                    intent = new Intent(getApplicationContext(), PlaceListActivity.class);
                    break;
                case 8:
                    if (AppUtilites.isLoggedIn(getApplicationContext())) {
                        intent = new Intent(getApplicationContext(), EdictSubscriptionsActivity.class);
                    } else {
                        Bundle b = new Bundle();
                        // In this branch isLoggedIn was just false, so the subscriptions dialog is
                        // what opens, unless the session changed between the two checks.
                        EdictSubscriptionsDialog.newInstance(b).show(getFragmentManager(), "DIALOG");
                    }
                    break;
                case 9:
                    openPharmacies();
                    break;
                case 11:
                    intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                    break;
            }

            if (intent != null){

                startActivity(intent);

            }
        }
    }

    /**
     * When online, refreshes the stored profile from the server before opening ProfileActivity.
     * Offline, a failed request or an unparsable reply still opens it, so every outcome here ends
     * on the profile screen.
     */
    private void showProfileActivity(){

        if(Network.isConnectedToNetwork(getApplicationContext())) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // The session id (-1 if absent) and the salt saved at login identify the user to
            // getUserProfile.
            int id = preferences.getInt("id", -1);
            String salt = preferences.getString("salt", "");

            /* Create a restAdapter  */
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(AppUtilites.getPath())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setClient(new OkClient())
                    .setConverter(new StringConverter())
                    .build();

            /* Call the interface with retrofit  */
            ILogin loginInterface = restAdapter.create(ILogin.class);

            /* Call the method with parameter in the interface to get the interesting data  */
            loginInterface.getUserProfile(id, salt, new Callback<String>() {
                @Override
                public void success(final String strResponse, final Response response) {

                    Log.d("DEBUG", "Message received from server: " + strResponse);

                    try {
                        JSONObject jsonUser = new JSONObject(strResponse);

                        // getString throws JSONException if any of the five keys is missing.
                        // Nothing is saved then, because the editor is only created after all five
                        // reads succeed.
                        String name = jsonUser.getString("name");
                        String surname = jsonUser.getString("surname");
                        String email = jsonUser.getString("email");
                        String avatar = jsonUser.getString("avatar");
                        String avatar_thumb = jsonUser.getString("avatar_thumb");

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();

                        sharedPreferencesEditor.putString("name", name);
                        sharedPreferencesEditor.putString("surname", surname);
                        sharedPreferencesEditor.putString("email", email);
                        sharedPreferencesEditor.putString("avatar", avatar);
                        sharedPreferencesEditor.putString("avatar_thumbnail", avatar_thumb);
                        // commit writes synchronously, so ProfileActivity, started right after,
                        // reads the new values rather than the old ones.
                        sharedPreferencesEditor.commit();

                        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);

                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The profile screen then shows the values stored before.
                        startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
                    }
                }

                @Override
                public void failure(final RetrofitError error) {

                    Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
            startActivity(intent);

        }

    }

    private void userLogout(){
        //log out from the application

        sendLogoutToServer();

    }

    /**
     * No item is preselected (-1). Tapping one stores the language, applies it at once and
     * restarts the home screen.
     */
    private void showChangeLanguageDialog() {
        final String[] items = new String[] {"Castellano", "Valencià"};

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialog.setTitle(getResources().getString(R.string.language_dialog_title));

        alertDialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Starts as "es", so index 0 only needs to store the choice, while index 1
                // replaces it with "ca".
                String selectedLocale = "es";

                switch (item) {
                    case 0:
                        AppUtilites.setLanguageInUse(getApplicationContext(), "es");
                        break;
                    case 1:
                        selectedLocale = "ca";
                        AppUtilites.setLanguageInUse(getApplicationContext(), "ca");
                        break;
                    default:
                        break;
                }

                // The same locale update as onCreate, applied now so the restarted activity
                // inflates in the chosen language.
                Locale locale = new Locale(selectedLocale, "ES");
                Locale.setDefault(locale);
                Configuration config = getBaseContext().getResources().getConfiguration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                dialog.dismiss();

                // finish() only schedules the teardown, so the cache wipe and the new start below
                // still run in this click.
                finish();

                // Cached content was downloaded in the old language. Clearing it before the new
                // instance starts makes each section fetch again.
                clearAllContents();

                Intent intent = new Intent(getApplicationContext() , MainActivity.class);
                // CLEAR_TOP removes any MainActivity instances above the target in the task, so
                // the home screen is not stacked twice.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Empties the cached tables and resets their last-updated and last-published markers to ""
     * together, so no marker describes rows that were deleted.
     */
    private void clearAllContents() {

        EdictsDatabaseHandler edictsDatabaseHandler = EdictsDatabaseHandler.getInstance(getApplicationContext());
        edictsDatabaseHandler.clearEdicts();

        NewsDatabaseHandler newsDatabaseHandler = NewsDatabaseHandler.getInstance(getApplicationContext());
        newsDatabaseHandler.clearNews();

        EventsDatabaseHandler eventsDatabaseHandler = EventsDatabaseHandler.getInstance(getApplicationContext());
        eventsDatabaseHandler.clearEvents();

        StoreDatabaseHandler storeDatabaseHandler = StoreDatabaseHandler.getInstance(getApplicationContext());
        storeDatabaseHandler.clearStoresAndStoreCategoriesReal();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();

        sharedPreferencesEditor.putString("edicts_last_updated", "");
        sharedPreferencesEditor.putString("edicts_last_published", "");

        sharedPreferencesEditor.putString("news_last_updated", "");
        sharedPreferencesEditor.putString("news_last_published", "");

        sharedPreferencesEditor.putString("events_last_updated", "");
        sharedPreferencesEditor.putString("events_last_published", "");

        sharedPreferencesEditor.putString("incidences_last_updated", "");

        sharedPreferencesEditor.putString("stores_last_checked", "");

        // commit is synchronous, so the reset is stored before showChangeLanguageDialog starts the
        // new activity.
        sharedPreferencesEditor.commit();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // apply the new locale
        Locale.setDefault(newConfig.locale);
        getBaseContext().getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
    }

    /**
     * Returns true only when Play services report SUCCESS. A problem the user can fix shows the
     * platform's dialog with request code 9000; any other problem finishes this activity. Both
     * cases return false.
     */
    private boolean checkPlayServices() {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, this, 9000).show();
            } else {
                Log.i("GCM", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on create and on every resume. It does nothing without Play services, and otherwise
     * ends by calling sendFCMTokenToServer whether or not a token was already stored.
     */
    private void checkFCMRegistration() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (checkPlayServices()) {

            String token = pref.getString("fcm_id", "");

            // An empty "fcm_id" means no token has been saved yet, which is also the state after a
            // fresh install.
            if (token != null && token.length() == 0) {
                Log.d("DEBUG", "FCM ID is not set, requesting token from the server");

                // The messaging registration token, through which pushes reach this device.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    Log.d("DEBUG", "FCM registration token received");

                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor sharedPreferencesEditor = pref.edit();

                                    sharedPreferencesEditor.putString("fcm_id", task.getResult());
                                    // apply writes in the background, which is enough here because
                                    // nothing in this listener reads the value back.
                                    sharedPreferencesEditor.apply();

                                } else {
                                    Log.e("DEBUG", "Unable to get FCM registration token");
                                }
                            }
                        });


            } else {
                Log.d("DEBUG", "FCM TOKEN ID is set");
            }

            sendFCMTokenToServer();
        }
    }

    /**
     * These three notification hooks have empty bodies, so received notification bundles trigger
     * no action in this activity.
     */
    @Override
    protected void onNotificationReceivedActions(Bundle notification) {

    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle notification) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle notification) {

    }

    /**
     * Public with a single View parameter, the signature the android:onClick layout attribute
     * requires. Each opener hands a fixed AppUtilites URL to an ACTION_VIEW intent.
     */
    public void openTwitter(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtilites.twitterProfile));

        startActivity(intent);
    }

    public void openFacebook(View view) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtilites.facebookProfile));

        startActivity(intent);
    }

    public void openYoutube(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtilites.youtubeProfile));

        startActivity(intent);
    }

    public void openWeb(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtilites.web));

        startActivity(intent);
    }

    /**
     * Takes no View because the drawer handler calls it directly. Only the stored language "ca"
     * switches to pharmacies_ca; "es" or any other value keeps pharmacies_es.
     */
    public void openPharmacies() {
        String url = AppUtilites.pharmacies_es;

        String locale = AppUtilites.getLanguageInUse(getApplicationContext());

        if (locale.equals("ca")){
            url = AppUtilites.pharmacies_ca;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        startActivity(intent);
    }
    
}
