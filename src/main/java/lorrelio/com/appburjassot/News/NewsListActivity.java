/*
 * Shows a pull-to-refresh list of news that is read from a local database and updated from a web
 * service. On each resume, the stored news is shown at once and then a refresh starts. A refresh,
 * whether from a swipe or from a resume, sends the language and the last update time to the server
 * when online, and falls back to the stored news when offline or when the call fails. Received
 * news is written to the database on a worker thread, and the list is then rebuilt from the whole
 * table, so the screen shows stored content rather than just the last response. The news field
 * holds the list currently shown, and taps index into it to open the details screen with the
 * item's id.
 */
package lorrelio.com.appburjassot.News;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.NewsAdapter;
import lorrelio.com.appburjassot.database.NewsDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.INews;
import lorrelio.com.appburjassot.interfaces.RecyclerItemClickListener;
import lorrelio.com.appburjassot.models.News.News;
import lorrelio.com.appburjassot.models.News.NewsList;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;
import lorrelio.com.appburjassot.utils.Preferences;

public class NewsListActivity extends BaseActionBarActivity {

    /**
     * The RecyclerView that displays news; its adapter is replaced on each update rather than
     * refreshed in place.
     */
    private RecyclerView list;
    /**
     * The list currently shown, kept in step with the adapter so a tapped position maps to the
     * same item; every load from the database replaces it.
     */
    private ArrayList<News> news;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * These three overrides are empty, so this screen does nothing with the extras they receive.
     */
    @Override
    protected void onNotificationReceivedActions(Bundle extras) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle extras) {

    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle extras) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        setToolbar(getString(R.string.news_title));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container_news);
        // A pull gesture starts the same refresh that onResume runs.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNews();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_green_dark, R.color.holo_red_dark, R.color.holo_blue_dark,
                R.color.holo_orange_dark);

        list = (RecyclerView) findViewById(R.id.list_news);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(llm);
        // An empty adapter is set so the list has one before any data loads; setItemsInListview
        // swaps in a filled one.
        list.setAdapter(new NewsAdapter(getApplicationContext(), new ArrayList<News>()));
        list.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override public void onItemClick(View view, int position)
            {
                // Indexes the news field, not the adapter, so it depends on setItemsInListview
                // having stored the same list it displays.
                News selectedNews = news.get(position);
                int id = selectedNews.getId();
                Intent in = new Intent(getApplicationContext(), NewsDetailsActivity.class);
                // The details screen gets the item under the key id_news.
                in.putExtra("id_news", id);
                startActivity(in);
            }
        }));

        DividerItemDecoration dividerVertical = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(dividerVertical);

    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Now we get all the news in the database and we show them.
        news = getNewsFromDatabase();
        // Cached news is shown first, so the screen fills before the network answers; with an
        // empty table the placeholder adapter stays.
        if (news.size() > 0)
            setItemsInListview (news);

        // Runs on every resume, so returning from a details screen also asks the server again.
        refreshNews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /*
    * communicate with web service to get new data of news
    * */
    private void refreshNews() {
        // Posted to the UI thread because it touches the refresh spinner; the Retrofit call with a
        // callback is asynchronous and does not block it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner is turned off in setItemsInListview, or on failure and offline.
                swipeRefreshLayout.setRefreshing(true);
                Preferences pref = Preferences.getInstance(getApplicationContext());
                // Timestamp that onNewsReceivedFromWebService writes after each successful fetch;
                // it is sent with the request.
                String lastupdate = pref.getValue("news_last_updated");
                pref.getValue("news_last_published");
                if (AppUtilites.isConnectedToNetwork(getApplicationContext())) {
                    RestAdapter adapter = new RestAdapter.Builder()
                            .setEndpoint(AppUtilites.getPath())
                            .setClient(new OkClient())
                            .build();

                    String languageInUse = AppUtilites.getLanguageInUse(getApplicationContext());
                    // An empty language code falls back to es.
                    if (languageInUse.equals("")) {
                        languageInUse = "es";
                    }

                    INews service = adapter.create(INews.class);
                    Callback<NewsList> callback = new Callback<NewsList>() {
                        @Override
                        public void success(NewsList newsList, Response response) {
                            // Hands the list to a worker thread so the database write does not run
                            // in the callback.
                            onNewsReceivedFromWebService(newsList.getNews());
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.d("DEBUG", "Error! " + error.toString());
                            // On failure the spinner stops and the stored news is shown again.
                            swipeRefreshLayout.setRefreshing(false);
                            news = getNewsFromDatabase();
                            if (news.size() > 0)
                                setItemsInListview(news);

                        }
                    };
                    service.getNews(languageInUse,
                            lastupdate,
                            "",
                            callback);
                }
                else
                {
                    // Offline path: stop the spinner and show whatever is stored, the same as the
                    // failure callback.
                    swipeRefreshLayout.setRefreshing(false);
                    news = getNewsFromDatabase();
                    if (news.size() > 0)
                        setItemsInListview(news);
                }
            }

        });

    }

    private void setItemsInListview(final ArrayList<News> news)
    {

        // Stored before posting, so taps index the new list even before the adapter swap runs.
        this.news = news;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A new adapter per call replaces the old one, so notifyDataSetChanged only
                // redraws the fresh adapter.
                NewsAdapter adapter = new NewsAdapter(getApplicationContext(), news);
                list.setAdapter(adapter);
                list.getAdapter().notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }


    private void storeNewsIntoDatabase(ArrayList<News> news)
    {
    }


    /**
     * Method that takes some news and inserts them into the database
     * @param news a list of news that have to be inserted in the database
     */
    private void onNewsReceivedFromWebService(final ArrayList<News> news)
    {
        // The preference writes and the database insert run on a new thread, one per successful
        // response.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                Preferences pref = Preferences.getInstance(getApplicationContext());
                // The fetch time, not an item date, becomes the next lastupdate that refreshNews
                // sends.
                pref.setValue("news_last_updated", DateUtils.getDateTimeNow());
                if (news.size() > 0)
                {
                    // Only the first item's modified date is saved; an empty response leaves the
                    // previous value in place.
                    pref.setValue("news_last_published", news.get(0).getModifiedAt());
                }
                NewsDatabaseHandler db = NewsDatabaseHandler.getInstance(getApplicationContext());
                db.insertNews(news);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole table is read back after the insert, so the list shows old and
                        // new items together, not only the received ones.
                        ArrayList<News> listOfNews = db.getAllNews();
                        setItemsInListview(listOfNews);
                        NewsListActivity.this.news = listOfNews;
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Method that retrieves the news from the database
     * @return a list of news from database
     */
    private ArrayList<News> getNewsFromDatabase()
    {
        // Callers check size() on the result, so an empty table must come back from getAllNews as
        // an empty list, not null.
        ArrayList<News> news = new ArrayList<>();
        NewsDatabaseHandler db = NewsDatabaseHandler.getInstance(getApplicationContext());
        return db.getAllNews();
    }

}
