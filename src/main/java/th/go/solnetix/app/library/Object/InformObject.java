/*
 * A bean whose private field names are the JSON keys Gson writes. Renaming a field, for example
 * type_id or near_location, changes the key that is sent. It has no logic and no checks, and
 * callers fill only the fields a given request needs. Every field starts null except email, avatar
 * and fb_id. By Gson's default, null fields are dropped from the output, so unset fields are
 * simply absent from the body.
 */
package th.go.solnetix.app.library.Object;

/** A report, service request or sign-up as sent to the server (its Gson form is the request body). */
public class InformObject {
    /**
     * A boxed Integer: a null id is omitted from the body, while 0 would be sent as 0.
     */
    private Integer id;
    private String uid;
    private String cid;
    /**
     * The three ids are boxed too, so "not chosen" (null, omitted) stays distinct from an explicit
     * 0, which would be written.
     */
    private Integer type_id;
    private Integer level_id;
    private Integer damage_id;
    private String status;
    private String reply_by_admin;
    private String noti;
    private String upload_key;
    private String cmd;
    private String username;
    /**
     * Starts as "", so an unset email is still sent, as "email":"", rather than omitted; only an
     * explicit setEmail(null) drops the key.
     */
    private String email = "";
    private String password;
    /**
     * avatar and fb_id follow the same rule as email: they appear as empty strings unless set to
     * null.
     */
    private String avatar = "";
    private String fb_id = "";
    private String name;
    private String tel;
    private String subject;
    private String near_location;
    private String detail;
    /**
     * Coordinates are held as text, so Gson writes them quoted exactly as the caller set them, for
     * example "13.75" and not 13.75.
     */
    private String latitude;
    /**
     * The name as spelled is the JSON key; renaming the field changes the key sent, and the same
     * holds for latitude1.
     */
    private String longtitude;
    private String latitude1;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public Integer getType_id() {
        return type_id;
    }

    public void setType_id(Integer type_id) {
        this.type_id = type_id;
    }

    public Integer getLevel_id() {
        return level_id;
    }

    public void setLevel_id(Integer level_id) {
        this.level_id = level_id;
    }

    public Integer getDamage_id() {
        return damage_id;
    }

    public void setDamage_id(Integer damage_id) {
        this.damage_id = damage_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReply_by_admin() {
        return reply_by_admin;
    }

    public void setReply_by_admin(String reply_by_admin) {
        this.reply_by_admin = reply_by_admin;
    }

    public String getNoti() {
        return noti;
    }

    public void setNoti(String noti) {
        this.noti = noti;
    }

    public String getUpload_key() {
        return upload_key;
    }

    public void setUpload_key(String upload_key) {
        this.upload_key = upload_key;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFb_id() {
        return fb_id;
    }

    public void setFb_id(String fb_id) {
        this.fb_id = fb_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getNear_location() {
        return near_location;
    }

    public void setNear_location(String near_location) {
        this.near_location = near_location;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(String longtitude) {
        this.longtitude = longtitude;
    }

    public String getLatitude1() {
        return latitude1;
    }

    public void setLatitude1(String latitude1) {
        this.latitude1 = latitude1;
    }
}
