package lorrelio.com.appburjassot.models.Stores;

import java.util.ArrayList;

/**
 * Answer of the stores service: the stores under "stores" and their categories under
 * "categories".
 */
public class Stores {
    /**
     * There are no setters or initial values, so either list is null until something fills it.
     */
    private ArrayList<Store> stores;
    private ArrayList<StoreCategory> categories;

    public ArrayList<Store> getStores() {
        return stores;
    }

    public ArrayList<StoreCategory> getCategories() {
        return categories;
    }
}
