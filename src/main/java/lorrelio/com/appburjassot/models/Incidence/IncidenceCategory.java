/*
 * Holds an incidence category with its icon and its subcategories. The empty constructor leaves id
 * at 0 and name and icon null, so it suits field-by-field filling.
 */
package lorrelio.com.appburjassot.models.Incidence;

import java.util.ArrayList;
import java.util.List;

/**
 * Incidence category with its icon and its subcategories (children).
 */
public class IncidenceCategory {
    private int id;
    private String name;
    private String icon;
    /**
     * Starts as an empty list. setChildren may replace it with any list, null included, and
     * getChildren hands out that same list object.
     */
    private List<IncidenceSubCategory> children = new ArrayList<>();

    public IncidenceCategory()
    {}
    public IncidenceCategory(int id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public List<IncidenceSubCategory> getChildren() {
        return children;
    }

    public void setChildren(List<IncidenceSubCategory> children) {
        this.children = children;
    }
}
