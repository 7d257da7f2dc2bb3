/*
 * A selectable incidence subcategory with an id, a name and an icon. Its selection is kept as the
 * text "0" or "1" and is toggled through check and unCheck.
 */
package lorrelio.com.appburjassot.models.Incidence;

public class IncidenceSubCategory {
    private int id;
    private String name;
    /**
     * Both constructors start it at "0", and setChecked accepts any string.
     */
    private String checked;
    private String icon;

    public IncidenceSubCategory()
    {
        this.checked = "0";
    }
    public IncidenceSubCategory(int id, String name){
        this.checked = "0";
        this.id = id;
        this.name = name;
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

    public String getChecked() {
        return checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void check(){
        this.checked = "1";
    }
    public void unCheck(){this.checked = "0";}

    /**
     * True only for exactly "1"; any other text, such as "true", reads as unchecked.
     */
    public boolean isChecked(){
        if(this.checked.equals("1")){
            return true;
        }
        return false;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
