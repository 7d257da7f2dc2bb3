package lorrelio.com.appburjassot.Edicts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.database.EdictsDatabaseHandler;
import lorrelio.com.appburjassot.models.Edicts.Edict;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.HTML;

/**
 * Shows one edict, loaded from the local database by the id passed in the "id_edict" extra, with a
 * share action in the menu.
 */
public class EdictDetailsActivity extends BaseActionBarActivity {

    private Edict edict;
    /**
     * The permalink of the edict this screen shows; shareContent reads it.
     */
    private String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edict_details);
        setToolbar(getString(R.string.edict_list_title));

        edict = getEdictFromIntent();

        // Capturamos elementos de la vista y preparamos sus textos.
        TextView title = (TextView) findViewById(R.id.edict_title);
        TextView subtitle = (TextView) findViewById(R.id.edict_subtitle);

        String language = AppUtilites.getLanguageInUse(getApplicationContext());

        // Any language other than "ca" or "es" falls back to the Catalan title and subtitle.
        if (language.equalsIgnoreCase("ca")) {
            title.setText(edict.getTitle_ca());
            subtitle.setText(edict.getSubtitle_ca());
        } else if (language.equalsIgnoreCase("es")) {
            title.setText(edict.getTitle_es());
            subtitle.setText(edict.getSubtitle_es());
        } else {
            title.setText(edict.getTitle_ca());
            subtitle.setText(edict.getSubtitle_ca());
        }

        ImageView image = (ImageView) findViewById(R.id.header);
        String imagePath = edict.getImage();
        // The stored image path may be null, empty, or the literal string "null"; in all three
        // cases no image is loaded.
        if (!(imagePath == null || imagePath.equals("null") || imagePath.isEmpty()) ) {
            // Cargar imagen.
            String imageUrl = AppUtilites.getPath() + imagePath;
            Picasso.get().load(imageUrl)
                    .error(R.drawable.placeholder_big)
                    .into(image);
        }

        WebView bodyWebView = (WebView) findViewById(R.id.edict_body);
        bodyWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes move events so the WebView does not scroll by itself. Together with the
                // disabled scroll bars, this lets the body scroll along with the rest of the
                // screen.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        bodyWebView.setVerticalScrollBarEnabled(false);
        bodyWebView.setHorizontalScrollBarEnabled(false);
        bodyWebView.setScrollContainer(false);


        bodyWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link tapped in the body opens in an external app through ACTION_VIEW,
                // instead of inside the WebView; a link no installed app opens is ignored.
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        });
        // Like the title, the body falls back to Catalan for any language other than "es". The
        // body HTML is built for a width of 320 dp.
        if (!language.equalsIgnoreCase("es")) {
            bodyWebView.loadDataWithBaseURL(AppUtilites.getPath(), getContentsAsHTML(edict.getBody_ca(), 320), "text/html", "UTF-8", "");
        }
        if (language.equalsIgnoreCase("es")) {
            bodyWebView.loadDataWithBaseURL(AppUtilites.getPath(), getContentsAsHTML(edict.getBody_es(), 320), "text/html", "UTF-8", "");
        }
        TextView date = (TextView) findViewById(R.id.edict_date);
        date.setText(DateUtils.convertToEdictDate(edict.getPublish_at()));

        // Preparar url
        shareUrl = AppUtilites.getPath() + edict.getPermalink();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_items_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        if (id == R.id.action_share) {
            shareContent();
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareContent() {
        String url = shareUrl;
        String shareText = getResources().getString(R.string.share_edicts);
        String title = "";
        String subtitle = "";
        String language = AppUtilites.getLanguageInUse(getApplicationContext());

        if (language.equalsIgnoreCase("ca")) {
            title = edict.getTitle_ca();
            subtitle = edict.getSubtitle_ca();
        } else if (language.equalsIgnoreCase("es")) {
            title = edict.getTitle_es();
            subtitle = edict.getSubtitle_es();
        } else {
            title = edict.getTitle_ca();
            subtitle = edict.getSubtitle_ca();
        }
        // Fills the placeholders TITLE, SUB, PERMALINK and VIA in the share template. replace
        // swaps every occurrence, so the template text itself must not contain these words
        // anywhere else.
        shareText = shareText.replace("TITLE", title)
                .replace("SUB", subtitle)
                .replace("PERMALINK", url)
                .replace("VIA", AppUtilites.shareTextVia);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");

        startActivity(shareIntent);
    }

    private Edict getEdictFromIntent() {
        // finish() does not stop this method. An id of -1 (also with no extras at all) is still
        // passed to getEdict before the activity closes.
        int edictId = getIntent().getIntExtra("id_edict", -1);
        if (edictId == -1) {
            // Cerrar
            finish();
        }
        return EdictsDatabaseHandler.getInstance(getApplicationContext()).getEdict(edictId);
    }

    /**
     * Convierte las notas en texto a html válido para su representación.
     *
     * @param text       Texto a convertir.
     * @param widthInDps El ancho en dps.
     * @return El texto en formato HTML.
     */
    private String getContentsAsHTML(String text, int widthInDps) {
        return HTML.getCleanHTML(text, widthInDps);
    }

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
