/*
 * Holds one content category with Catalan and Spanish names, an icon and a status, and renders it
 * as SQLite INSERT or UPDATE text for the contents_categories table. The caller runs the returned
 * strings; nothing here touches a database.
 */
package lorrelio.com.appburjassot.models.Contents;

import android.database.DatabaseUtils;

public class ContentCategory {
    private String modified_at;
    private int id;
    private String name_cat;
    private String name_esp;
    private String icon;
    private int status;

    public ContentCategory(){};
    public ContentCategory(int id, String name_cat, String name_esp,String icon,int status){
        this.id = id;
        this.name_cat = name_cat;
        this.name_esp = name_esp;
        this.icon = icon;
        this.status = status;
    }

    public String getModified_at() {
        return modified_at;
    }

    public void setModified_at(String modified_at) {
        this.modified_at = modified_at;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNameCat() {
        return name_cat;
    }

    public String getNameEsp(){return name_esp;}

    public void setNameCat(String nameCat) {
        this.name_cat = nameCat;
    }
    public void setNameEsp(String nameEsp) {
        this.name_esp = nameEsp;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * name_cat and name_esp must be non-null because replace is called on them, and their single
     * quotes become backticks, so "L'Horta" is stored as "L`Horta". Neither this statement nor the
     * update writes status or modified_at.
     */
    public String toSQL(){
        String _name_cat = name_cat.replace("'","`");
        String _name_esp = name_esp.replace("'","`");

        return "INSERT INTO contents_categories (id,name_cat,name_esp,icon) VALUES ('"+id+"','"+_name_cat+"','"+_name_esp+"',"+sqlText(icon)+")";
    }

    public String toSQLUpate(){
        return "UPDATE contents_categories SET name_cat='"+name_cat.replace("'","`")+"' , name_esp='"+name_esp.replace("'","`")+"', icon="+sqlText(icon)+" WHERE id='"+id+"'";
    }

    /**
     * Wraps the value in single quotes and doubles any inner quote, so a'b becomes 'a''b'. A null
     * value becomes the quoted text 'null', not SQL NULL.
     */
    private static String sqlText(String value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
