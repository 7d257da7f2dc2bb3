package lorrelio.com.appburjassot.models.Edicts;

import java.util.ArrayList;

/**
 * Answer of the edict categories service: the list under the key "edict_categories".
 */
public class EdictCategories {
    /**
     * The field name matches the JSON key, so it cannot be renamed on its own.
     */
    private ArrayList<EdictCategory> edict_categories;

    public ArrayList<EdictCategory> getEdict_categories() {
        return edict_categories;
    }
}
