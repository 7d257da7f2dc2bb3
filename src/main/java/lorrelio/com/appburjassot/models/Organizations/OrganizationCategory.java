/*
 * Holds one organization category, filled either through the setters or all at once by the
 * four-argument constructor. It builds the insert that stores the category.
 */
package lorrelio.com.appburjassot.models.Organizations;

import static lorrelio.com.appburjassot.database.DataBase.sqlText;

/**
 * Organization category, stored in the organization_categories table.
 */
public class OrganizationCategory {
    private int id;
    private String name;
    private String icon;
    /**
     * Set only by the four-argument constructor. It has no getter, and toSQL leaves it out.
     */
    private String modified_at;

    /**
     * Leaves id at 0 and every text field null until the setters fill them.
     */
    public OrganizationCategory() {
    }

    public OrganizationCategory(int id, String name, String icon, String modified_at) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.modified_at = modified_at;
    }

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
     * Insert statement for the organization_categories table.
     */
    public String toSQL() {
        // Only id, name and icon are written, so id 3 becomes '3', followed by the two sqlText
        // values.
        return "INSERT INTO organization_categories (id,name,icon) VALUES ('" + id + "'," + sqlText(name) + "," + sqlText(icon) + ")";
    }
}
