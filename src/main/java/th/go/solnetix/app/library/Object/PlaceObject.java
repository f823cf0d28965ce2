/*
 * Every field is a String, ids included, so Gson reads a JSON number such as 12 as "12", and
 * callers must compare ids as text. table, table_info and fn_name are stored exactly as given; the
 * class has no logic.
 */
package th.go.solnetix.app.library.Object;

/** A place in a travel highlight. */
public class PlaceObject {
    /**
     * Null when the key is missing from the JSON; nothing here supplies a default.
     */
    private String id;
    private String tid;
    private String subject;
    private String display_image;
    private String table;
    private String table_info;
    private String fn_name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDisplay_image() {
        return display_image;
    }

    public void setDisplay_image(String display_image) {
        this.display_image = display_image;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTable_info() {
        return table_info;
    }

    public void setTable_info(String table_info) {
        this.table_info = table_info;
    }

    public String getFn_name() {
        return fn_name;
    }

    public void setFn_name(String fn_name) {
        this.fn_name = fn_name;
    }
}
