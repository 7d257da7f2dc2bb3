/*
 * Keeps a local store directory and its categories in sync with incoming lists and reads it back
 * as model objects, working through one shared DataBase helper reached by way of a single handler
 * instance. Writes go through raw SQL: categories come from StoreCategory.toSQL(), while stores
 * come from Store.toSQL(), toSQLUpdate() and toSQLCategories(), the last of which fills the
 * store_category link table that ties stores to categories. insertStores picks the write path: an
 * empty stores table gets a bulk insert, otherwise each store is deleted, inserted or updated
 * according to its enabled value. The read methods first build Store objects from a stores query,
 * then run one extra link-table query per store to attach its categories, so a list of N stores
 * costs N + 1 queries.
 */
package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.models.Stores.Store;
import lorrelio.com.appburjassot.models.Stores.StoreCategory;

public class StoreDatabaseHandler {

    /**
     * Created lazily by getInstance and reused for every later call.
     */
    private static StoreDatabaseHandler instance;
    private DataBase database;

    /**
     * Only the context passed on the first call is used to build the handler; later calls return
     * the same object and ignore their argument.
     */
    public static StoreDatabaseHandler getInstance(Context context) {
        if (instance == null) {
            instance = new StoreDatabaseHandler(context);
        }

        return instance;
    }

    /**
     * Every query and statement in this class goes through the DataBase instance obtained here.
     */
    private StoreDatabaseHandler(Context context) {
        database = DataBase.getInstance(context);
    }

    /********************************************************************************
     ****************************** STORE FUNCTIONS *********************************
     ********************************************************************************/

    public void clearStoresAndStoreCategories() {
        // Deletes only the rows of store_categories; stores and store_category links stay in
        // place, unlike clearStoresAndStoreCategoriesReal, which clears all three tables.
        String sql = "DELETE FROM store_categories";
        database.exec(sql);
    }

    /**
     * Empties stores, then store_category, then store_categories, so a later insertStores call
     * sees a count of zero and takes the fresh-install path.
     */
    public void clearStoresAndStoreCategoriesReal() {
        String sql = "DELETE FROM stores";
        database.exec(sql);
        sql = "DELETE FROM store_category";
        database.exec(sql);
        sql = "DELETE FROM store_categories";
        database.exec(sql);
    }

    /**
     * Reads the id column of the first matching row and reports true only when it is positive, so
     * a stored id of 0 or below returns false, as does a null cursor or no matching row.
     */
    public boolean existsStore(int storeId) {
        boolean exists = false;
        String sql = "SELECT id FROM stores WHERE id='" + storeId + "'";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0) {
                    exists = true;
                }
            }
            c.close();
        }
        return exists;
    }

    /**
     * Same check as existsStore, applied to store_categories: true only when a row is found and
     * its id is greater than 0.
     */
    public boolean existsStoreCategory(int storeCategoryId) {
        boolean exists = false;
        String sql = "SELECT id FROM store_categories WHERE id='" + storeCategoryId + "'";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0) {
                    exists = true;
                }
            }
            c.close();
        }
        return exists;
    }

    /**
     * Runs the statement built by the category itself; any exception is caught and logged under
     * the DEBUG tag, so the caller gets no signal that the insert failed.
     */
    public void insertStoreCategoryIntoDatabase(StoreCategory storeCategory) {
        try {
            String sql = storeCategory.toSQL();
            database.exec(sql);
        } catch (Exception ex) {
            Log.d("DEBUG", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * A null list is ignored; each category is inserted on its own, so one failing category does
     * not stop the rest.
     */
    public void insertStoreCategories(List<StoreCategory> storeCategories) {
        if (storeCategories != null) {
            for (StoreCategory storeCategory : storeCategories) {
                insertStoreCategoryIntoDatabase(storeCategory);
            }
        }
    }

    /**
     * Writes the store row and then one statement per category link; any exception is caught and
     * logged, so callers such as insertStores carry on with the next store.
     */
    public void insertStoreIntoDatabase(Store store, boolean freshInstall) {
        try {
            // On a fresh install the link table holds nothing for this store, so the delete is
            // skipped; otherwise old links are removed first so that the links written below are
            // the only ones left.
            if (!freshInstall) {
                //Delete all relations between category and store
                String sql = "DELETE FROM store_category WHERE id_store='" + store.getId() + "'";
                database.exec(sql);
            }
            String sql = store.toSQL();
            database.exec(sql);
            // Each string is a ready SQL statement for one store-to-category link; an empty list
            // leaves the store with no categories.
            ArrayList<String> sqls = store.toSQLCategories();
            if (sqls.size() > 0) {
                for (int i = 0; i < sqls.size(); i++) {
                    database.exec(sqls.get(i));
                }
            }
        } catch (Exception ex) {
            Log.d("DEBUG", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Chooses between a bulk first load and an incremental sync by counting rows in stores; a null
     * list changes nothing.
     */
    public void insertStores(List<Store> stores) {
        if (stores != null) {
            // Counts stores, not categories; with zero rows every incoming store is inserted,
            // whatever its enabled value.
            long storeCount = DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "stores");
            if (storeCount > 0) {
                for (Store store : stores) {
                    // enabled values 0, 2, 3 and 4 mean the store should be removed locally; for
                    // example a store with id 7 and enabled 3 that is present is deleted along
                    // with its links, and one that is absent is simply skipped.
                    if ((store.getEnabled() == 0) || (store.getEnabled() == 2) || (store.getEnabled() == 3) || (store.getEnabled() == 4)) {
                        if (existsStoreInDatabase(store.getId())) {
                            deleteStore(store.getId());
                        }
                    } else {
                        // Every other enabled value, such as 1, is an upsert: insert when the id
                        // is not found, otherwise update the row and rebuild its links.
                        if (!(existsStoreInDatabase(store.getId())))
                            insertStoreIntoDatabase(store, false);
                        else
                            updateStore(store);
                    }

                }
            } else {
                // First load: no row or link exists yet, so the per-store link delete is skipped
                // through freshInstall = true; stores with disabled values are stored too, and the
                // reads filter them out through enabled='1'.
                for (Store store : stores) {
                    insertStoreIntoDatabase(store, true);
                }
            }
        }
    }

    /**
     * Removes the store row and its links, so no store_category row is left pointing at a deleted
     * store.
     */
    private void deleteStore(int idStore) {
        //Delete the store and all its category relations
        String sql = "DELETE FROM stores WHERE id='" + idStore + "'";
        database.exec(sql);
        sql = "DELETE FROM store_category WHERE id_store='" + idStore + "'";
        database.exec(sql);
    }

    /**
     * Updates the store row through toSQLUpdate and then replaces its category links: delete all,
     * then insert the current set. Unlike the insert path, exceptions are not caught here and
     * reach insertStores.
     */
    private void updateStore(Store store) {
        String sql = store.toSQLUpdate();
        database.exec(sql);

        //Delete all relations store and category
        sql = "DELETE FROM store_category WHERE id_store='" + store.getId() + "'";
        database.exec(sql);

        // Writing the links after the delete means a category dropped from the store is no longer
        // linked, and a repeated one is not doubled.
        ArrayList<String> sqls = store.toSQLCategories();
        if (sqls.size() > 0) {
            for (int i = 0; i < sqls.size(); i++) {
                database.exec(sqls.get(i));
            }
        }
    }

    /**
     * Uses COUNT, which always returns exactly one row, so the answer comes from the count rather
     * than from the stored id value as it does in existsStore.
     */
    private boolean existsStoreInDatabase(int storeId) {
        boolean exists = false;
        String sql = "SELECT COUNT(id) as mcount FROM stores WHERE id='" + storeId + "'";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0) {
                    exists = true;
                }
            }
            c.close();
        }
        return exists;
    }


    /**
     * Returns every store whose enabled column is '1', sorted by name, each with its categories
     * attached; an empty list is returned when nothing matches or the cursor is null.
     */
    public ArrayList<Store> getStores() {
        ArrayList<Store> items = new ArrayList<Store>();
        String sql = "SELECT * FROM stores WHERE enabled='1' ORDER BY name ASC";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Store store = new Store();
                    // Columns are read by position, so this mapping depends on the column order of
                    // the stores table: id, name, headline, description, address, lat, lng, phone,
                    // email, website, facebook, twitter, image.
                    store.setId(c.getInt(0));
                    store.setName(c.getString(1));
                    store.setHeadline(c.getString(2));
                    store.setDescription(c.getString(3));
                    store.setAddress(c.getString(4));
                    store.setLat(c.getDouble(5));
                    store.setLng(c.getDouble(6));
                    store.setPhone(c.getString(7));
                    store.setEmail(c.getString(8));
                    store.setWebsite(c.getString(9));
                    store.setFacebook(c.getString(10));
                    store.setTwitter(c.getString(11));
                    store.setImage(c.getString(12));
                    items.add(store);
                    c.moveToNext();
                }
            }
            c.close();
        }

        // One link-table query per store, joined to store_categories to get each category's id,
        // name and icon, sorted by category name.
        if (items.size() > 0) {
            for (Store store : items) {
                //Now get categories
                ArrayList<StoreCategory> storeCategories = new ArrayList<StoreCategory>();
                sql = "SELECT b.id,b.name,b.icon FROM store_category a JOIN store_categories b ON a.id_category = b.id WHERE a.id_store='" + store.getId() + "'  ORDER BY b.name ASC";
                c = database.query(sql);
                if (c != null) {
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            StoreCategory storeCategory = new StoreCategory();
                            storeCategory.setId(c.getInt(0));
                            storeCategory.setName(c.getString(1));
                            storeCategory.setIcon(c.getString(2));
                            storeCategories.add(storeCategory);
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                store.setCategories(storeCategories);
            }
        }

        return items;
    }


    /**
     * Returns a new, unfilled Store when no row has this id, so callers get an object either way
     * and must check its fields to tell a hit from a miss.
     */
    public Store getStore(int storeId) {
        Store item = new Store();
        // The filter is on id, so at most the first row is read and the ORDER BY has no visible
        // effect.
        String sql = "SELECT * FROM stores WHERE id='" + storeId + "' ORDER BY name ASC";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                item.setId(c.getInt(0));
                item.setName(c.getString(1));
                item.setHeadline(c.getString(2));
                item.setDescription(c.getString(3));
                item.setAddress(c.getString(4));
                item.setLat(c.getDouble(5));
                item.setLng(c.getDouble(6));
                item.setPhone(c.getString(7));
                item.setEmail(c.getString(8));
                item.setWebsite(c.getString(9));
                item.setFacebook(c.getString(10));
                item.setTwitter(c.getString(11));
                item.setImage(c.getString(12));
                //Now get categories
                ArrayList<StoreCategory> storeCategories = new ArrayList<StoreCategory>();
                sql = "SELECT b.id,b.name,b.icon FROM store_category a JOIN store_categories b ON a.id_category = b.id WHERE a.id_store='" + item.getId() + "'  ORDER BY b.name ASC";
                // A separate cursor is used because c is still open and is closed only after the
                // categories are loaded.
                Cursor categoryCursor = database.query(sql);
                if (categoryCursor != null) {
                    if (categoryCursor.moveToFirst()) {
                        while (!categoryCursor.isAfterLast()) {
                            StoreCategory storeCategory = new StoreCategory();
                            storeCategory.setId(categoryCursor.getInt(0));
                            storeCategory.setName(categoryCursor.getString(1));
                            storeCategory.setIcon(categoryCursor.getString(2));
                            storeCategories.add(storeCategory);
                            categoryCursor.moveToNext();
                        }
                    }
                    categoryCursor.close();
                }
                item.setCategories(storeCategories);
            }
            c.close();
        }
        return item;
    }

    /**
     * Lists all categories by name, reading id, name and icon by position from the first three
     * columns of store_categories.
     */
    public ArrayList<StoreCategory> getStoreCategories() {
        ArrayList<StoreCategory> storeCategories = new ArrayList<StoreCategory>();
        String sql = "SELECT * FROM store_categories  ORDER BY name ASC";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    StoreCategory storeCategory = new StoreCategory();
                    storeCategory.setId(c.getInt(0));
                    storeCategory.setName(c.getString(1));
                    storeCategory.setIcon(c.getString(2));
                    storeCategories.add(storeCategory);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return storeCategories;
    }

    /**
     * As with getStore, a missing id yields an unfilled StoreCategory rather than null.
     */
    public StoreCategory getStoreCategory(int storeCategoryId) {
        StoreCategory storeCategory = new StoreCategory();
        String sql = "SELECT * FROM store_categories WHERE id='" + storeCategoryId + "'  ORDER BY name ASC";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                storeCategory.setId(c.getInt(0));
                storeCategory.setName(c.getString(1));
                storeCategory.setIcon(c.getString(2));
            }
            c.close();
        }
        return storeCategory;
    }

    public ArrayList<Store> getStoresInCategory(int categoryId) {
        ArrayList<Store> items = new ArrayList<Store>();
        // SELECT * over the join puts the stores columns first, so positions 0 to 12 still map
        // onto the store fields; the enabled filter is qualified with the table name.
        String sql = "SELECT * FROM stores JOIN store_category ON(id_store=id) WHERE id_category='" + categoryId + "' AND stores.enabled='1' ORDER BY name ASC";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Store store = new Store();
                    store.setId(c.getInt(0));
                    store.setName(c.getString(1));
                    store.setHeadline(c.getString(2));
                    store.setDescription(c.getString(3));
                    store.setAddress(c.getString(4));
                    store.setLat(c.getDouble(5));
                    store.setLng(c.getDouble(6));
                    store.setPhone(c.getString(7));
                    store.setEmail(c.getString(8));
                    store.setWebsite(c.getString(9));
                    store.setFacebook(c.getString(10));
                    store.setTwitter(c.getString(11));
                    store.setImage(c.getString(12));
                    items.add(store);
                    c.moveToNext();
                }
            }
            c.close();
        }

        //Now get categories
        if (items.size() > 0) {
            // The categories attached here are all of the store's categories, not just the one it
            // was found through.
            for (Store store : items) {
                ArrayList<StoreCategory> storeCategories = new ArrayList<StoreCategory>();
                sql = "SELECT b.id,b.name,b.icon FROM store_category a JOIN store_categories b ON a.id_category = b.id WHERE a.id_store='" + store.getId() + "' ORDER BY b.name ASC";
                c = database.query(sql);
                if (c != null) {
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            StoreCategory storeCategory = new StoreCategory();
                            storeCategory.setId(c.getInt(0));
                            storeCategory.setName(c.getString(1));
                            storeCategory.setIcon(c.getString(2));
                            storeCategories.add(storeCategory);
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                store.setCategories(storeCategories);
            }
        }

        return items;
    }

    /**
     * Like getStoresInCategory with an extra substring match on the name, for example name "caf"
     * matching any store whose name contains it.
     */
    public ArrayList<Store> getStoresInCategoryWithName(int categoryId, String name) {
        ArrayList<Store> items = new ArrayList<Store>();
        // The pattern is wrapped in % on both sides and then quoted by sqlEscapeString, so quotes
        // in the search text stay inside the string literal; % or _ typed by the user still act as
        // LIKE wildcards.
        String sql = "SELECT DISTINCT(id),name,headline,description,address,lat,lng,phone,email,website,facebook,twitter,image FROM stores JOIN store_category ON(id_store=id) WHERE id_category='" + categoryId + "' AND name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " AND enabled='1' ORDER BY name ASC";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Store store = new Store();
                    store.setId(c.getInt(0));
                    store.setName(c.getString(1));
                    store.setHeadline(c.getString(2));
                    store.setDescription(c.getString(3));
                    store.setAddress(c.getString(4));
                    store.setLat(c.getDouble(5));
                    store.setLng(c.getDouble(6));
                    store.setPhone(c.getString(7));
                    store.setEmail(c.getString(8));
                    store.setWebsite(c.getString(9));
                    store.setFacebook(c.getString(10));
                    store.setTwitter(c.getString(11));
                    store.setImage(c.getString(12));
                    items.add(store);
                    c.moveToNext();
                }
            }
            c.close();
        }

        //Now get Categories
        if (items.size() > 0) {
            for (Store store : items) {
                //Now get categories
                ArrayList<StoreCategory> storeCategories = new ArrayList<StoreCategory>();
                sql = "SELECT b.id,b.name,b.icon FROM store_category a JOIN store_categories b ON a.id_category = b.id WHERE a.id_store='" + store.getId() + "'  ORDER BY b.name ASC";
                c = database.query(sql);
                if (c != null) {
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            StoreCategory storeCategory = new StoreCategory();
                            storeCategory.setId(c.getInt(0));
                            storeCategory.setName(c.getString(1));
                            storeCategory.setIcon(c.getString(2));
                            storeCategories.add(storeCategory);
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                store.setCategories(storeCategories);
            }
        }


        return items;
    }


    /**
     * Searches by name across all categories; DISTINCT keeps a store linked to several categories
     * from appearing more than once.
     */
    public ArrayList<Store> getStoresWithName(String name) {
        ArrayList<Store> items = new ArrayList<Store>();
        // The inner join with store_category means a store that has no category link is never
        // returned, even when its name matches.
        String sql = "SELECT DISTINCT(id),name,headline,description,address,lat,lng,phone,email,website,facebook,twitter,image FROM stores JOIN store_category ON(id_store=id) WHERE name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " AND enabled='1'  ORDER BY name ASC";
        Cursor c = database.query(sql);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Store store = new Store();
                    store.setId(c.getInt(0));
                    store.setName(c.getString(1));
                    store.setHeadline(c.getString(2));
                    store.setDescription(c.getString(3));
                    store.setAddress(c.getString(4));
                    store.setLat(c.getDouble(5));
                    store.setLng(c.getDouble(6));
                    store.setPhone(c.getString(7));
                    store.setEmail(c.getString(8));
                    store.setWebsite(c.getString(9));
                    store.setFacebook(c.getString(10));
                    store.setTwitter(c.getString(11));
                    store.setImage(c.getString(12));
                    items.add(store);
                    c.moveToNext();
                }
            }
            c.close();
        }

        //Now get Categories
        if (items.size() > 0) {
            // Category loading works the same way as in getStores: one query per found store,
            // results sorted by category name.
            for (Store store : items) {
                //Now get categories
                ArrayList<StoreCategory> storeCategories = new ArrayList<StoreCategory>();
                sql = "SELECT b.id,b.name,b.icon FROM store_category a JOIN store_categories b ON a.id_category = b.id WHERE a.id_store='" + store.getId() + "' ORDER BY b.name ASC";
                c = database.query(sql);
                if (c != null) {
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            StoreCategory storeCategory = new StoreCategory();
                            storeCategory.setId(c.getInt(0));
                            storeCategory.setName(c.getString(1));
                            storeCategory.setIcon(c.getString(2));
                            storeCategories.add(storeCategory);
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                store.setCategories(storeCategories);
            }
        }

        return items;
    }


    /**
     * Reports true when store_categories has at least one row; the stores table itself is not
     * counted, so a table with categories but no stores still gives true.
     */
    public boolean haveStores() {
        boolean exist = false;
        // COUNT always yields one row, so the result comes from the count, and a null cursor gives
        // false.
        String countQuery = "SELECT COUNT(*) as mcount FROM store_categories";
        Cursor c = database.query(countQuery);
        if (c != null) {
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0) {
                    exist = true;
                }
            }
            c.close();
        }
        return exist;
    }

}
