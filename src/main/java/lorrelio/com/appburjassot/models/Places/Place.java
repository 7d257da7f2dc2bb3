/*
 * Holds one place of interest and builds the single insert that stores it in the places table.
 * Text goes through DataBase.sqlText, while id, lat and lng are quoted directly. Only an insert is
 * offered here.
 */
package lorrelio.com.appburjassot.models.Places;

import static lorrelio.com.appburjassot.database.DataBase.sqlText;

/**
 * Place of interest, stored in the places table.
 */
public class Place {
    private int id;
    private String name;
    private String description;
    private String address;
    /**
     * lat and lng default to 0.0 when never set, and that value is written as '0.0'.
     */
    private double lat;
    private double lng;
    private String phone;
    private String image;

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

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Insert statement with every column of the places table, in the table's order.
     */
    public String toSQL() {
        // Eight columns and eight values in matching order. For example, id 5 with lat 39.5 writes
        // '5' and '39.5'.
        return "INSERT INTO places (id,name,description,address,lat,lng,phone,image) VALUES ('" + id + "'," + sqlText(name) + "," + sqlText(description) + "," + sqlText(address) + ",'" + lat + "','" + lng + "'," + sqlText(phone) + "," + sqlText(image) + ")";
    }
}
