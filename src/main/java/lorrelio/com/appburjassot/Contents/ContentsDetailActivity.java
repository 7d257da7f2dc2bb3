/*
 * Shows one stored content item, chosen by the id_content extra: its title, an optional header
 * image, an HTML body and the publish date, all read from the local database. The title, body and
 * shared text use Spanish only for the language "es" and Catalan for any other. onCreate builds
 * the share link once. The share menu item later puts that link and the title into a text template
 * and sends it to any app that accepts plain text.
 */
package lorrelio.com.appburjassot.Contents;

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
import lorrelio.com.appburjassot.database.ContentsDatabaseHandler;
import lorrelio.com.appburjassot.models.Contents.Content;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.HTML;
import lorrelio.com.appburjassot.utils.main.DateUtils;

public class ContentsDetailActivity extends BaseActionBarActivity {
    /**
     * The URL of the item this screen shows.
     */
    private String shareUrl;
    /**
     * Loaded once in onCreate and read again by shareContent for the title.
     */
    private Content content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_details);
        setToolbar(getString(R.string.contents_details_title));
        content = getContentFromIntent();

        TextView title = (TextView) findViewById(R.id.content_title);
        String lang = AppUtilites.getLanguageInUse(getApplicationContext());

        if (lang.equalsIgnoreCase("ca")) {
            title.setText(content.getTitleCa());
            setToolbar(content.getTitleCa());
        } else if (lang.equalsIgnoreCase("es")) {
            title.setText(content.getTitleEs());
            setToolbar(content.getTitleEs());
        } else {
            title.setText(content.getTitleCa());
            setToolbar(content.getTitleCa());
        }

        ImageView header = (ImageView) findViewById(R.id.header);
        String imagePath = content.getImage();
        // The path may be null, the literal text "null" or empty; in each of these cases the
        // header is left as it is. A present path is appended to the server base, and Picasso
        // shows the placeholder drawable if loading fails.
        if (imagePath != null && !imagePath.equals("null") && !imagePath.isEmpty()) {
            String imageUri = AppUtilites.getPath() + imagePath;
            Picasso.get()
                    .load(imageUri)
                    .error(R.drawable.placeholder)
                    .into(header);

        }

        WebView body = (WebView) findViewById(R.id.content_body);
        body.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming only move events keeps drags from scrolling the WebView's own content,
                // while taps still reach it so links can be followed.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open in an external app, not inside this WebView; a link no installed app
                // opens is ignored.
                try {
                    view.getContext().startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)) );
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
            });
        body.setVerticalScrollBarEnabled(false);
        body.setHorizontalScrollBarEnabled(false);
        body.setScrollContainer(false);
        // Like the title, the body falls back to Catalan for any language other than "es".
        if (!lang.equalsIgnoreCase("es")) {
            // The asset base URL makes relative references in the HTML resolve to files in the
            // app's assets; 320 is passed to the HTML cleaner as the width.
            body.loadDataWithBaseURL("file:///android_asset/", getContentsAsHTML(content.getBodyCa(), 320), "text/html", "UTF-8", "");
        }

        if (lang.equalsIgnoreCase("es")) {
            body.loadDataWithBaseURL("file:///android_asset/", getContentsAsHTML(content.getBodyEs(), 320), "text/html", "UTF-8", "");
        }

        TextView date = (TextView) findViewById(R.id.content_date);
        // Uses DateUtils from utils.main, not the utils.DateUtils used by the categories screen.
        String dateText = DateUtils.convertToShortNumericDate(content.getPublishAt());
        date.setText(dateText);
        

        // Any LANG token stays in this link until shareContent replaces it at share time.
        shareUrl = AppUtilites.getPath() + content.getPermalink();
    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle notification) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle notification) {

    }

    @Override
    protected void onNotificationReceivedActions(Bundle notification) {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_items_share, menu);


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        }

        if (id == R.id.action_share) {
            shareContent();
        }
        // Both the home and share branches fall through to the superclass, so its result is what
        // this method returns.
        return super.onOptionsItemSelected(item);
    }

    //Compartir Contenido con las diferentes redes sociales.
    private void shareContent() {
        String base = getResources().getString(R.string.share_news);
        String lang = AppUtilites.getLanguageInUse(getApplicationContext());
        String shareUrlOut = shareUrl;
        String title;

        // For example, with lang "es" a link containing /LANG/ becomes /es/. The template then has
        // its TITLE, PERMALINK and VIA tokens replaced in turn.
        shareUrlOut = shareUrlOut.replace("LANG", lang);

        if (lang.equalsIgnoreCase("ca")) {
            title = content.getTitleCa();
        } else if (lang.equalsIgnoreCase("es")) {
            title = content.getTitleEs();
        } else {
            title = content.getTitleCa();
        }

        base = base.replace("TITLE", title);
        base = base.replace("PERMALINK", shareUrlOut);
        base = base.replace("VIA", AppUtilites.shareTextVia);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, base);

        sendIntent.setType("text/plain");
        // Sent as plain text through ACTION_SEND to whichever app the user picks.
        startActivity(sendIntent);
    }


    private Content getContentFromIntent() {
        // -1 means no id was passed; the list screen always sets this extra from the tapped item's
        // id.
        int idContent = getIntent().getIntExtra("id_content", -1);
        if (idContent == -1) {
            finish();
        }

        ContentsDatabaseHandler db = ContentsDatabaseHandler.getInstance(getApplicationContext());
        return db.getContent(idContent);
    }

    private String getContentsAsHTML(String contentsString, int width) {
        return HTML.getCleanHTML(contentsString, width);
    }


}
