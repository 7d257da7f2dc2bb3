/*
 * Holds the app's one local SQLite database: getInstance hands out a single shared helper,
 * onCreate builds every table from the CREATE strings at the bottom of the class, and onUpgrade
 * drops those tables, rebuilds them and blanks the stored update timestamps. Callers run raw SQL
 * through exec for statements and query for cursors. Both lazily open a writable connection kept
 * in the database field, which close releases. Statements are plain strings, so text values must
 * pass through sqlText to be quoted.
 */
package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;


public class DataBase extends SQLiteOpenHelper {
    /**
     * Replaced with the application context on every getInstance call. onUpgrade reads it to reach
     * the default preferences, so getInstance must have run before the first open that triggers an
     * upgrade. Storing the application context rather than the caller's keeps an Activity from
     * being held by this static field.
     */
    public static Context context;
    private static DataBase instance; // Única instancia compartida de la base de datos
    /**
     * Set either to the connection the helper passes into onCreate or onUpgrade, or lazily by exec
     * and query. It is shared with close.
     */
    private SQLiteDatabase database;

    /**
     * Lazy singleton: the first call builds the helper, and later calls return that same instance
     * whatever context they pass, only refreshing the static context.
     */
    public static DataBase getInstance(Context context){
        DataBase.context = context.getApplicationContext();
        if( instance == null ){
            instance = new DataBase(context.getApplicationContext());
        }
        return instance;
    }

    // Generic database
    private static final String DATABASE_NAME = "database";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade when they differ. Raising it therefore wipes and rebuilds every table listed
     * below.
     */
    private static final int DATABASE_VERSION = 65;
    public DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    @Override
    public void onCreate (SQLiteDatabase db) {
        // Keeps the connection the helper is creating, so exec and query reuse it instead of
        // opening another.
        this.database = db;
        database.execSQL(TABLE_NEWS);
        database.execSQL(TABLE_NOTIFICATIONS);
        database.execSQL(TABLE_INCIDENCES);
        database.execSQL(TABLE_INCIDENCE_HIST);
        database.execSQL(TABLE_STORE_CATEGORIES);
        database.execSQL(TABLE_STORE_CATEGORY);
        database.execSQL(TABLE_STORES);
        database.execSQL(TABLE_PLACES);
        database.execSQL(TABLE_EVENTS);
        database.execSQL(TABLE_EDICTS);
        database.execSQL(TABLE_CONTENTS);
        database.execSQL(TABLE_CONTENTS_CATEGORIES);
        database.execSQL(TABLE_CONTENTS_CATEGORY);
        database.execSQL(TABLE_MOBILITY_INFORMATION);
        database.execSQL(TABLE_ORGANIZATIONS);
        database.execSQL(TABLE_ORGANIZATIONS_CATEGORIES);
        database.execSQL(TABLE_ORGANIZATIONS_CATEGORY);
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        this.database = db;
        // These names must match the CREATE strings. A table left out here would keep its old
        // columns, because most CREATE strings use IF NOT EXISTS. The three organization tables
        // have no IF NOT EXISTS, so they must be dropped before onCreate runs, or their creation
        // fails.
        db.execSQL("DROP TABLE IF EXISTS news");
        db.execSQL("DROP TABLE IF EXISTS notification");
        db.execSQL("DROP TABLE IF EXISTS incidence");
        db.execSQL("DROP TABLE IF EXISTS incidence_history");
        db.execSQL("DROP TABLE IF EXISTS stores");
        db.execSQL("DROP TABLE IF EXISTS store_category");
        db.execSQL("DROP TABLE IF EXISTS store_categories");
        db.execSQL("DROP TABLE IF EXISTS places");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS edicts");
        db.execSQL("DROP TABLE IF EXISTS contents");
        db.execSQL("DROP TABLE IF EXISTS content_category");
        db.execSQL("DROP TABLE IF EXISTS contents_categories");
        db.execSQL("DROP TABLE IF EXISTS mobility_information");
        db.execSQL("DROP TABLE IF EXISTS organizations");
        db.execSQL("DROP TABLE IF EXISTS organization_category");
        db.execSQL("DROP TABLE IF EXISTS organization_categories");
        // Rebuilds the empty schema, so an upgrade discards all cached rows rather than migrating
        // them.
        onCreate(db);

        // Reseteamos las fechas de actualización
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The timestamps are blanked in the same step that empties the tables, so the stored
        // values no longer describe rows that were just dropped.
        settings.putString("edicts_last_updated", "");
        settings.putString("edicts_last_published", "");
        settings.putString("news_last_updated", "");
        settings.putString("news_last_published", "");
        settings.putString("events_last_updated", "");
        settings.putString("events_last_published", "");
        settings.putString("incidences_last_updated", "");
        settings.putString("stores_last_checked", "");
        settings.putString("organizations_last_checked", "");
        // commit writes synchronously, so the blanked values are stored before onUpgrade returns.
        settings.commit();
    }

    public void exec(String query) {
        try{
            // The connection is opened on first use. getWritableDatabase may itself trigger
            // onCreate or onUpgrade.
            if( database == null ) {
                database = getWritableDatabase();
            }
            // close leaves the field set but closed, so this check reopens it on the next call.
            if( ! database.isOpen() ){
                database = getWritableDatabase();
            }
            // An empty string returns only after the connection is ready. A null query throws
            // inside the try and is logged like any other failure.
            if( query.isEmpty() ) return;
            database.execSQL(query);
        }catch(Exception e) {
            Log.d("DEBUG","Ha petado la query "+query);
            e.printStackTrace();
        }
    }
    public Cursor query(String query) {
        try{
            if( database == null ) {
                database = getWritableDatabase();
            }
            if( ! database.isOpen() ){
                database = getWritableDatabase();
            }
            // The empty selection-argument array means the query must be fully literal, with
            // values already quoted through sqlText. The caller owns the returned cursor and must
            // close it.
            return database.rawQuery(query , new String[]{} );
        }catch(Exception e) {
            Log.d("DEBUG","Ha petado la query "+query);
            e.printStackTrace();
        }
        // Reached only when opening or running the query threw, so callers must check for null
        // before reading the cursor.
        return null;
    }

    @Override
    public void close() {
        // The field is not cleared, so later exec or query calls see a closed connection and
        // reopen it rather than failing.
        SQLiteDatabase database = this.database;
        if( database != null ){
            database.close();
        }
    }

    /**
     * Rows are keyed by id, so inserting an existing id conflicts instead of adding a second row.
     */
    private static final String TABLE_NOTIFICATIONS = "CREATE TABLE IF NOT EXISTS notification( id INTEGER PRIMARY KEY NOT NULL, title VARCHAR(255) NOT NULL, content TEXT NOT NULL, data TEXT NOT NULL, sign TEXT NOT NULL, sent DATETIME NO NULL);";
    private static final String TABLE_INCIDENCES =
            "CREATE TABLE IF NOT EXISTS incidence( \n" +
                    "\tcod INTEGER PRIMARY KEY NOT NULL,\n" +
                    "\tstatus INTEGER NOT NULL DEFAULT 0,\n" +
                    "\tsubstatus INTEGER NOT NULL DEFAULT 0,\n" +
                    "\tcategory VARCHAR(255),\n" +
                    "\tcategory_id INTEGER(2) NOT NULL,\n" +
                    "\tsubcategory VARCHAR(255),\n" +
                    "\tsubcategory_id INTEGER(2) NOT NULL,\n" +
                    "\taddress VARCHAR(255) NOT NULL,\n" +
                    "\tlat DOUBLE NOT NULL,\n" +
                    "\tlon DOUBLE NOT NULL,\n" +
                    "\tcreation_date DATETIME NULL,\n" +
                    "\tedition_date DATETIME NULL,\n" +
                    "\tmodified_at DATETIME NULL,\n" +
                    "\tclosed_date DATETIME NULL,\n" +
                    "\tuser_id INTEGER(5) NOT NULL,\n" +
                    "\timage VARCHAR(255) NULL\n" +
                    ",\tthumbnail VARCHAR(255) NULL\n" +
                    ");";
    /**
     * The composite key lets one incidence hold several history rows. A row repeating the same
     * incidence_id, status and sent, for example 7, 2 and the same timestamp, conflicts with the
     * first.
     */
    private static final String TABLE_INCIDENCE_HIST =
            "CREATE TABLE IF NOT EXISTS  incidence_history( incidence_id INTEGER NOT NULL, content TEXT NOT NULL, created_at DATETIME NOT NULL, sent DATETIME NOT NULL,  status INTEGER(2) NOT NULL, substatus INTEGER(2) NOT NULL, type INTEGER(2) NOT NULL DEFAULT 0, PRIMARY KEY(incidence_id,status,sent) );";
    /**
     * COLLATE LOCALIZED makes comparisons and ORDER BY on name follow the device's current locale
     * instead of byte order.
     */
    private static final String TABLE_STORE_CATEGORIES = "CREATE TABLE IF NOT EXISTS store_categories(id INTEGER NOT NULL PRIMARY KEY, name VARCHAR(255) COLLATE LOCALIZED NOT NULL, icon varchar(255) NULL);";
    /**
     * Join table between stores and store_categories. The key pair stops the same store being
     * linked to the same category twice.
     */
    private static final String TABLE_STORE_CATEGORY = "CREATE TABLE IF NOT EXISTS store_category(id_store INTEGER NOT NULL, id_category INTEGER NOT NULL, PRIMARY KEY(id_store,id_category));";
    private static final String TABLE_STORES = "CREATE TABLE IF NOT EXISTS stores(id INTEGER NOT NULL PRIMARY KEY,name VARCHAR(255) COLLATE LOCALIZED NOT NULL, headline VARCHAR(255) NULL, description TEXT NULL, address VARCHAR(255) NOT NULL, lat FLOAT(40) NOT NULL DEFAULT 0.0, lng FLOAT(40) NOT NULL DEFAULT 0.0, phone VARCHAR(20) NOT NULL,email VARCHAR(255) NULL, website VARCHAR(255) NULL, facebook VARCHAR(255) NULL, twitter VARCHAR(255) NULL,image VARCHAR(255) NULL, enabled INTEGER(1) NOT NULL DEFAULT 0);";
    private static final String TABLE_PLACES = "CREATE TABLE IF NOT EXISTS places(id INTEGER NOT NULL PRIMARY KEY,name VARCHAR(255) COLLATE LOCALIZED NOT NULL, description TEXT NULL, address VARCHAR(255) NOT NULL, lat FLOAT(40) NOT NULL DEFAULT 0.0, lng FLOAT(40) NOT NULL DEFAULT 0.0, phone VARCHAR(20) NOT NULL,image VARCHAR(255) NULL);";
    /**
     * Each text field is stored twice, with _es and _ca suffixes, so one row serves both
     * languages. AUTOINCREMENT never reuses the id of a deleted row.
     */
    private static final String TABLE_EVENTS = "CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, title_es VARCHAR(255) NOT NULL, body_es TEXT NOT NULL, type_es VARCHAR(255) NOT NULL,  title_ca VARCHAR(255) NOT NULL, body_ca TEXT NOT NULL, type_ca VARCHAR(255) NOT NULL,  publish_at DATETIME, created_at DATETIME, modified_at DATETIME, start_date DATETIME NOT NULL, end_date DATETIME NULL, lat FLOAT(40) NOT NULL DEFAULT 0.0, lng FLOAT(40) NOT NULL DEFAULT 0.0, place VARCHAR(255) NOT NULL, address VARCHAR(255) NOT NULL,  image VARCHAR(255) NULL, thumbnail VARCHAR(255) NULL, permalink VARCHAR(255) NOT NULL, status INTEGER(1) NOT NULL DEFAULT 1)";
    private static final String TABLE_EDICTS = "CREATE TABLE IF NOT EXISTS edicts (id INTEGER PRIMARY KEY AUTOINCREMENT, title_es VARCHAR(255) NOT NULL, body_es TEXT NOT NULL, subtitle_es TEXT NOT NULL, title_ca VARCHAR(255) NOT NULL, body_ca TEXT NOT NULL, subtitle_ca TEXT NOT NULL, publish_at DATETIME, created_at DATETIME, modified_at DATETIME, image VARCHAR(255) NULL, thumbnail VARCHAR(255) NULL,permalink VARCHAR(255) NOT NULL, status INTEGER(1) NOT NULL DEFAULT 1)";
    private static final String TABLE_CONTENTS = "CREATE TABLE IF NOT EXISTS contents (id INTEGER PRIMARY KEY AUTOINCREMENT, title_es VARCHAR(255) NOT NULL, body_es TEXT NOT NULL, title_ca VARCHAR(255) NOT NULL, body_ca TEXT NOT NULL, publish_at DATETIME, created_at DATETIME, modified_at DATETIME, image VARCHAR(255) NULL, thumbnail VARCHAR(255) NULL, position INTEGER NOT NULL, permalink VARCHAR(255) NOT NULL, status INTEGER(1) NOT NULL DEFAULT 1)";
    /**
     * Join table between contents and contents_categories, keyed on the pair so links cannot
     * repeat.
     */
    private static final String TABLE_CONTENTS_CATEGORY = "CREATE TABLE IF NOT EXISTS content_category(id_content INTEGER NOT NULL, id_category INTEGER NOT NULL, PRIMARY KEY(id_content,id_category));";
    private static final String TABLE_CONTENTS_CATEGORIES = "CREATE TABLE IF NOT EXISTS contents_categories(id INTEGER NOT NULL PRIMARY KEY, name_cat VARCHAR(255) COLLATE LOCALIZED NOT NULL, name_esp VARCHAR(255) COLLATE LOCALIZED NOT NULL, icon varchar(255) NULL);";
    /**
     * parent_id defaults to 0, which is what a row gets when no parent is given. position and
     * status also default to 0.
     */
    private static final String TABLE_MOBILITY_INFORMATION = "CREATE TABLE IF NOT EXISTS mobility_information(id INTEGER NOT NULL PRIMARY KEY, parent_id INTEGER(11) NULL DEFAULT 0, name_ca VARCHAR(255) COLLATE LOCALIZED NOT NULL, name_es VARCHAR(255) COLLATE LOCALIZED NOT NULL, description_ca TEXT COLLATE LOCALIZED NOT NULL, description_es TEXT COLLATE LOCALIZED NOT NULL, type INTEGER(1) NOT NULL DEFAULT '0', image VARCHAR(255) NULL, thumbnail VARCHAR(255) NULL, created_at DATETIME, modified_at DATETIME, position INTEGER(10) NOT NULL DEFAULT '0', status INTEGER(1) NOT NULL DEFAULT 0);";
    private static final String TABLE_NEWS = "CREATE TABLE IF NOT EXISTS news (id INTEGER PRIMARY KEY AUTOINCREMENT, title_es VARCHAR(255) NOT NULL, body_es TEXT NOT NULL, title_ca VARCHAR(255) NOT NULL, body_ca TEXT NOT NULL, publish_at DATETIME, created_at DATETIME, modified_at DATETIME, image VARCHAR(255) NULL, thumbnail VARCHAR(255) NULL, position INTEGER NOT NULL, permalink VARCHAR(255) NOT NULL, status INTEGER(1) NOT NULL DEFAULT 1)";
    /**
     * Unlike the other tables, these three organization tables have no IF NOT EXISTS, so running
     * onCreate while they already exist throws.
     */
    private static final String TABLE_ORGANIZATIONS_CATEGORIES = "CREATE TABLE organization_categories(id INTEGER NOT NULL PRIMARY KEY, name VARCHAR(255) COLLATE LOCALIZED NOT NULL, icon varchar(255) NULL);";
    /**
     * Join table between organizations and organization_categories, keyed on the pair so links
     * cannot repeat.
     */
    private static final String TABLE_ORGANIZATIONS_CATEGORY = "CREATE TABLE organization_category(id_organization INTEGER NOT NULL, id_category INTEGER NOT NULL, PRIMARY KEY(id_organization,id_category));";
    private static final String TABLE_ORGANIZATIONS = "CREATE TABLE organizations(id INTEGER NOT NULL PRIMARY KEY,name VARCHAR(255) COLLATE LOCALIZED NOT NULL, description TEXT NULL, address VARCHAR(255) NOT NULL, lat FLOAT(40) NOT NULL DEFAULT 0.0, lng FLOAT(40) NOT NULL DEFAULT 0.0, phone VARCHAR(20) NOT NULL,email VARCHAR(255) NULL, website VARCHAR(255) NULL, facebook VARCHAR(255) NULL, twitter VARCHAR(255) NULL,image VARCHAR(255) NULL, enabled INTEGER(1) NOT NULL DEFAULT 0);";

    /**
     * The value as an SQL literal for the statements the models build, apostrophes kept; null
     * becomes SQL NULL.
     */
    public static String sqlText(String value) {
        // sqlEscapeString wraps the value in single quotes and doubles any apostrophe inside it,
        // so it's becomes 'it''s'. NULL is returned unquoted so that it reads as the SQL keyword,
        // not as text.
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }
}
