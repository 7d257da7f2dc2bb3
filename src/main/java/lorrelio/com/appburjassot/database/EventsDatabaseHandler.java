package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lorrelio.com.appburjassot.models.Events.Event;
import lorrelio.com.appburjassot.utils.DateUtils;

/**
 * Local store for events in the "events" table. getAllEvents returns display rows, with header
 * entries (id -1, isHeader true) mixed in before each group.
 */
public class EventsDatabaseHandler {

    /**
     * Database handler (only 1 per app)
     */
    private static EventsDatabaseHandler instance;
    private DataBase database;

    /**
     * Get database handler instance.
     *
     * @return EventsDatabaseHandler
     */
    public static EventsDatabaseHandler getInstance(Context context) {

        // Check if instance was created
        if (instance == null) instance = new EventsDatabaseHandler(context);

        // Return instance
        return instance;
    }

    /**
     * Private constructor,
     * prevents from instantiating the object from other part of the app.
     */
    private EventsDatabaseHandler(Context context) {
        database = DataBase.getInstance(context);
    }

    /**
     * Clear all events from database
     */
    public void clearEvents() {

        // Clear
        database.exec("DELETE FROM events");
    }

    /**
     * Create Event in database
     *
     * @param evt evt
     */
    public void insertEventIntoDatabase(Event evt) {

        // A failed insert is logged and swallowed, so insertEvents carries on with the next event.
        try {
            // Get sql
            String sql = evt.toSQL();

            // Insert into database
            database.exec(sql);

        } catch (Exception ex) {

            Log.d("DEBUG", String.valueOf(ex.getMessage()));

        }


    }

    /**
     * Insert events into database
     *
     * @param events events
     */
    public void insertEvents(List<Event> events) {

        // A null list does nothing. Statuses 0, 2 and 3 remove a stored copy. Unlike news and
        // edicts, status 4 is kept here. Any other status updates an existing id or inserts a new
        // one.
        if (events != null) {

            // Iterate events
            for (Event e : events) {

                // Check that is visible (not 0, 2 or 3)
                if (e.getStatus() != 0 && e.getStatus() != 2 && e.getStatus() != 3) {

                    // Check if exits on db
                    if (existsEventInDatabase(e.getId())) {

                        updateEvent(e);

                    } else {

                        // Insert event
                        insertEventIntoDatabase(e);
                    }
                } else {

                    // Event not visible, so remove it if exists.
                    if (existsEventInDatabase(e.getId()))
                        deleteEvent(e.getId());

                }

            }
        }
    }

    /**
     * Delete Event
     *
     * @param id event
     */
    private void deleteEvent(int id) {

        // Get sql
        String sql = "DELETE FROM events WHERE id='" + id + "'";

        // Execute
        database.exec(sql);

    }

    /**
     * Update event information
     *
     * @param evt evt
     */
    private void updateEvent(Event evt) {

        // Get sql
        String sql = evt.toSQLUpdate();

        // Execute query
        database.exec(sql);
    }

    /**
     * Check if event was inserted on database.
     *
     * @param id id
     * @return boolean
     */
    private boolean existsEventInDatabase(int id) {

        // Query
        String query = "SELECT COUNT(*) as mcount FROM events WHERE id='" + id + "'";


        // Execute query
        Cursor c = database.query(query);

        boolean exists = false;

        if (c != null) {

            if (c.moveToFirst())
                if (c.getInt(0) > 0) {

                    exists = true;

                } else {

                    exists = false;

                }

            // Close cursor
            c.close();
        }


        // Return
        return exists;
    }

    /**
     * Get all events from Database
     */
    public ArrayList<Event> getAllEvents() {


        // "Now" is read in the Europe/Berlin zone and formatted as "yyyy-MM-dd HH:mm:ss", the text
        // layout the queries compare start_date and end_date against. String comparison orders
        // these only because the layout is fixed-width with the largest unit first.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The formatter must use the calendar's zone. Otherwise the millis would be printed in the
        // device's default zone.
        sdf.setTimeZone(today.getTimeZone());

        // now and startDateString hold the same instant. They are used as the split point between
        // active and future events.
        String now = sdf.format(today.getTimeInMillis());
        String startDateString = sdf.format(today.getTimeInMillis());
        today.add(Calendar.HOUR, 4);
        sdf.format(today.getTimeInMillis());


        // List
        ArrayList<Event> events = new ArrayList<Event>();


        /**
         * Active events
         */

        // Query
        String query = "SELECT * FROM events WHERE (start_date<'" + startDateString + "') AND ( (end_date IS NOT NULL) AND (end_date>='" + now + "') ) AND status='1'  ORDER BY end_date ASC";

        // Execute query
        Cursor c = database.query(query);

        // Control empty or nulls
        if (c != null) {

            // Active events have started before now and have not yet ended. Rows with a null
            // end_date are never active. The header is only added when at least one active row
            // exists, and rows come soonest-ending first.
            if (c.moveToFirst()) {

                // Header element (Active events)
                Event aux = new Event();
                aux.setIsHeader(true);
                // Headers carry id -1 and only titles.
                aux.setId(-1);
                aux.setTitle_es("Eventos en activo");
                aux.setTitle_ca("Esdeveniments en actiu");
                events.add(aux);

                do {

                    // Create event
                    Event evt = new Event();

                    // Set attributes
                    evt.setId(c.getInt(0));
                    // Fields are read by position from SELECT *, so indexes 0 to 19 must follow
                    // the column order of the events table. The same mapping appears for future
                    // events and in getEvent.
                    evt.setTitle_es(c.getString(1));
                    evt.setBody_es(c.getString(2));
                    evt.setType_es(c.getString(3));
                    evt.setTitle_ca(c.getString(4));
                    evt.setBody_ca(c.getString(5));
                    evt.setType_ca(c.getString(6));
                    evt.setPublish_at(c.getString(7));
                    evt.setCreated_at(c.getString(8));
                    evt.setModified_at(c.getString(9));
                    evt.setStart_date(c.getString(10));
                    evt.setEnd_date(c.getString(11));
                    evt.setLat(c.getDouble(12));
                    evt.setLng(c.getDouble(13));
                    evt.setPlace(c.getString(14));
                    evt.setAddress(c.getString(15));
                    evt.setImage(c.getString(16));
                    evt.setThumbnail(c.getString(17));
                    evt.setPermalink(c.getString(18));
                    evt.setStatus(c.getInt(19));
                    // isActive comes from which query returned the row, not from the row's own
                    // data.
                    evt.setIsActive(true);

                    // Add event to list
                    events.add(evt);

                } while (c.moveToNext());

            }

            // Close cursor
            c.close();
        }


        /**
         * Future events
         */

        // Header element (Future events)
        Event aux = new Event();
        // The future header is added before its query so it sits right ahead of its rows. It is
        // removed again below if none follow.
        aux.setIsHeader(true);
        aux.setTitle_es("Próximos eventos");
        aux.setTitle_ca("Pròxims esdeveniments");
        aux.setId(-1);
        
        // Add element
        events.add(aux);

        // Query
        query = "SELECT * FROM events WHERE (start_date>='" + startDateString + "') AND status='1' ORDER BY start_date ASC";

        // Execute query
        c = database.query(query);

        // Future events start at or after now, earliest first, whatever their end_date. An event
        // that started before now and has already ended, or has no end_date, appears in neither
        // group.
        boolean hasContent = false;

        // Control empty or nulls
        if (c != null) {

            if (c.moveToFirst()) {

                do {

                    // Create event
                    Event evt = new Event();

                    // Set attributes
                    evt.setId(c.getInt(0));
                    evt.setTitle_es(c.getString(1));
                    evt.setBody_es(c.getString(2));
                    evt.setType_es(c.getString(3));
                    evt.setTitle_ca(c.getString(4));
                    evt.setBody_ca(c.getString(5));
                    evt.setType_ca(c.getString(6));
                    evt.setPublish_at(c.getString(7));
                    evt.setCreated_at(c.getString(8));
                    evt.setModified_at(c.getString(9));
                    evt.setStart_date(c.getString(10));
                    evt.setEnd_date(c.getString(11));
                    evt.setLat(c.getDouble(12));
                    evt.setLng(c.getDouble(13));
                    evt.setPlace(c.getString(14));
                    evt.setAddress(c.getString(15));
                    evt.setImage(c.getString(16));
                    evt.setThumbnail(c.getString(17));
                    evt.setPermalink(c.getString(18));
                    evt.setStatus(c.getInt(19));
                    evt.setIsActive(false);

                    // Add event to list
                    events.add(evt);
                    hasContent = true;

                } while (c.moveToNext());

            }

            // Close cursor
            c.close();
        }

        // No future events: drop their header
        if (!hasContent) {

            // The header is the last element at this point, because nothing was added after it.
            events.remove(events.size() - 1);

        }

        // Return events from database
        return events;
    }

    /**
     * Get event
     *
     * @param id event id
     *
     * @return event
     */
    public Event getEvent(int id) {

        // Event instance
        Event evt = new Event();

        // Query
        String query = "SELECT * FROM events WHERE id='" + id + "' ";

        // Execute query
        Cursor c = database.query(query);

        // Check that the query return a valid event

        if (c != null) {

            // When no row has this id, an empty Event is returned, never null. Status is not
            // filtered here.
            if (c.moveToFirst()) {

                // Get information
                evt.setId(c.getInt(0));
                evt.setTitle_es(c.getString(1));
                evt.setBody_es(c.getString(2));
                evt.setType_es(c.getString(3));
                evt.setTitle_ca(c.getString(4));
                evt.setBody_ca(c.getString(5));
                evt.setType_ca(c.getString(6));
                evt.setPublish_at(c.getString(7));
                evt.setCreated_at(c.getString(8));
                evt.setModified_at(c.getString(9));
                evt.setStart_date(c.getString(10));
                evt.setEnd_date(c.getString(11));
                evt.setLat(c.getDouble(12));
                evt.setLng(c.getDouble(13));
                evt.setPlace(c.getString(14));
                evt.setAddress(c.getString(15));
                evt.setImage(c.getString(16));
                evt.setThumbnail(c.getString(17));
                evt.setPermalink(c.getString(18));
                evt.setStatus(c.getInt(19));


                // Active or passive
                try {
                    // Both values go through the same formatter, so its zone cancels out. isActive
                    // becomes true only when start_date is strictly before now, and end_date is
                    // not checked, unlike in getAllEvents. A null or unparsable date leaves
                    // isActive at its default.
                    SimpleDateFormat start_date_form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date startDate = start_date_form.parse(evt.getStart_date());
                    String now_str = DateUtils.getDateTimeNow();
                    Date now_fixed = start_date_form.parse(now_str);
                    if(startDate.compareTo(now_fixed) < 0) {
                        evt.setIsActive(true);
                    }
                } catch (Exception e) {
                }
            }

            // Close cursor
            c.close();
        }


        // Return event
        return evt;
    }

    /**
     * Check if the database have events.
     *
     * @return boolean
     */
    public boolean haveEvents() {

        // Default -> false
        boolean result = false;

        // Query
        String queryCount = "SELECT COUNT(*) as mcount FROM events";

        // Execute query
        Cursor cursor = database.query(queryCount);

        // Counts every row, including those getAllEvents never lists.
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
