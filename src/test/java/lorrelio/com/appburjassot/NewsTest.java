/*
 * Robolectric tests of the news list and detail against the fake server's "news" array. A second
 * start of the list sees edits made to the server state after the first, and its rows grow from
 * four to five. The detail opened from a row shows the title, the publish date rearranged to
 * day/month/year, and a share text built from the title, the app's path and the news id. Without a
 * news id the detail closes itself.
 */
package lorrelio.com.appburjassot;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorrelio.com.appburjassot.News.NewsDetailsActivity;
import lorrelio.com.appburjassot.News.NewsListActivity;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The news list synced from the server by date, the detail, share.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends SectionsTestBase {

    private static JsonObject news(int id, String title, String date) {
        // Builds one served item; the lenient Gson parser accepts the single quotes, and %3$s
        // reuses the date argument, so publish_at and modified_at are equal.
        return (JsonObject) new JsonParser().parse(("{'id':%d,'title_ca':'%s','title_es':'t','body_ca':'b','body_es':'b',"
                + "'publish_at':'%s','modified_at':'%3$s','permalink':'/n','status':1}").formatted(id, title, date));
    }

    @Test
    public void listSyncsFromTheStoredDateAndOpensTheSharedDetail() {
        RecyclerView list = rows(start(NewsListActivity.class), R.id.list_news, 4);
        // Rows 0 and 2 fix the order of the first sync, for comparison with the second.
        assertEquals("Obri la nova biblioteca municipal", text(list, 0, R.id.news_title));
        assertEquals("Campanya de poda d'arbres", text(list, 2, R.id.news_title));

        // Since then: item 2 retitled, item 5 new; item 6, dated before the last sync, is not asked for.
        String now = DateUtils.getDateTimeNow();
        JsonArray served = server.state().getAsJsonArray("news");
        // Index 1 of the array is the item shown in row 2 of the first list.
        served.get(1).getAsJsonObject().addProperty("title_ca", "Poda ajornada");
        served.get(1).getAsJsonObject().addProperty("modified_at", now);
        served.add(news(5, "Nova", now));
        served.add(news(6, "Antiga", "2000-01-01 00:00:00"));
        NewsListActivity screen = start(NewsListActivity.class);
        // 4 stored rows plus the new item 5 make 5; item 6 adds none.
        list = rows(screen, R.id.list_news, 5);
        assertEquals("Nova", text(list, 0, R.id.news_title));
        // The retitled item moves from row 2 to row 3 because item 5 takes row 0; its fresh
        // modified_at does not bring it to the top.
        assertEquals("Poda ajornada", text(list, 3, R.id.news_title));

        // Row 1 of the second list is the first served item, id 1, which the share text below ends
        // with.
        NewsDetailsActivity detail = start(tap(screen, list, 1), NewsDetailsActivity.class);
        assertEquals("Obri la nova biblioteca municipal", ((TextView) detail.findViewById(R.id.news_title)).getText().toString());
        String published = served.get(0).getAsJsonObject().get("publish_at").getAsString();
        // Takes characters 8-9, 5-6 and 0-3 of publish_at, so a value shaped YYYY-MM-DD hh:mm:ss
        // is expected as DD/MM/YYYY.
        assertEquals(published.substring(8, 10) + "/" + published.substring(5, 7) + "/" + published.substring(0, 4),
                ((TextView) detail.findViewById(R.id.news_date)).getText().toString());
        assertEquals("Obri la nova biblioteca municipal " + AppUtilites.getPath() + "/noticies/1 via @AjBurjassot", share(detail));
    }

    @Test
    public void detailWithoutANewsIdCloses() {
        // Started with no extras, the detail is already finishing right after setup.
        assertTrue(start(NewsDetailsActivity.class).isFinishing());
    }
}
