package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.models.Incidence.Incidence;
import lorrelio.com.appburjassot.models.Incidence.IncidenceHistory;

/**
 * Local store for incidences (table "incidence", keyed by cod) and their history lines (table
 * "incidence_history", linked by incidence_id = cod). Inserts and updates here are not wrapped in
 * try/catch, so exceptions from building or running the SQL reach the caller.
 */
public class IncidenceDatabaseHandler {

    /**
     * Database handler (only 1 per app)
     */
    private static IncidenceDatabaseHandler instance;
    private DataBase database;

    /**
     * Get database handler instance.
     *
     * @return IncidenceDatabaseHandler
     */
    public static IncidenceDatabaseHandler getInstance(Context context) {

        // Check if instance was created
        if (instance == null) instance = new IncidenceDatabaseHandler(context);

        // Return instance
        return instance;
    }

    /**
     * Private constructor,
     * prevents from instantiating the object from other part of the app.
     *
     * @param context context
     */
    private IncidenceDatabaseHandler(Context context) {
        database = DataBase.getInstance(context);
    }

    /**
     * Check if the database have the incidence.
     *
     * @return boolean
     */
    public boolean existsIncidence(int cod) {

        // Query
        String queryCount = "SELECT cod FROM incidence WHERE cod='" + cod + "'";

        // Execute query
        Cursor cursor = database.query(queryCount);

        // Only whether a row exists matters. The cursor is closed on both the found and the
        // not-found path.
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                cursor.close();
                return true;

            }

            // Close cursor
            cursor.close();
        }

        // Return
        return false;
    }

    /**
     * Clear all incidence history related with the incidence
     *
     * @param incidence_id incidence id
     */
    public void clearIncidenceHistoryForIncidence(int incidence_id) {

        // Clear
        String query = "DELETE FROM incidence_history WHERE incidence_id='" + incidence_id + "'";

        // Execute query
        database.exec(query);

    }

    /**
     * Create incidence in database
     *
     * @param incidence incidence
     */
    public void insertIncidence(Incidence incidence) {

        // Get sql
        String sql = incidence.getSQLInsert();

        // Insert into database
        database.exec(sql);

    }

    /**
     * Update incidence information
     *
     * @param incidence incidence
     */
    public void updateIncidenceInformation(Incidence incidence) {

        // Get sql
        String sql = incidence.getSQLUpdate();

        // Update in database
        database.exec(sql);

    }

    /**
     * Deleting incidence
     *
     * @param cod incidence id
     */
    public void deleteIncidence(int cod) {

        // Delete incidence
        String query = "DELETE FROM incidence WHERE cod='" + cod + "'";
        // History lines are keyed by the incidence's cod, so the same value removes them.
        database.exec(query);

        // Delete incidence history lines
        query = "DELETE FROM incidence_history WHERE incidence_id='" + cod + "'";
        database.exec(query);

    }

    /**
     * Clear all incidences
     */
    public void clearIncidences() {

        // Incidences
        String query = "DELETE FROM incidence";
        // Both tables are cleared, so no history line is left for a removed incidence.
        database.exec(query);

        // Incidence history lines
        query = "DELETE FROM incidence_history";
        database.exec(query);

    }

    /**
     * Create incidence history line in database
     *
     * @param incidenceHistory incidence history line
     */
    public void insertIncidenceHistory(IncidenceHistory incidenceHistory) {

        // Get sql
        String sql = incidenceHistory.getInsertSQL();

        // Insert into database
        database.exec(sql);

    }

    /**
     * Get the incidence
     *
     * @param cod incidence id
     */
    public Incidence getIncidence(int cod) {

        // Incidence
        Incidence incidence = null;

        // Query
        String query = "SELECT * FROM incidence WHERE cod='" + cod + "'";

        // Execute query
        Cursor c = database.query(query);

        // Control empty or nulls
        if (c != null) {

            // Returns null when no incidence has this cod, unlike the other handlers' getters,
            // which return an empty object.
            if (c.moveToFirst()) {

                incidence = new Incidence();

                // Set attributes
                incidence.setCod(c.getInt(0));
                // Fields are read by position from SELECT *, so indexes 0 to 16 must follow the
                // column order of the incidence table. getIncidences uses the same mapping.
                incidence.setStatus(c.getInt(1));
                incidence.setSubstatus(c.getInt(2));
                incidence.setCategory(c.getString(3));
                incidence.setCategory_id(c.getInt(4));
                incidence.setSubcategory(c.getString(5));
                incidence.setSubacategory_id(c.getInt(6));
                incidence.setAddress(c.getString(7));
                incidence.setLat(c.getDouble(8));
                incidence.setLon(c.getDouble(9));
                incidence.setCreation_date(c.getString(10));
                incidence.setEdition_date(c.getString(11));
                incidence.setModified_at(c.getString(12));
                incidence.setClose_date(c.getString(13));
                incidence.setUser_id(c.getInt(14));
                incidence.setImage(c.getString(15));
                incidence.setThumbnail(c.getString(16));

            }

            // Close cursor
            c.close();
        }

        // History is loaded only for a found incidence. It is set to an empty list, never null,
        // when there are no lines. Lines are ordered by status, then by the day part of sent (DATE
        // drops the time), so lines with equal status on the same day have no fixed order.
        if (incidence != null) {

            // Incidence history
            List<IncidenceHistory> incidenceList = new ArrayList<>();

            // Query
            query = "SELECT incidence_id, status, substatus, content, created_at, sent FROM incidence_history WHERE incidence_id='" + incidence.getCod() + "' ORDER BY status ASC, DATE(sent) ASC";

            // Execute query
            c = database.query(query);

            // Control empty or nulls
            if (c != null) {

                if (c.moveToFirst()) {

                    do {

                        // Create history line
                        IncidenceHistory inc = new IncidenceHistory();

                        // Set attributes
                        inc.setIncidence_id(c.getInt(0));
                        // Indexes follow the explicit column list of this SELECT, not the table
                        // layout.
                        inc.setStatus(c.getInt(1));
                        inc.setSubstatus(c.getInt(2));
                        inc.setContent(c.getString(3));
                        inc.setDate(c.getString(4));
                        inc.setSent(c.getString(5));

                        // Add line to list
                        incidenceList.add(inc);

                    } while (c.moveToNext());

                }

                // Close cursor
                c.close();
            }

            // Set lines
            incidence.setInc_historial_lines(incidenceList);
        }

        // Return
        return incidence;
    }

    /**
     * Get incidences from Database
     *
     * @param user_id user id
     */
    public ArrayList<Incidence> getIncidences(int user_id) {

        // List
        ArrayList<Incidence> incidences = new ArrayList<Incidence>();

        // Query
        String query = "SELECT * FROM incidence WHERE user_id='" + user_id + "' ORDER BY cod DESC";

        // Execute query
        Cursor c = database.query(query);

        // Control empty or nulls
        if (c != null) {

            // Incidences of one user, highest cod first. The result is an empty list when there
            // are none.
            if (c.moveToFirst()) {

                do {

                    // Create incidence
                    Incidence inc = new Incidence();

                    // Set attributes
                    inc.setCod(c.getInt(0));
                    inc.setStatus(c.getInt(1));
                    inc.setSubstatus(c.getInt(2));
                    inc.setCategory(c.getString(3));
                    inc.setCategory_id(c.getInt(4));
                    inc.setSubcategory(c.getString(5));
                    inc.setSubacategory_id(c.getInt(6));
                    inc.setAddress(c.getString(7));
                    inc.setLat(c.getDouble(8));
                    inc.setLon(c.getDouble(9));
                    inc.setCreation_date(c.getString(10));
                    inc.setEdition_date(c.getString(11));
                    inc.setModified_at(c.getString(12));
                    inc.setClose_date(c.getString(13));
                    inc.setUser_id(c.getInt(14));
                    inc.setImage(c.getString(15));
                    inc.setThumbnail(c.getString(16));

                    // Add incidence to list
                    incidences.add(inc);

                } while (c.moveToNext());

            }

            // Close cursor
            c.close();
        }

        // One history query runs per incidence, so the cost grows with the number returned. Each
        // incidence gets its own list, empty when it has no lines.
        if (incidences.size() > 0) {

            for (Incidence inc : incidences) {

                // Incidence history
                List<IncidenceHistory> incidenceList = new ArrayList<>();

                // Query
                query = "SELECT incidence_id, status, substatus, content, created_at, sent FROM incidence_history WHERE incidence_id='" + inc.getCod() + "' ORDER BY status ASC, DATE(sent) ASC";

                // Execute query
                c = database.query(query);

                // Control empty or nulls
                if (c != null) {

                    if (c.moveToFirst()) {

                        do {

                            // Create history line
                            IncidenceHistory incidence = new IncidenceHistory();

                            // Set attributes
                            incidence.setIncidence_id(c.getInt(0));
                            incidence.setStatus(c.getInt(1));
                            incidence.setSubstatus(c.getInt(2));
                            incidence.setContent(c.getString(3));
                            incidence.setDate(c.getString(4));
                            incidence.setSent(c.getString(5));

                            // Add line to list
                            incidenceList.add(incidence);

                        } while (c.moveToNext());

                    }

                    // Close cursor
                    c.close();
                }

                inc.setInc_historial_lines(incidenceList);
            }

        }

        // Return
        return incidences;
    }

    /**
     * Update incidence history information
     *
     * @param incidenceHistory incidence history
     */
    public void updateIncidenceHistory(IncidenceHistory incidenceHistory) {

        // Get sql
        String sql = incidenceHistory.getUpdateSQL();

        // Update in database
        database.exec(sql);

    }


}
