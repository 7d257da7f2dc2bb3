/*
 * Robolectric tests of the contents, organizations, stores and places screens, each run against
 * the replacement server that AppTestBase starts before every test. A test starts a screen, reads
 * the texts of its rows, and taps a row to get the Intent the screen fires. It then starts the
 * next activity from that Intent, so the extras the tapped row puts in it reach the next screen.
 * Searches are typed into the screen's EditText, and the list is read again with the smaller row
 * count it should reach. The language set by AppUtilites.setLanguageInUse lasts for the rest of
 * the test.
 */
package lorrelio.com.appburjassot;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lorrelio.com.appburjassot.Contents.ContentsCategoriesActivity;
import lorrelio.com.appburjassot.Contents.ContentsDetailActivity;
import lorrelio.com.appburjassot.Contents.ContentsListActivity;
import lorrelio.com.appburjassot.Organizations.OrganizationCategoriesActivity;
import lorrelio.com.appburjassot.Organizations.OrganizationListActiviy;
import lorrelio.com.appburjassot.Places.PlaceListActivity;
import lorrelio.com.appburjassot.Stores.StoreCategoriesActivity;
import lorrelio.com.appburjassot.Stores.StoreListActivity;
import lorrelio.com.appburjassot.utils.AppUtilites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content categories synced under the three fixed rows (phones, stores,
 * organizations), each opening its screen; a category's contents, the detail, share. Organizations,
 * stores and places synced; a category's list, "all"; search by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsAndDirectoriesTest extends SectionsTestBase {

    @Test
    public void fixedRowsOpenTheirScreensAndACategoryLeadsToTheSharedContent() {
        // The categories screen is started straight from its class, with no extras.
        ContentsCategoriesActivity screen = start(ContentsCategoriesActivity.class);
        // Five rows are expected: the three fixed rows at positions 0 to 2, followed by the synced
        // categories, of which position 4 is Turisme.
        RecyclerView list = rows(screen, R.id.list_categories, 5);
        assertEquals("Telèfons d'interés", text(list, 0, R.id.category_text));
        // tap returns the Intent the row fires rather than a started screen, so only its target
        // class is checked here.
        assertEquals(PlaceListActivity.class.getName(), tap(screen, list, 0).getComponent().getClassName());
        Intent stores = tap(screen, list, 1);
        assertEquals(StoreCategoriesActivity.class.getName(), stores.getComponent().getClassName());
        // The stores row marks its Intent with fromContents set to true; the organizations row
        // below is checked only for its target.
        assertTrue(stores.getBooleanExtra("fromContents", false));
        assertEquals(OrganizationCategoriesActivity.class.getName(), tap(screen, list, 2).getComponent().getClassName());
        assertEquals("Turisme", text(list, 4, R.id.category_text));

        // The Intent of the Turisme row is passed to start, so the contents list opens with the
        // extras that row set and lists two contents.
        ContentsListActivity contents = start(tap(screen, list, 4), ContentsListActivity.class);
        list = rows(contents, R.id.list_news, 2);
        assertEquals("Ruta pel centre històric", text(list, 0, R.id.content_title));

        // The detail comes from the second content row, whose share text below carries the id 1.
        ContentsDetailActivity detail = start(tap(contents, list, 1), ContentsDetailActivity.class);
        assertEquals("El castell i els silos", ((TextView) detail.findViewById(R.id.content_title)).getText().toString());
        // The share text is built as the title, a space, the path from AppUtilites.getPath() plus
        // "/continguts/1", and then " via @AjBurjassot".
        assertEquals("El castell i els silos " + AppUtilites.getPath() + "/continguts/1 via @AjBurjassot", share(detail));

        // Another language: the Catalan title and body.
        AppUtilites.setLanguageInUse(detail, "en");
        // The detail is started again from the same row so that it reads the language set just
        // above.
        detail = start(tap(contents, list, 1), ContentsDetailActivity.class);
        assertEquals("El castell i els silos", ((TextView) detail.findViewById(R.id.content_title)).getText().toString());
        // The body is loaded as HTML into a WebView, so it is read from the last data passed to
        // loadDataWithBaseURL.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.content_body)).getLastLoadDataWithBaseURL().data.contains("Els silos de Burjassot"));
    }

    @Test
    public void organizationsOfACategoryOrAllAndSearchByName() {
        OrganizationCategoriesActivity screen = start(OrganizationCategoriesActivity.class);
        // Four rows are expected: "Tots" at position 0, followed by three categories.
        RecyclerView list = rows(screen, R.id.list_categories, 4);
        assertEquals("Tots", text(list, 0, R.id.category_text));

        // Category row 1 lists two organizations, Associació de Veïns del Centre and, as the
        // search below shows, Societat Musical.
        OrganizationListActiviy culture = start(tap(screen, list, 1), OrganizationListActiviy.class);
        RecyclerView organizations = rows(culture, R.id.list_organizations, 2);
        assertEquals("Associació de Veïns del Centre", text(organizations, 0, R.id.organization_name));
        ((EditText) culture.findViewById(R.id.organizations_search)).setText("Music");
        // "Music" matches only Societat Musical as part of its name, so the list drops to one row.
        assertEquals("Societat Musical", text(rows(culture, R.id.list_organizations, 1), 0, R.id.organization_name));

        OrganizationListActiviy all = start(tap(screen, list, 0), OrganizationListActiviy.class);
        // The "Tots" row lists three organizations, one more than the category above.
        rows(all, R.id.list_organizations, 3);
        ((EditText) all.findViewById(R.id.organizations_search)).setText("Club");
        // Club d'Atletisme is not one of that category's two rows, so this search runs over
        // organizations of every category.
        assertEquals("Club d'Atletisme", text(rows(all, R.id.list_organizations, 1), 0, R.id.organization_name));
    }

    @Test
    public void storesOfACategoryAndSearchByName() {
        StoreCategoriesActivity screen = start(StoreCategoriesActivity.class);
        // Unlike organizations, the store categories have no "Tots" row: position 0 is already a
        // category.
        RecyclerView list = rows(screen, R.id.list_store_categories, 3);
        assertEquals("Alimentació", text(list, 0, R.id.category_text));

        // Two stores are expected in Alimentació, with Forn Sant Roc first.
        StoreListActivity food = start(tap(screen, list, 0), StoreListActivity.class);
        RecyclerView stores = rows(food, R.id.list_stores, 2);
        assertEquals("Forn Sant Roc", text(stores, 0, R.id.store_name));
        ((EditText) food.findViewById(R.id.stores_search)).setText("Fruites");
        // Searching "Fruites" leaves only Fruites Ferrer, the other store of the category.
        assertEquals("Fruites Ferrer", text(rows(food, R.id.list_stores, 1), 0, R.id.store_name));
    }

    @Test
    public void placesAndSearchByName() {
        PlaceListActivity screen = start(PlaceListActivity.class);
        // Three places are listed, with Castell de Burjassot first.
        RecyclerView list = rows(screen, R.id.list_places, 3);
        assertEquals("Castell de Burjassot", text(list, 0, R.id.place_name));
        ((EditText) screen.findViewById(R.id.places_search)).setText("silos");
        // The lower-case "silos" finds "Els Silos", so the place search ignores case.
        list = rows(screen, R.id.list_places, 1);
        assertEquals("Els Silos", text(list, 0, R.id.place_name));
        // The row also shows the place's telephone as stored.
        assertEquals("963000021", text(list, 0, R.id.place_telephone));
    }

    @Test
    public void categoriesOfflineShowTheFixedRowsAndTheSpinnerStops() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen gets no synced categories.
        shadowOf(manager).setActiveNetworkInfo(null);
        ContentsCategoriesActivity screen = start(ContentsCategoriesActivity.class);
        // Only the three fixed rows remain when offline.
        rows(screen, R.id.list_categories, 3);
        // The refresh spinner must be stopped even though no sync ran.
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container_categories)).isRefreshing());
    }
}
