/*
 * Swaps between two views: showPoll reveals the WebView and hides the text, and showMessage does
 * the reverse, so each outcome leaves one of them visible. onCreate configures the WebView before
 * loadActivePoll runs, because the page is loaded from that request's callback. The push token
 * read from preferences is both sent with the request and substituted into the poll URL, so the
 * query and the page use the same value.
 */
package lorrelio.com.appburjassot.Surveys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.interfaces.IPolls;
import lorrelio.com.appburjassot.models.Polls.PollInfo;
import lorrelio.com.appburjassot.utils.AppUtilites;

/**
 * Shows the active poll: the server is asked whether one is active for this device's push token,
 * and if so the poll page is loaded from IPolls.endpoint; otherwise, or offline, a message says so.
 */
public class SurveyListActivity extends BaseActionBarActivity {

    private WebView webView;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_list);
        setToolbar(getString(R.string.surveys_title));

        message = findViewById(R.id.survey_message);
        webView = findViewById(R.id.survey_webview);
        // A WebView has JavaScript off by default; here the poll page loads with it on.
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the poll's own links and form posts inside this WebView.
        webView.setWebViewClient(new WebViewClient());

        // The request starts as soon as the views are set up. Until it answers, neither view has
        // been toggled, so the layout's initial visibility is what shows.
        loadActivePoll();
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
     * Asks the server for the active poll with the stored push token ("fcm_id").
     */
    private void loadActivePoll() {
        if (!AppUtilites.isConnectedToNetwork(getApplicationContext())) {
            showMessage(getString(R.string.surveys_offline));
            return;
        }

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Empty when no token is stored; the request is still sent, and the URL's placeholder
        // becomes empty. The variable is final so the callback can use it.
        final String token = appPrefs.getString("fcm_id", "");
        String lang = AppUtilites.getLanguageInUse(getApplicationContext());

        // No converter is set here, unlike the String-based forms, so Retrofit's default converter
        // maps the reply onto PollInfo.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(AppUtilites.getPath())
                .setClient(new OkClient())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        IPolls service = adapter.create(IPolls.class);
        service.getActivePoll(lang, token, new Callback<PollInfo>() {
            @Override
            public void success(PollInfo pollInfo, Response response) {
                // Only isActive decides between the page and the message; nothing else in the
                // reply is used here.
                if (pollInfo.isActive()) {
                    // replace swaps every literal "TOKEN" in the template. Example: a template
                    // ending "?t=TOKEN" with token "abc" ends "?t=abc".
                    showPoll(IPolls.endpoint.replace("TOKEN", token));
                } else {
                    showMessage(getString(R.string.surveys_none_active));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("DEBUG", "Error! " + error.toString());
                // A server or HTTP error shows the same offline text as having no network, so the
                // user sees one message for both.
                showMessage(getString(R.string.surveys_offline));
            }
        });
    }

    /**
     * The message is hidden before the page loads, so the two never show together.
     */
    private void showPoll(String url) {
        message.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    private void showMessage(String text) {
        webView.setVisibility(View.GONE);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * This screen adds nothing of its own when the base class reports a notification, an edict or
     * an incidence.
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
