/*
 * Models one history line of an incidence: the incidence id, the status and substatus it records,
 * a text, a date and a sent marker. It builds SQLite INSERT and UPDATE text for the
 * incidence_history table, and the caller runs it.
 */
package lorrelio.com.appburjassot.models.Incidence;

import android.database.DatabaseUtils;

public class IncidenceHistory {
    private int incidence_id;
    private int status;
    private int substatus;
    private String content;
    private String date;
    /**
     * Kept as text and written through sqlText, so any string is stored quoted.
     */
    private String sent;

    public IncidenceHistory()
    {}
    public IncidenceHistory(int incidence_id, int status, String content, String date, String sent) {
        this.incidence_id = incidence_id;
        this.status = status;
        this.content = content;
        this.date = date;
        this.sent = sent;
    }

    public int getIncidence_id() {
        return incidence_id;
    }

    public void setIncidence_id(int incidence_id) {
        this.incidence_id = incidence_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content.replace("'","'");
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public int getSubstatus() {
        return substatus;
    }

    public void setSubstatus(int substatus) {
        this.substatus = substatus;
    }

    /**
     * content must be non-null, and its single quotes become backticks. The date field fills the
     * created_at column.
     */
    public String getInsertSQL(){
        String _content = content.replace("'","`");
        String query = "INSERT INTO incidence_history(incidence_id,status,substatus,content,created_at,sent) VALUES ('"+getIncidence_id()+"','"+String.valueOf(getStatus())+"','"+String.valueOf(getSubstatus())+"','"+_content+"',"+sqlText(getDate())+","+sqlText(getSent())+");";

        return query;
    }

    /**
     * Matches rows by incidence_id together with status, so every row sharing both values is
     * rewritten. Status itself is not changed, while content, date, sent and substatus are
     * overwritten.
     */
    public String getUpdateSQL(){
        String _content = content.replace("'","`");
        String query = "UPDATE incidence_history SET content='"+_content+"', created_at="+sqlText(getDate())+", sent="+sqlText(getSent())+", substatus='"+getSubstatus()+"' WHERE incidence_id='"+getIncidence_id()+"' AND status='"+getStatus()+"' ";

        return query;
    }

    /**
     * a'b becomes 'a''b', and null becomes the quoted text 'null'.
     */
    private static String sqlText(String value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
