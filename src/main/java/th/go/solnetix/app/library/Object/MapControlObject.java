/*
 * A bean that Gson fills and writes by field name; it holds no logic. Ids are boxed Integers and
 * coordinates boxed Doubles, so a record missing a key leaves that field null. distance and level
 * are kept as text, in whatever form the source gives them; nothing here computes or converts
 * them.
 */
package th.go.solnetix.app.library.Object;

/** A place shown as a marker on a map. */
public class MapControlObject {
    private Integer id;
    private Integer cid;
    private Integer tid;
    private String subject;
    private String fn;
    private String display_image;
    /**
     * A JSON number such as 13.7 is read straight into lat. A missing key leaves null, and
     * unboxing that into a double throws NullPointerException.
     */
    private Double lat;
    private Double lng;
    private String location;
    /**
     * Kept as a String, so any unit or rounding comes from the data source; no distance is
     * calculated in this class.
     */
    private String distance;
    private String description;
    private String level;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCid() {
        return cid;
    }

    public void setCid(Integer cid) {
        this.cid = cid;
    }

    public Integer getTid() {
        return tid;
    }

    public void setTid(Integer tid) {
        this.tid = tid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFn() {
        return fn;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    public String getDisplay_image() {
        return display_image;
    }

    public void setDisplay_image(String display_image) {
        this.display_image = display_image;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
