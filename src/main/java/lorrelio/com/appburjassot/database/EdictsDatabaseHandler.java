package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.models.Edicts.Edict;

/**
 * Local store for edicts in the "edicts" table. Rows are matched by their int id, and only rows
 * with status 1 are returned as a list.
 */
public class EdictsDatabaseHandler {

    /**
     * Database handler (only 1 per app)
     */
    private static EdictsDatabaseHandler instance;
    private DataBase database;

    /**
     * Get database handler instance.
     *
     * @return EdictsDatabaseHandler
     */
    public static EdictsDatabaseHandler getInstance(Context context) {

        // Check if instance was created
        if (instance == null) instance = new EdictsDatabaseHandler(context);

        // Return instance
        return instance;
    }

    /**
     * Private constructor,
     * prevents from instantiating the object from other part of the app.
     */
    private EdictsDatabaseHandler(Context context) {
        database = DataBase.getInstance(context);
    }

    /**
     * Clear all edicts from database
     */
    public void clearEdicts() {

        // Clear
        database.exec("DELETE FROM edicts");
    }

    /**
     * Create edict in database
     *
     * @param edictToInsert edict
     */
    public void insertEdictIntoDatabase(Edict edictToInsert) {

        // A failed insert is logged and swallowed, so insertEdicts carries on with the next edict.
        // The caller gets no sign that this row is missing.
        try {
            // Get sql
            String sql = edictToInsert.toSQL();

            // Insert into database
            database.exec(sql);

        } catch (Exception ex) {

            // String.valueOf turns a null exception message into the text "null", so the log call
            // always gets a string.
            Log.d("DEBUG", String.valueOf(ex.getMessage()));

        }
    }

    /**
     * Insert edicts into database
     *
     * @param edicts edicts
     */
    public boolean insertEdicts(List<Edict> edicts) {

        // Sync step. A null list does nothing. Statuses 0, 2, 3 and 4 mean the row must not be
        // stored, so any stored copy is deleted. Any other status is written as an update when the
        // id is already stored, otherwise as an insert, so an id never gets a second row from
        // here. The return value is true whatever happened to each row.
        if (edicts != null) {

            // Iterate edicts
            for (Edict edict : edicts) {

                // Check that is visible (not 0, 2, 3 or 4)
                if (edict.getStatus() != 0 && edict.getStatus() != 2 && edict.getStatus() != 3 && edict.getStatus() != 4) {

                    // Check if exits on db
                    if (existsEdictInDatabase(edict.getId())) {

                        // Check edict status, if 3 (deleted) => delete in db.
                        if (edict.getStatus() == 3)
                            deleteEdict(edict.getId());
                        else
                            updateEdict(edict);

                    } else {

                        // Insert edict
                        insertEdictIntoDatabase(edict);
                    }
                } else {

                    // Edict not visible, so remove it if exists.
                    if (existsEdictInDatabase(edict.getId()))
                        deleteEdict(edict.getId());

                }

            }
        }

        // Return
        return true;
    }

    /**
     * Delete edict by id
     *
     * @param id id
     */
    private void deleteEdict(int id) {
        // Get sql
        String sql = "DELETE FROM edicts WHERE id='" + id + "'";
        // id is an int, so the quoted value in the WHERE clause is always a plain number.
        database.exec(sql);
    }

    /**
     * Update edict information
     *
     * @param edict edict
     */
    private void updateEdict(Edict edict) {

        // Get sql
        String sql = edict.toSQLUpdate();

        // Execute query
        database.exec(sql);
    }

    /**
     * Check if edict was inserted on database.
     *
     * @param id edict id
     * @return boolean
     */
    private boolean existsEdictInDatabase(int id) {

        // Query
        String query = "SELECT COUNT(*) as mcount FROM edicts WHERE id='" + id + "'";

        // COUNT(*) always yields exactly one row. The checks below only matter if the cursor
        // itself is missing.
        Cursor c = database.query(query);

        boolean exists = false;

        if (c != null) {

            if (c.moveToFirst())
                exists = c.getInt(0) > 0;

            // Close cursor
            c.close();
        }

        // Return
        return exists;
    }

    /**
     * Get all edicts from DB
     */
    public ArrayList<Edict> getAllEdicts() {

        // List
        ArrayList<Edict> edicts = new ArrayList<Edict>();

        // Query
        String query = "SELECT * FROM edicts  WHERE status='1' ORDER BY publish_at DESC";

        // Execute query
        Cursor c = database.query(query);

        // Control empty or nulls
        if (c != null) {

            // Only status 1 rows are listed, newest publish_at first. The result is an empty list
            // when nothing matches or the cursor is null.
            if (c.moveToFirst()) {

                do {

                    // Create edict
                    Edict edict = new Edict();

                    // Set attributes
                    edict.setId(c.getInt(0));
                    // Fields are read by position from SELECT *, so indexes 0 to 13 must follow
                    // the column order of the edicts table. getEdict repeats the same mapping.
                    edict.setTitle_es(c.getString(1));
                    edict.setBody_es(c.getString(2));
                    edict.setSubtitle_es(c.getString(3));
                    edict.setTitle_ca(c.getString(4));
                    edict.setBody_ca(c.getString(5));
                    edict.setSubtitle_ca(c.getString(6));
                    edict.setPublish_at(c.getString(7));
                    edict.setCreated_at(c.getString(8));
                    edict.setModified_at(c.getString(9));
                    edict.setImage(c.getString(10));
                    edict.setThumbnail(c.getString(11));
                    edict.setPermalink(c.getString(12));
                    edict.setStatus(c.getInt(13));

                    // Add edict to list
                    edicts.add(edict);

                } while (c.moveToNext());

            }

            // Close cursor
            c.close();
        }


        // Return edicts from database
        return edicts;
    }

    /**
     * Get edict
     *
     * @param id edict id
     * @return edict
     */
    public Edict getEdict(int id) {

        // Edict instance
        Edict edict = new Edict();

        // Query
        String query = "SELECT * FROM edicts WHERE id='" + id + "' ";

        // Execute query
        Cursor c = database.query(query);

        // Check that the query return a valid edict

        if (c != null) {

            // When no row has this id, an empty Edict with default fields is returned, never null.
            // Status is not filtered here, unlike getAllEdicts.
            if (c.moveToFirst()) {

                // Get information
                edict.setId(c.getInt(0));
                edict.setTitle_es(c.getString(1));
                edict.setBody_es(c.getString(2));
                edict.setSubtitle_es(c.getString(3));
                edict.setTitle_ca(c.getString(4));
                edict.setBody_ca(c.getString(5));
                edict.setSubtitle_ca(c.getString(6));
                edict.setPublish_at(c.getString(7));
                edict.setCreated_at(c.getString(8));
                edict.setModified_at(c.getString(9));
                edict.setImage(c.getString(10));
                edict.setThumbnail(c.getString(11));
                edict.setPermalink(c.getString(12));
                edict.setStatus(c.getInt(13));

            }

            // Close cursor
            c.close();
        }


        // Return edict
        return edict;
    }

    /**
     * Check if the database have edicts.
     *
     * @return boolean
     */
    public boolean haveEdicts() {

        // Default -> false
        boolean result = false;

        // Query
        String queryCount = "SELECT COUNT(*) as mcount FROM edicts";

        // Execute query
        Cursor cursor = database.query(queryCount);

        // Counts every row whatever its status, so this can be true while getAllEdicts returns an
        // empty list.
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                result = (cursor.getInt(0) > 0);

            }

            // Close cursor
            cursor.close();
        }

        // Return
        return result;
    }
}
