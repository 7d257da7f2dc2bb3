/*
 * Checks each local-store handler the way the screens use it. JSON shaped like the server's
 * responses is parsed by Gson into the model classes, passed to the handler's insert methods, and
 * read back through its queries. Most tests run two syncs on one handler. The first sync fixes
 * what is listed and in what order. The second sync re-sends some records changed (renamed, moved
 * to other categories, or given a status or enabled value that hides them) and checks that the
 * queries follow. The string builders fill every field with a fixed value except the few that each
 * test varies.
 */
package lorrelio.com.appburjassot.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import lorrelio.com.appburjassot.AppTestBase;
import lorrelio.com.appburjassot.models.Contents.Content;
import lorrelio.com.appburjassot.models.Contents.ContentCategory;
import lorrelio.com.appburjassot.models.Contents.Contents;
import lorrelio.com.appburjassot.models.Edicts.Edict;
import lorrelio.com.appburjassot.models.Events.Event;
import lorrelio.com.appburjassot.models.Events.Events;
import lorrelio.com.appburjassot.models.Incidence.Incidence;
import lorrelio.com.appburjassot.models.Incidence.IncidenceHistory;
import lorrelio.com.appburjassot.models.News.News;
import lorrelio.com.appburjassot.models.News.NewsList;
import lorrelio.com.appburjassot.models.Organizations.Organization;
import lorrelio.com.appburjassot.models.Organizations.Organizations;
import lorrelio.com.appburjassot.models.Stores.Store;
import lorrelio.com.appburjassot.models.Stores.StoreCategory;
import lorrelio.com.appburjassot.models.Stores.Stores;

/**
 * The database handlers as the screens call them, fed with models that Gson builds from the
 * server's JSON, as Retrofit does.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlersTest {

    /**
     * Gson keeps no per-call state, so one instance serves every test.
     */
    private final Gson gson = new Gson();
    /**
     * Set in setUp after the reset, so each handler is obtained for the current test's
     * application.
     */
    private Context context;

    /**
     * DataBase and the handlers are singletons: each test starts them again on its own app.
     */
    @Before
    public void setUp() throws Exception {
        AppTestBase.freshProcess();
        context = RuntimeEnvironment.getApplication();
    }

    // NEWS

    private static String news(int id, String titleCa, String publishAt, int status) {
        // %1$d reuses the id in the permalink, and %3$s reuses publishAt for created_at and
        // modified_at. The final plain %d still takes the fourth argument, status, because
        // explicit indexes do not advance the ordinary sequence. news(1, ..., 1) thus gives
        // permalink "/news/1".
        return """
                {"id":%d,"title_es":"t","body_es":"b","title_ca":"%s","body_ca":"b","publish_at":"%s",
                 "created_at":"%3$s","modified_at":"%3$s","image":"/i.jpg","thumbnail":"/t.jpg","position":0,
                 "permalink":"/news/%1$d","status":%d}""".formatted(id, titleCa, publishAt, status);
    }

    @Test
    public void news_syncKeepsVisibleOnesNewestFirstAndAppliesChanges() {
        NewsDatabaseHandler db = NewsDatabaseHandler.getInstance(context);
        // Status 1 marks visible news. News 3 has status 0 and must stay out of the list.
        db.insertNews(gson.fromJson("{\"news\":[" + news(1, "L'Horta", "2024-01-10 10:00:00", 1) + ","
                + news(2, "Festes", "2024-02-01 10:00:00", 1) + "," + news(3, "Esborrany", "2024-03-01 10:00:00", 0)
                + "]}", NewsList.class).getNews());

        List<News> all = db.getAllNews();
        assertEquals(2, all.size());
        // Newest publish_at comes first: news 2 (February) precedes news 1 (January).
        assertEquals(2, all.get(0).getId());
        News read = db.getNews(1);
        assertEquals("L'Horta", read.getTitleCa());
        assertEquals("/news/1", read.getPermalink());
        assertEquals(1, read.getStatus());

        // Second sync: news 1 is renamed, and news 2 comes back with status 3, which removes it
        // from the list.
        db.insertNews(gson.fromJson("{\"news\":[" + news(1, "Horta nord", "2024-01-10 10:00:00", 1) + ","
                + news(2, "Festes", "2024-02-01 10:00:00", 3) + "]}", NewsList.class).getNews());

        all = db.getAllNews();
        assertEquals(1, all.size());
        assertEquals("Horta nord", all.get(0).getTitleCa());
        assertEquals(1, all.get(0).getStatus());
    }

    // EVENTS

    private static String event(int id, String titleCa, String start, String end, int status) {
        // end is inserted unquoted, so callers pass either a quoted date or the JSON literal null.
        // The last plain %d takes the fifth argument, status.
        return """
                {"id":%d,"title_es":"t","body_es":"b","type_es":"c","title_ca":"%s","body_ca":"b","type_ca":"c",
                 "publish_at":"2024-01-01 10:00:00","created_at":"2024-01-01 10:00:00","modified_at":"2024-01-01 10:00:00",
                 "start_date":"%s","end_date":%s,"lat":39.5,"lng":-0.4,"place":"Plaça","address":"Carrer 1",
                 "image":null,"thumbnail":null,"permalink":"/events/%1$d","status":%d}""".formatted(id, titleCa, start, end, status);
    }

    @Test
    public void events_listHasActiveThenUpcomingUnderTheirHeaders() {
        EventsDatabaseHandler db = EventsDatabaseHandler.getInstance(context);
        // Event 1 runs from 2000 to 2999 (active now), and event 2 starts in 2999 (upcoming).
        // Event 3 started in 2000 with no end date, and event 4 has status 2. Only events 1 and 2
        // are expected in the list.
        db.insertEvents(gson.fromJson("{\"events\":[" + event(1, "Fira", "2000-01-01 10:00:00", "\"2999-01-01 10:00:00\"", 1) + ","
                + event(2, "Concert", "2999-01-01 10:00:00", "null", 1) + ","
                + event(3, "Passat", "2000-01-01 10:00:00", "null", 1) + ","
                + event(4, "Anul·lat", "2999-01-01 10:00:00", "null", 2) + "]}", Events.class).getEvents());

        List<Event> list = db.getAllEvents();
        // Four rows: a header, event 1, a second header, event 2. Active events come before
        // upcoming ones, and each group has its own header row.
        assertEquals(4, list.size());
        assertTrue(list.get(0).getIsHeader());
        assertEquals(1, list.get(1).getId());
        assertTrue(list.get(2).getIsHeader());
        assertEquals(2, list.get(3).getId());
        // A JSON null end date is read back as null.
        assertNull(db.getEvent(2).getEnd_date());

        // Event 1 now has status 3 and drops out together with its header. Event 2 is renamed.
        db.insertEvents(gson.fromJson("{\"events\":[" + event(1, "Fira", "2000-01-01 10:00:00", "\"2999-01-01 10:00:00\"", 3) + ","
                + event(2, "Concert d'estiu", "2999-01-01 10:00:00", "null", 1) + "]}", Events.class).getEvents());

        list = db.getAllEvents();
        // One header plus event 2, carrying the title from the second sync.
        assertEquals(2, list.size());
        assertEquals("Concert d'estiu", list.get(1).getTitle_ca());
    }

    // CONTENTS

    private static String content(int id, String publishAt, int status, String categories) {
        // %1$d fills the title and the permalink, and %2$s repeats publishAt. categories is
        // inserted raw inside the array, so an empty string gives "categories":[].
        return """
                {"id":%d,"title_es":"t","body_es":"b","title_ca":"c%1$d","body_ca":"b","publish_at":"%s",
                 "created_at":"%2$s","modified_at":"%2$s","position":0,"permalink":"/contents/%1$d","status":%d,
                 "categories":[%s]}""".formatted(id, publishAt, status, categories);
    }

    /**
     * name_esp repeats name_cat through %2$s, and the last %d takes the third argument, status.
     */
    private static String contentCategory(int id, String nameCat, int status) {
        return """
                {"id":%d,"name_cat":"%s","name_esp":"%2$s","icon":"c.png","status":%d}""".formatted(id, nameCat, status);
    }

    @Test
    public void contents_areListedByCategoryAndFollowTheServersChanges() {
        ContentsDatabaseHandler db = ContentsDatabaseHandler.getInstance(context);
        // Content 10 belongs to category 1, and content 11 to categories 1 and 2, so category 1
        // holds both.
        Contents first = gson.fromJson("{\"contents\":[" + content(10, "2024-01-01 09:00:00", 1, "{\"id\":1}") + ","
                + content(11, "2024-02-01 09:00:00", 1, "{\"id\":1},{\"id\":2}") + "],\"categories\":["
                + contentCategory(1, "Cultura", 1) + "," + contentCategory(2, "Esports", 1) + "]}", Contents.class);
        db.insertContents(first.getContents());
        db.insertContentCategories(first.getCategories());

        assertEquals(2, db.getContentCategories().size());
        List<Content> inCulture = db.getContentsInCategory(1);
        assertEquals(2, inCulture.size());
        // Content 11 (published in February) comes first: newest first, as with news.
        assertEquals(11, inCulture.get(0).getId());
        assertEquals(1, db.getContent(10).getStatus());
        assertEquals(1, db.getAllContents().get(1).getStatus());

        // Second sync: content 10 moves to category 2, and content 11 gets status 0 and no
        // categories. Category 1 gets status 0.
        Contents second = gson.fromJson("{\"contents\":[" + content(10, "2024-01-01 09:00:00", 1, "{\"id\":2}") + ","
                + content(11, "2024-02-01 09:00:00", 0, "") + "],\"categories\":[" + contentCategory(1, "Cultura", 0)
                + "]}", Contents.class);
        db.insertContents(second.getContents());
        db.insertContentCategories(second.getCategories());

        List<ContentCategory> categories = db.getContentCategories();
        assertEquals(1, categories.size());
        // Category 1 has left the list after its status change, leaving only Esports.
        assertEquals("Esports", categories.get(0).getNameCat());
        List<Content> inSports = db.getContentsInCategory(2);
        assertEquals(1, inSports.size());
        // Only content 10 is left in category 2, because content 11 lost both its status and its
        // categories.
        assertEquals(10, inSports.get(0).getId());
        assertEquals(1, inSports.get(0).getStatus());
        // Looking up the hidden content 11 yields an object with id 0 rather than null; calling
        // getId on null would throw.
        assertEquals(0, db.getContent(11).getId());
    }

    // ORGANIZATIONS

    private static String organization(int id, String name, int enabled, String categories) {
        // enabled takes the place of status, and categories is inserted raw into the array.
        return """
                {"id":%d,"name":"%s","description":"d","address":"Carrer 1","lat":39.5,"lng":-0.4,"phone":"960000000",
                 "email":null,"website":null,"facebook":null,"twitter":null,"image":"o.png","enabled":%d,"categories":[%s]}"""
                .formatted(id, name, enabled, categories);
    }

    @Test
    public void organizations_byCategoryAndName_afterSyncs() {
        OrganizationDatabaseHandler db = OrganizationDatabaseHandler.getInstance(context);
        // Organization categories carry only id, name and icon. Banda is in category 1, Club
        // d'escacs in category 2, and Coral in both.
        Organizations first = gson.fromJson("{\"organizations\":[" + organization(1, "Banda de música", 1, "{\"id\":1}") + ","
                + organization(2, "Club d'escacs", 1, "{\"id\":2}") + "," + organization(3, "Coral", 1, "{\"id\":1},{\"id\":2}")
                + "],\"categories\":[{\"id\":1,\"name\":\"Cultura\",\"icon\":\"c.png\"},{\"id\":2,\"name\":\"Lleure\",\"icon\":\"l.png\"}]}",
                Organizations.class);
        db.insertOrganizationCategories(first.getCategories());
        db.insertOrganizations(first.getOrganizations());

        assertEquals(2, db.getOrganizationsCategories().size());
        assertEquals(2, db.getOrganizationsInCategory(1).size());
        // The search term holds an apostrophe and still matches inside the name.
        assertEquals("Club d'escacs", db.getOrganizationsWithName("d'esc").get(0).getName());
        // Both filters apply together: Coral is the only organization in category 2 whose name
        // contains "Cor".
        List<Organization> found = db.getOrganizationsInCategoryWithName(2, "Cor");
        assertEquals(1, found.size());
        assertEquals(3, found.get(0).getId());

        // Only organizations are re-sent, and the categories stay from the first sync. Banda is
        // renamed and moved to category 2, and Club d'escacs gets enabled 0.
        db.insertOrganizations(gson.fromJson("{\"organizations\":[" + organization(1, "Banda", 1, "{\"id\":2}") + ","
                + organization(2, "Club d'escacs", 0, "") + "]}", Organizations.class).getOrganizations());

        // Banda and Coral remain, and the disabled organization is dropped.
        assertEquals(2, db.getOrganizations().size());
        List<Organization> leisure = db.getOrganizationsInCategory(2);
        // Category 2 now holds Banda and Coral, and Banda is expected first.
        assertEquals(2, leisure.size());
        assertEquals("Banda", leisure.get(0).getName());
    }

    // STORES

    private static String store(int id, String name, int enabled, String categories) {
        return """
                {"id":%d,"name":"%s","headline":"h","description":"d","address":"Carrer 1","lat":39.5,"lng":-0.4,
                 "phone":"960000000","image":"s.png","enabled":%d,"categories":[%s]}""".formatted(id, name, enabled, categories);
    }

    @Test
    public void stores_keepOnlyTheirOwnCategories_andAreFoundByCategoryAndName() {
        StoreDatabaseHandler db = StoreDatabaseHandler.getInstance(context);
        // Store 5 is in category 1 only and store 6 in category 2 only, while two categories
        // exist.
        Stores first = gson.fromJson("{\"stores\":[" + store(5, "Forn Vell", 1, "{\"id\":1}") + ","
                + store(6, "Roba Maria", 1, "{\"id\":2}") + "],\"categories\":[{\"id\":1,\"name\":\"Alimentació\",\"icon\":\"a.png\"},"
                + "{\"id\":2,\"name\":\"Moda\",\"icon\":\"m.png\"}]}", Stores.class);
        db.insertStoreCategories(first.getCategories());
        db.insertStores(first.getStores());

        // A store's categories are only the ones it lists, with name and icon filled in from the
        // stored categories.
        List<StoreCategory> categories = db.getStore(5).getCategories();
        assertEquals(1, categories.size());
        assertEquals("Alimentació", categories.get(0).getName());
        assertEquals("a.png", categories.get(0).getIcon());
        // Lower-case "maria" finds "Roba Maria". The found store also comes back with its single
        // category.
        assertEquals(1, db.getStoresWithName("maria").get(0).getCategories().size());
        assertEquals(6, db.getStoresInCategory(2).get(0).getId());
        // Forn Vell is not in category 2, so the combined search finds nothing.
        assertEquals(0, db.getStoresInCategoryWithName(2, "Forn").size());

        // Store 5 is renamed and is now in both categories. Store 6 gets enabled 0.
        db.insertStores(gson.fromJson("{\"stores\":[" + store(5, "Forn Nou", 1, "{\"id\":1},{\"id\":2}") + ","
                + store(6, "Roba Maria", 0, "") + "]}", Stores.class).getStores());

        List<Store> fashion = db.getStoresInCategory(2);
        assertEquals(1, fashion.size());
        assertEquals("Forn Nou", fashion.get(0).getName());
        // Both categories of the renamed store come back, not only the one queried.
        assertEquals(2, fashion.get(0).getCategories().size());
        // Disabled store 6 is no longer listed.
        assertEquals(1, db.getStores().size());
    }

    // INCIDENCES

    private static final String INCIDENCES = """
            [{"cod":101,"status":1,"substatus":0,"user_id":7,"category":"Via pública","category_id":3,"subcategory":"Fanal",
              "subacategory_id":31,"address":"Carrer Major, 1","lat":39.5,"lon":-0.41,"creation_date":"2024-05-01 09:00:00",
              "edition_date":"2024-05-02 09:00:00","close_date":null,"modified_at":"2024-05-03 09:00:00","image":"/i.jpg",
              "thumbnail":"/t.jpg","inc_historial_lines":[
                {"incidence_id":101,"status":0,"substatus":0,"content":"Fanal apagat","date":"2024-05-01 09:00:00","sent":"2024-05-01 09:00:00"},
                {"incidence_id":101,"status":1,"substatus":0,"content":"En revisió","date":"2024-05-02 09:00:00","sent":"2024-05-02 09:00:00"}]},
             {"cod":102,"status":0,"substatus":0,"user_id":8,"category":"Neteja","category_id":4,"subcategory":null,
              "subacategory_id":0,"address":"Plaça, 2","lat":39.5,"lon":-0.41,"creation_date":"2024-05-04 09:00:00",
              "edition_date":null,"close_date":null,"modified_at":"2024-05-04 09:00:00","image":null,"thumbnail":null,
              "inc_historial_lines":[]}]""";

    @Test
    public void incidences_storedAsTheServiceDoes_readBackWithTheirHistory() {
        IncidenceDatabaseHandler db = IncidenceDatabaseHandler.getInstance(context);
        // As MyFirebaseMessagingService stores the user's incidences
        for (Incidence incidence : gson.fromJson(INCIDENCES, Incidence[].class)) {
            db.insertIncidence(incidence);
            // Each history line is inserted with its own call, and the lines are read back
            // attached to their incidence below.
            for (IncidenceHistory line : incidence.getInc_historial_lines()) {
                db.insertIncidenceHistory(line);
            }
        }

        // The stored dates come back unchanged, as strings in the server's format.
        Incidence read = db.getIncidence(101);
        assertEquals("2024-05-02 09:00:00", read.getEdition_date());
        assertEquals("2024-05-03 09:00:00", read.getModified_at());
        // The list is filtered by user_id: user 7 owns only incidence 101.
        List<Incidence> mine = db.getIncidences(7);
        assertEquals(1, mine.size());
        assertEquals("2024-05-03 09:00:00", mine.get(0).getModified_at());
        // The lines come back attached in the order they were inserted, so index 1 is the later
        // "En revisió" entry with status 1.
        List<IncidenceHistory> lines = mine.get(0).getInc_historial_lines();
        assertEquals(2, lines.size());
        assertEquals(1, lines.get(1).getStatus());
        assertEquals("En revisió", lines.get(1).getContent());
        assertEquals("2024-05-02 09:00:00", lines.get(1).getDate());

        // Only status and substatus change, and the update must store them so that a fresh read
        // shows status 2.
        read.setStatus(2);
        read.setSubstatus(10);
        db.updateIncidenceInformation(read);
        assertEquals(2, db.getIncidence(101).getStatus());

        // Deleting 101 leaves user 7 with nothing and makes getIncidence return null. User 8's
        // incidence 102, with its null subcategory, dates and images, stays readable.
        db.deleteIncidence(101);
        assertNull(db.getIncidence(101));
        assertTrue(db.getIncidences(7).isEmpty());
        assertEquals(102, db.getIncidences(8).get(0).getCod());
    }

    // EDICTS

    @Test
    public void edicts_haveEdictsOnceOneIsStored() {
        EdictsDatabaseHandler db = EdictsDatabaseHandler.getInstance(context);
        // This test's database holds no edicts yet.
        assertFalse(db.haveEdicts());
        // One stored edict with status 1 is enough for haveEdicts to turn true.
        db.insertEdicts(List.of(gson.fromJson("""
                {"id":1,"title_es":"t","body_es":"b","subtitle_es":"s","title_ca":"t","body_ca":"b","subtitle_ca":"s",
                 "permalink":"/edicts/1","status":1}""", Edict.class)));
        assertTrue(db.haveEdicts());
    }
}
