/*
 * Stores and reads notifications in the notification table of the shared DataBase, through one
 * lazily created instance. Inserts take their SQL from each Notification's own toSQL, reads map
 * the six selected columns back onto a new Notification per row, and lookups and deletes build
 * their SQL by concatenating the integer id.
 */
package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.models.Notification.Notification;

public class NotificationDatabaseHandler {

    /*-- INSTANCE --*/
    private static NotificationDatabaseHandler instance;

    /**
     * The first call creates the handler with the Context given then; every later call returns
     * that same handler and ignores its Context.
     */
    public static NotificationDatabaseHandler getInstance(Context context){
        if (instance == null){
            instance = new NotificationDatabaseHandler(context);
        }
        return instance;
    }


    /*-- DATABASE --*/
    private DataBase database;

    private NotificationDatabaseHandler(Context context){
        database = DataBase.getInstance(context);
    }


    /*-- METHODS --*/
    public boolean existsNotification(int notification){
        String sql = "SELECT id FROM notification WHERE id='" + notification + "'";
        Cursor cursor = database.query(sql);
        boolean aux = false;
        if (cursor != null){
            // The stored id must also be above zero, so a row with id 0 or a negative id still
            // reports false.
            if (cursor.moveToFirst() && cursor.getInt(0) > 0){
                aux = true;
            }
            cursor.close();
        }
        return aux;
    }


    /**
     * Any exception from toSQL or the exec is logged and swallowed, so the caller gets no signal
     * that the row was not stored.
     */
    public void insertNotificationIntoDatabase(Notification notification) {
        try {
            String sql = notification.toSQL();
            database.exec(sql);
        }
        catch(Exception e)
        {
            Log.d("DEBUG", String.valueOf(e.getMessage()));
        }
    }


    /**
     * A null list does nothing; because each insert catches its own failure, one bad notification
     * does not stop the rest.
     */
    public void insertNotifications(List<Notification> aux){
        if (aux != null){
            for (Notification x : aux){
                insertNotificationIntoDatabase(x);
            }
        }
    }


    public List<Notification> getNotifications(){
        List<Notification> aux = new ArrayList<>();
        // Newest first: rows sort by the date part of sent, then by its time part; a sent value
        // SQLite's date functions cannot parse yields NULL and sorts after all others.
        String sql = "SELECT id,title,content,data,sign,sent FROM notification ORDER BY DATE(sent) DESC, TIME(sent) DESC";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Notification notification = new Notification();
                    notification.setCod(cursor.getInt(0));
                    notification.setTitle(cursor.getString(1));
                    notification.setContent(cursor.getString(2));
                    notification.setDate(cursor.getString(3));
                    notification.setSign(cursor.getString(4));
                    notification.setSent(cursor.getString(5));
                    aux.add(notification);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return aux;
    }

    public void clearNotifications(){
        String sql = "DELETE FROM notification;";
        database.exec(sql);
    }


    public void deleteItem(int id){
        String sql = "DELETE FROM notification WHERE id='" + id + "'";
        database.exec(sql);
    }

    /**
     * Returns sent of the newest row under the same ordering as getNotifications, or an empty
     * string when the table is empty.
     */
    public String getLastNotificationDate(){
        String aux = "";
        String sql = "SELECT sent FROM notification ORDER BY DATE(sent) DESC, TIME(sent) DESC LIMIT 1";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                aux = cursor.getString(0);
            }
            cursor.close();
        }
        return aux;
    }


}
