/*
 * Stores and reads places in the places table of the shared DataBase through one lazily created
 * instance. Inserts take their SQL from Place.toSQL, and every reader maps columns 0 to 7 of a row
 * by position onto a new Place, so the table must keep id, name, description, address, lat, lng,
 * phone and image in that order.
 */
package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.models.Places.Place;

public class PlaceDatabaseHandler {
    /*-- INSTANCE --*/
    private static PlaceDatabaseHandler instance;

    /**
     * The first call fixes the Context used; later calls return the same handler and ignore
     * theirs.
     */
    public static PlaceDatabaseHandler getInstance(Context context){
        if (instance == null){
            instance = new PlaceDatabaseHandler(context);
        }
        return instance;
    }


    /*-- DATABASE --*/
    private DataBase database;

    private PlaceDatabaseHandler(Context context){
        database = DataBase.getInstance(context);
    }


    /*-- METHODS --*/
    public void clearPlaces(){
        // Removes every place row; havePlaces then reports false until places are inserted again.
        String sql = "DELETE FROM places";
        database.exec(sql);
    }



    /**
     * Ids of 0 or below read as absent.
     */
    public boolean existsPlace(int id){
        String sql = "SELECT id FROM places WHERE id='" + id + "'";
        Cursor cursor = database.query(sql);
        boolean aux = false;
        if (cursor != null){
            if (cursor.moveToFirst() && cursor.getInt(0) > 0){
                aux = true;
            }
            cursor.close();
        }
        return aux;
    }



    /**
     * Failures are logged and swallowed.
     */
    public void insertPlaceIntoDatabase(Place place) {
        try {
            String sql = place.toSQL();
            database.exec(sql);
        }
        catch(Exception e)
        {
            Log.d("DEBUG", String.valueOf(e.getMessage()));
        }
    }


    /**
     * A null list is ignored; since each insert catches its own errors, a failing place is skipped
     * and the rest still go in.
     */
    public void insertPlaces(List<Place> aux){
        if (aux != null){
            for (Place x : aux){
                insertPlaceIntoDatabase(x);
            }
        }
    }


    public ArrayList<Place> getPlaces(){
        ArrayList<Place> aux = new ArrayList<>();
        // Lists every place sorted by name, with no filtering.
        String sql = "SELECT * FROM places ORDER BY name ASC";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Place place = new Place();
                    place.setId(cursor.getInt(0));
                    place.setName(cursor.getString(1));
                    place.setDescription(cursor.getString(2));
                    place.setAddress(cursor.getString(3));
                    place.setLat(cursor.getDouble(4));
                    place.setLng(cursor.getDouble(5));
                    place.setPhone(cursor.getString(6));
                    place.setImage(cursor.getString(7));
                    aux.add(place);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return aux;
    }

    /**
     * A missing id returns a new Place holding default values instead of null.
     */
    public Place getPlace(int id){
        Place place = new Place();
        String sql = "SELECT * FROM places WHERE id='"+id+"' ORDER BY name ASC";
        Cursor cursor = database.query(sql);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                place.setId(cursor.getInt(0));
                place.setName(cursor.getString(1));
                place.setDescription(cursor.getString(2));
                place.setAddress(cursor.getString(3));
                place.setLat(cursor.getDouble(4));
                place.setLng(cursor.getDouble(5));
                place.setPhone(cursor.getString(6));
                place.setImage(cursor.getString(7));
            }
            cursor.close();
        }
        return place;
    }


    /**
     * Matches names containing search anywhere, ignoring case for ASCII letters as SQLite's LIKE
     * does; example: search caf becomes %caf%. With no join here, DISTINCT only drops fully
     * identical rows.
     */
    public ArrayList<Place> getPlacesWithName(String search){
        ArrayList<Place> aux = new ArrayList<>();
        // Single quotes in the search text are doubled so they stay inside the SQL literal
        String sql = "SELECT DISTINCT(id),name,description,address,lat,lng,phone,image FROM places " +
                     "WHERE name LIKE '%"+(search == null ? null : search.replace("'", "''"))+"%'  ORDER BY name ASC";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Place place = new Place();
                    place.setId(cursor.getInt(0));
                    place.setName(cursor.getString(1));
                    place.setDescription(cursor.getString(2));
                    place.setAddress(cursor.getString(3));
                    place.setLat(cursor.getDouble(4));
                    place.setLng(cursor.getDouble(5));
                    place.setPhone(cursor.getString(6));
                    place.setImage(cursor.getString(7));
                    aux.add(place);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return aux;
    }



    public boolean havePlaces(){
        boolean aux = false;
        String sql = "SELECT COUNT(*) as mcount FROM places";
        Cursor cursor = database.query(sql);
        // COUNT(*) returns one row even on an empty table, so the count alone decides and 0 gives
        // false.
        if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0){
            aux = true;
        }
        // Checked separately so the cursor is closed whichever way the condition above ended.
        if (cursor != null){
            cursor.close();
        }
        return aux;
    }

}
