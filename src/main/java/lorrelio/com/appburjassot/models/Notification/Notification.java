/*
 * Holds one notification and builds the insert that stores it. Only an insert is offered, with no
 * update or delete statement.
 */
package lorrelio.com.appburjassot.models.Notification;

import static lorrelio.com.appburjassot.database.DataBase.sqlText;

/**
 * Notification sent to the user, stored in the notification table (cod in column id, date in
 * column data).
 */
public class Notification {
    /**
     * Written to column id, quoted, so cod 4 becomes '4'.
     */
    private int cod;
    private String title;
    private String content;
    /**
     * Written to column data. It has a setter but no getter here.
     */
    private String date;
    /**
     * Has only a setter, and its value leaves this object only through toSQL.
     */
    private String sign;
    private String sent;

    public int getCod() {
        return cod;
    }

    public void setCod(int cod) {
        this.cod = cod;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    /**
     * Insert statement for the notification table.
     */
    public String toSQL() {
        // After id, the other five fields go through sqlText in column order: title, content,
        // data, sign, sent.
        return "INSERT INTO notification (id,title,content,data,sign,sent) VALUES ('" + cod + "'," + sqlText(title) + "," + sqlText(content) + "," + sqlText(date) + "," + sqlText(sign) + "," + sqlText(sent) + ")";
    }
}
