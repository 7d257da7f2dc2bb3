/*
 * Holds one store category's id, name and icon through plain getters and setters, and turns the
 * category into the text of a single-row insert for store_categories.
 */
package lorrelio.com.appburjassot.models.Stores;

import static lorrelio.com.appburjassot.database.DataBase.sqlText;

/**
 * Store category, stored in the store_categories table.
 */
public class StoreCategory {
    private int id;
    private String name;
    private String icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Insert statement for the store_categories table.
     */
    public String toSQL() {
        // The id is written between single quotes, so id 7 becomes '7', while name and icon are
        // each passed through sqlText before being joined into the statement.
        return "INSERT INTO store_categories (id,name,icon) VALUES ('" + id + "'," + sqlText(name) + "," + sqlText(icon) + ")";
    }
}
