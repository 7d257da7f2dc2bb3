package lorrelio.com.appburjassot.models.Edicts;

/**
 * Edict category with its Catalan and Spanish names; checked is the text "1" when the user is
 * subscribed to it.
 */
public class EdictCategory {
    private String id;
    private String name_ca;
    private String name_es;
    /**
     * Kept as text. check and unCheck write "1" and "0", so isChecked keeps reading it the same
     * way.
     */
    private String checked;

    public String getId() {
        return id;
    }

    public String getName_ca() {
        return name_ca;
    }

    public String getName_es() {
        return name_es;
    }

    /**
     * Only "1" counts as checked; a missing flag reads as unchecked.
     */
    public boolean isChecked() {
        return "1".equals(checked);
    }

    public void check() {
        this.checked = "1";
    }

    public void unCheck() {
        this.checked = "0";
    }
}
