/*
 * Displays the privacy policy laid out in activity_privacy_policy under a titled toolbar; the home
 * button goes back.
 */
package lorrelio.com.appburjassot.Privacy;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;

/**
 * Shows the privacy policy text in the language in use.
 */
public class PrivacyPolicyActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The policy text comes from the layout; nothing is loaded in code.
        setContentView(R.layout.activity_privacy_policy);
        setToolbar(getString(R.string.privacy_policy_title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; true only lets the empty options menu be shown.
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
     * Left empty: notifications reported by the base activity cause no action here.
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
