/*
 * Drives three screens through Robolectric against the server field: the survey screen must load
 * the active poll's rendered page for this device's push token, and must show a "none active"
 * message once the poll has ended. The suggestion form must refuse a bad email or a blank field
 * without posting, and must post a valid suggestion. The privacy screen must show its text string.
 * Screens start through SectionsTestBase.start, and asynchronous results are awaited with waitFor,
 * not fixed sleeps.
 */
package lorrelio.com.appburjassot;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import lorrelio.com.appburjassot.Privacy.PrivacyPolicyActivity;
import lorrelio.com.appburjassot.Suggestions.SuggestionsActivity;
import lorrelio.com.appburjassot.Surveys.SurveyListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The active poll or the message that there is none; a suggestion sent or refused;
 * the privacy policy.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveysSuggestionsPrivacyTest extends SectionsTestBase {

    /**
     * Expected texts are read from this application's resources rather than written out, so they
     * match the language SectionsTestBase sets before each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void activePollIsRenderedForTheDeviceAndNoneActiveShowsTheMessage() {
        // The URL asserted below ends with this value, so the screen builds the poll address from
        // the stored fcm_id. commit() writes before the screen starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fcm_id", "device-token").commit();
        SurveyListActivity screen = start(SurveyListActivity.class);
        WebView poll = screen.findViewById(R.id.survey_webview);
        // The URL stays null until the screen has fetched the poll and loaded the page, so the
        // assertion waits for it.
        waitFor(() -> shadowOf(poll).getLastLoadedUrl() != null);
        assertTrue(shadowOf(poll).getLastLoadedUrl().endsWith("/webservices/polls/active/render/device-token"));
        assertEquals(View.GONE, screen.findViewById(R.id.survey_message).getVisibility());

        // Moving the poll's end date into the past leaves the server with no active poll. A
        // second, new screen must then show the message instead of the page.
        server.state().getAsJsonObject("poll").addProperty("end_date", "2000-01-01 00:00:00");
        TextView message = start(SurveyListActivity.class).findViewById(R.id.survey_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.surveys_none_active), message.getText().toString());
    }

    /** Fills the form, sends, waits for the dialog and for that many suggestions on the server; the dialog's message. */
    private String send(Activity screen, String name, String email, String subject, int answers) {
        ((EditText) screen.findViewById(R.id.suggestion_name)).setText(name);
        ((EditText) screen.findViewById(R.id.suggestion_email)).setText(email);
        ((EditText) screen.findViewById(R.id.suggestion_subject)).setText(subject);
        ((EditText) screen.findViewById(R.id.suggestion_body)).setText("Més bancs al parc");
        screen.findViewById(R.id.suggestion_send).performClick();
        // answers is the total number of posted suggestions expected after this send, not the
        // number of new ones: 0 for both refusals, then 1. Waiting for the dialog as well means a
        // refusal, which posts nothing, still has something to wait for.
        waitFor(() -> server.suggestions().size() == answers && ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clears the latest dialog so that the next call's wait cannot be met by this one.
        ShadowDialog.reset();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aValidSuggestionReachesTheServerAndAnEmptyFieldOrInvalidEmailIsRefused() {
        SuggestionsActivity screen = start(SuggestionsActivity.class);
        // "pere@" has nothing after the @, and it is refused with the email error before anything
        // is posted.
        assertEquals(app.getString(R.string.suggestions_error_email), send(screen, "Pere", "pere@", "Parc", 0));
        // A subject of a single space counts as an empty field.
        assertEquals(app.getString(R.string.suggestions_error_empty), send(screen, "Pere", "pere@example.org", " ", 0));
        assertEquals(app.getString(R.string.suggestions_sent_ok), send(screen, "Pere", "pere@example.org", "Parc", 1));
        // Index 0 is the only suggestion that reached the server. Its fields must match what was
        // typed, accented body included.
        JsonObject received = server.suggestions().get(0).getAsJsonObject();
        assertEquals("pere@example.org", received.get("email").getAsString());
        assertEquals("Més bancs al parc", received.get("body").getAsString());
    }

    @Test
    public void privacyPolicyShowsItsText() {
        TextView text = start(PrivacyPolicyActivity.class).findViewById(R.id.privacy_policy_text);
        assertEquals(app.getString(R.string.privacy_policy_text), text.getText().toString());
        assertTrue(text.isShown());
    }
}
