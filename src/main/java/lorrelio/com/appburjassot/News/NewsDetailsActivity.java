package lorrelio.com.appburjassot.News;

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
import lorrelio.com.appburjassot.database.NewsDatabaseHandler;
import lorrelio.com.appburjassot.models.News.News;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.HTML;
import lorrelio.com.appburjassot.utils.main.DateUtils;

/**
 * Shows one news item, looked up by the "id_news" extra, in the language in use, and shares its
 * permalink.
 */
public class NewsDetailsActivity extends BaseActionBarActivity {

    private News news;
    /**
     * The permalink of the item this screen shows.
     */
    private String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);
        setToolbar(getString(R.string.news_title));

        // Obtener la informacion sobre la noticia
        news = getNewsFromIntent();

        TextView title = (TextView) findViewById(R.id.news_title);
        // Meter un titulo u otro en funcion del idioma
        String isoLanguage = AppUtilites.getLanguageInUse(getApplicationContext());
        // Spanish is the fallback for any language other than "ca", unlike the incidences screen,
        // which falls back to Catalan.
        if(isoLanguage.equalsIgnoreCase("ca")) {
            title.setText(news.getTitleCa());
        } else if (isoLanguage.equalsIgnoreCase("es")) {
            title.setText(news.getTitleEs());
        } else {
            title.setText(news.getTitleEs());
        }

        // Cargar la cabecera con Picasso
        ImageView header = (ImageView) findViewById(R.id.header);
        String imageUrl = news.getImage();
        // The image field may hold the literal text "null", so it is rejected along with a real
        // null and an empty string.
        if(imageUrl != null)
            if(!imageUrl.equals("null"))
                if(!imageUrl.isEmpty()) {
                    // Stored image paths are relative and are prefixed with the server base path.
                    imageUrl = AppUtilites.getPath() + "" + imageUrl;
                    Picasso.get().load(imageUrl).error(R.drawable.placeholder).into(header);
                }

        // Mostrar el cuerpo de la noticia
        WebView webview = (WebView) findViewById(R.id.news_body);
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swallowing move events stops the WebView scrolling on its own; it is meant to be
                // scrolled by the enclosing layout.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url)
            {

                // Every link in the body opens in an external app instead of inside this WebView;
                // a link no installed app opens is ignored.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    v.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        });
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setScrollContainer(false);
        if(isoLanguage.equalsIgnoreCase("ca")) {
            // The asset base URL lets the generated HTML load resources from the app's assets
            // folder; 320 is passed through as the dpi value of HTML.getCleanHTML.
            webview.loadDataWithBaseURL("file:///android_asset/",getContentsAsHTML(news.getBodyCa(), 320), "text/html", "UTF-8", "");
        } else if (isoLanguage.equalsIgnoreCase("es")) {
            webview.loadDataWithBaseURL("file:///android_asset/",getContentsAsHTML(news.getBodyEs(), 320), "text/html", "UTF-8", "");
        } else {
            webview.loadDataWithBaseURL("file:///android_asset/",getContentsAsHTML(news.getBodyEs(), 320), "text/html", "UTF-8", "");
        }


        // Obtener la fecha de publicación
        TextView date = (TextView) findViewById(R.id.news_date);
        date.setText(DateUtils.convertToShortNumericDate(news.getPublishAt()));

        shareUrl = AppUtilites.getPath() + news.getPermalink();
    }

    @Override
    protected void onNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle bundle) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle bundle) {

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
        // Does not return, so the event still reaches the super implementation after
        // onBackPressed.
        if (id == android.R.id.home) { onBackPressed(); }
        if (id == R.id.action_share) { shareContent(); }
        return super.onOptionsItemSelected(item);
    }

    private void shareContent() {
        String text = getResources().getString(R.string.share_news);

        String isoLanguage = AppUtilites.getLanguageInUse(getApplicationContext());

        String title;
        if(isoLanguage.equalsIgnoreCase("ca")) {
            title = news.getTitleCa();
        } else if (isoLanguage.equalsIgnoreCase("es")) {
            title = news.getTitleEs();
        } else {
            title = news.getTitleEs();
        }
        // Hacer los reemplazos necesarios
        text = text.replace("TITLE", title);
        text = text.replace("PERMALINK", shareUrl);
        text = text.replace("VIA", AppUtilites.shareTextVia);

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);
    }

    /*****************************************************************************************
     * Obtiene la noticia desde el intent.
     * Si el id de noticia no se encuentra en el intent, cierra la activity actual
     *****************************************************************************************/
    private News getNewsFromIntent() {
        // A missing id (or no extras at all) closes the screen; onCreate still runs on, with the
        // empty item that the lookup of -1 gives.
        int intentid =  getIntent().getIntExtra("id_news", -1);
        if(intentid == -1) {
            this.finish();
        }
        return NewsDatabaseHandler.getInstance(getApplicationContext()).getNews(intentid);
    }

    private String getContentsAsHTML(String contents, int dpi) {
        return HTML.getCleanHTML(contents, dpi);
    }
}
