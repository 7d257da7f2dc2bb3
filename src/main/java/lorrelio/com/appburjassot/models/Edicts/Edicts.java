package lorrelio.com.appburjassot.models.Edicts;

import java.util.ArrayList;

/**
 * Answer of the edicts service: the list under the key "edicts".
 */
public class Edicts {
    /**
     * There is no default, so this is null when the answer has no "edicts" key.
     */
    private ArrayList<Edict> edicts;

    public ArrayList<Edict> getEdicts() {
        return edicts;
    }
}
