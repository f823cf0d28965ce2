/*
 * Serves the app's server functions from memory: the constructor turns the seed's `tables` into
 * Table objects, adding each table's defaults (and, for content tables, the shared content
 * defaults plus its own name as table, table_info and table_file) and giving a blank uploadKey the
 * value name-id, then register() maps each function name to a handler. call() looks the name up
 * and returns null for an unknown one. Every handler reads and changes the same tables, the OTP
 * maps, the kept uploads and one counter, so calls must not run at once. Most lists pass through
 * match() for the request's filters and page() for slicing.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The server functions of the stand-in server: one in-memory table store (seeded from data.json)
 * and a table of handlers, one per function name the app calls. Callers hold the lock.
 *
 * Shared rules: `start` is a page index and `rows` the page size (no `rows`: everything); a list is
 * a JSON array of objects; a status reply is {"status": "success"|"failed"|..., "msg": ...}; filters
 * that arrive empty (or cid "0", the apps' "all") are ignored.
 */
final class Api {

    // ---------------------------------------------------------------- requests and files

    static final class Upload {
        final String filename, contentType;
        final byte[] data;

        Upload(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    static final class Req {
        JsonObject fields = new JsonObject();
        final Map<String, Upload> files = new LinkedHashMap<>();
        final Map<String, String> query;

        Req(Map<String, String> query) {
            this.query = query;
        }

        /** A field as text ("" when absent or null); the URL's query (e.g. `?cmd=`) wins over the body. */
        String s(String k) {
            if (query.containsKey(k)) return query.get(k);
            return str(fields, k);
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** One table: rows in list order (newest added first), ids given from 1 up. */
    static final class Table {
        final String name;
        final JsonObject defaults;
        final List<JsonObject> rows = new ArrayList<>();
        int nextId = 1;

        Table(String name, JsonObject defaults) {
            this.name = name;
            this.defaults = defaults;
        }

        JsonObject insert(JsonObject row, boolean atFront) {
            if (!row.has("id")) row.addProperty("id", nextId);
            nextId = Math.max(nextId, row.get("id").getAsInt() + 1);
            for (Map.Entry<String, JsonElement> d : defaults.entrySet()) {
                if (!row.has(d.getKey())) row.add(d.getKey(), d.getValue().deepCopy());
            }
            if (atFront) rows.add(0, row);
            else rows.add(row);
            return row;
        }

        JsonObject byId(String id) {
            return first(r -> str(r, "id").equals(id));
        }

        JsonObject first(Predicate<JsonObject> p) {
            for (JsonObject r : rows) if (p.test(r)) return r;
            return null;
        }

        List<JsonObject> where(Predicate<JsonObject> p) {
            return rows.stream().filter(p).collect(Collectors.toList());
        }
    }

    // ---------------------------------------------------------------- state

    private final String base;
    private final JsonObject site;
    private final Map<String, Table> tables = new HashMap<>();
    private final Map<String, Function<Req, Object>> fns = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, String> lastOtps = new HashMap<>();
    private final Map<String, Upload> files = new HashMap<>();
    private final Random random = new Random();
    private int counter;

    /** Fields every detail screen reads (DetailActivityTravel and the like), "" when a row lacks them. */
    private static final String[] DETAIL_KEYS = {"subject", "create_date", "sdate", "smonth", "syear", "edate",
            "emonth", "eyear", "countdown", "location", "working_hours", "phone", "website", "description", "link",
            "display_image", "uploadKey", "lat", "lng", "love", "comment", "table_info", "table_file"};
    private static final String[] USER_KEYS = {"prefix", "local_id", "fname", "lname", "fullname", "avatar", "email",
            "phone", "address", "tambon", "amphur", "province", "postcode", "userclass", "citizen_id", "username",
            "facebook_id"};
    private static final String[] MONTHS = {"ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.", "ก.ค.", "ส.ค.", "ก.ย.",
            "ต.ค.", "พ.ย.", "ธ.ค."};

    Api(String base, JsonObject seed) {
        this.base = base;
        this.site = seed.getAsJsonObject("site");
        JsonObject contentDefaults = seed.getAsJsonObject("content_defaults");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("tables").entrySet()) {
            JsonObject spec = e.getValue().getAsJsonObject();
            JsonObject defaults = spec.has("defaults") ? spec.getAsJsonObject("defaults") : new JsonObject();
            if (spec.has("content") && spec.get("content").getAsBoolean()) {
                for (Map.Entry<String, JsonElement> d : contentDefaults.entrySet()) {
                    if (!defaults.has(d.getKey())) defaults.add(d.getKey(), d.getValue());
                }
                defaults.addProperty("table", e.getKey());
                defaults.addProperty("table_info", e.getKey());
                defaults.addProperty("table_file", e.getKey());
            }
            Table t = new Table(e.getKey(), defaults);
            for (JsonElement r : spec.getAsJsonArray("rows")) {
                JsonObject row = t.insert(r.getAsJsonObject(), false);
                if (row.has("uploadKey") && str(row, "uploadKey").isEmpty()) {
                    row.addProperty("uploadKey", t.name + "-" + str(row, "id"));
                }
            }
            tables.put(t.name, t);
        }
        register();
    }

    Object call(String fn, Req r) {
        Function<Req, Object> f = fns.get(fn);
        return f == null ? null : f.apply(r);
    }

    Upload file(String name) {
        return files.get(name);
    }

    String lastOtp(String phone) {
        return lastOtps.get(phone);
    }

    Table t(String name) {
        return tables.get(name);
    }

    // ---------------------------------------------------------------- the function table

    private void register() {
        // accounts
        fns.put("userLogin", this::userLogin);
        fns.put("checkFacebookID", r -> {
            JsonObject u = r.has("facebook_id") ? t("users").first(x -> str(x, "facebook_id").equals(r.s("facebook_id"))) : null;
            return u == null ? status("failed", "ยังไม่ได้ลงทะเบียนด้วยบัญชี Facebook นี้") : record(u, "success", "เข้าสู่ระบบเรียบร้อยแล้ว");
        });
        fns.put("checkUserPhone", r -> findUser(r.s("username")) != null
                ? status("existing", "เบอร์โทรศัพท์ " + r.s("username") + " ลงทะเบียนแล้ว กรุณาเข้าสู่ระบบ")
                : status("success", "สามารถใช้เบอร์โทรศัพท์นี้ได้"));
        fns.put("checkUserLogin", r -> {
            JsonObject u = findUser(r.s("username"));
            if (u == null) return status("new", "ยังไม่เป็นสมาชิก กรุณาตั้งรหัสผ่านและยืนยัน OTP");
            if (r.has("password") && str(u, "password").equals(r.s("password"))) return record(u, "success", "ยืนยันตัวตนเรียบร้อยแล้ว");
            return status("existing", "เป็นสมาชิกแล้ว กรุณากรอกรหัสผ่าน");
        });
        fns.put("setOtp", r -> {
            if (!r.has("telephone")) return status("failed", "กรุณากรอกเบอร์โทรศัพท์");
            makeOtp(r.s("telephone"));
            return status("success", "ส่งรหัส OTP ไปที่ " + r.s("telephone") + " แล้ว");
        });
        fns.put("checkOtp", r -> {
            String code = otps.get(r.s("telephone"));
            if (code == null || !code.equals(r.s("otp").trim())) return status("failed", "รหัส OTP ไม่ถูกต้อง");
            return status("success", "ยืนยัน OTP เรียบร้อยแล้ว");
        });
        fns.put("forgotPassword", r -> {
            JsonObject u = findUser(r.s("username"));
            if (u == null || str(u, "phone").isEmpty()) return status("failed", "ไม่พบบัญชีผู้ใช้นี้");
            makeOtp(str(u, "phone"));
            return status("success", "ส่งรหัส OTP สำหรับตั้งรหัสผ่านใหม่ไปที่ " + str(u, "phone") + " แล้ว");
        });
        fns.put("resetPassword", r -> {
            JsonObject u = findUser(r.s("telephone"));
            String code = otps.get(r.s("telephone"));
            if (u == null) return status("failed", "ไม่พบบัญชีผู้ใช้นี้");
            if (code == null || !code.equals(r.s("otp").trim())) return status("failed", "รหัส OTP ไม่ถูกต้อง");
            if (r.s("new_password").length() < 6 || !r.s("new_password").equals(r.s("confirm_password"))) {
                return status("failed", "รหัสผ่านใหม่ไม่ตรงกันหรือสั้นกว่า 6 ตัวอักษร");
            }
            otps.remove(r.s("telephone"));
            u.addProperty("password", r.s("new_password"));
            return status("success", "ตั้งรหัสผ่านใหม่เรียบร้อยแล้ว");
        });
        fns.put("changePassword", r -> {
            JsonObject u = t("users").byId(r.s("uid"));
            if (u == null) return status("failed", "ไม่พบผู้ใช้");
            if (!str(u, "password").equals(r.s("current_password"))) return status("failed", "รหัสผ่านเดิมไม่ถูกต้อง");
            if (r.s("new_password").length() < 6 || !r.s("new_password").equals(r.s("confirm_password"))) {
                return status("failed", "รหัสผ่านใหม่ไม่ตรงกันหรือสั้นกว่า 6 ตัวอักษร");
            }
            u.addProperty("password", r.s("new_password"));
            return status("success", "เปลี่ยนรหัสผ่านเรียบร้อยแล้ว");
        });
        fns.put("editProfile", r -> {
            JsonObject u = t("users").byId(r.s("uid"));
            if (u == null) return status("failed", "ไม่พบผู้ใช้");
            if (r.has("edit_name")) {
                String[] parts = r.s("edit_name").trim().split("\\s+", 2);
                u.addProperty("fullname", r.s("edit_name").trim());
                u.addProperty("fname", parts[0]);
                u.addProperty("lname", parts.length > 1 ? parts[1] : "");
            }
            if (r.has("edit_tel")) u.addProperty("phone", r.s("edit_tel"));
            if (r.has("email")) u.addProperty("email", r.s("email"));
            return record(u, "success", "บันทึกข้อมูลส่วนตัวเรียบร้อยแล้ว");
        });
        fns.put("userRegistAdd", r -> {
            if (!r.has("username")) return status("failed", "กรุณากรอกเบอร์โทรศัพท์");
            if (findUser(r.s("username")) != null) return status("existing", "เบอร์โทรศัพท์นี้ลงทะเบียนแล้ว");
            JsonObject u = newUser(r.s("name"), r.s("username"), r.s("email"), r.s("password"));
            u.addProperty("avatar", r.s("avatar"));
            u.addProperty("facebook_id", r.s("facebook_id"));
            return record(u, "success", "สมัครสมาชิกเรียบร้อยแล้ว");
        });
        fns.put("setNotiToken", r -> {
            JsonObject u = t("users").byId(r.s("uid"));
            if (u == null) return status("failed", "ไม่พบผู้ใช้");
            u.addProperty("noti_token", r.s("token"));
            return status("success", "บันทึก token เรียบร้อยแล้ว");
        });
        fns.put("checkHaveUsers", this::checkHaveUsers);
        fns.put("updateCitizenID", r -> {
            JsonObject u = t("users").byId(r.s("uid"));
            JsonObject o = u == null ? status("failed", "ไม่พบผู้ใช้")
                    : !r.s("citizen_id").matches("\\d{13}") ? status("failed", "เลขบัตรประชาชนต้องมี 13 หลัก")
                    : status("success", "บันทึกเลขบัตรประชาชนเรียบร้อยแล้ว");
            if ("success".equals(str(o, "status"))) u.addProperty("citizen_id", r.s("citizen_id"));
            o.addProperty("citizen_id", u == null ? "" : str(u, "citizen_id"));
            return o;
        });
        fns.put("getTaxYearLast", r -> {
            int year = t("tax_records").where(x -> eq(x, "uid", r.s("uid")) && (!r.has("cid") || eq(x, "cid", r.s("cid"))))
                    .stream().mapToInt(x -> x.get("year").getAsInt()).max().orElse(0);
            JsonObject o = year == 0 ? status("failed", "ไม่พบข้อมูลภาษี") : status("success", "");
            o.addProperty("textYear", year == 0 ? "" : "ปีภาษี " + year);
            return o;
        });
        fns.put("getAcceptPrivacyPolicy", r -> {
            JsonObject u = t("users").byId(r.s("uid"));
            return u != null && "1".equals(str(u, "accept_policy")) ? status("success", "ยอมรับนโยบายแล้ว")
                    : status("failed", "ยังไม่ได้ยอมรับนโยบายความเป็นส่วนตัว");
        });
        fns.put("setAcceptPrivacyPolicy", r -> {
            JsonObject u = t("users").byId(r.s("uid"));
            if (u == null) return status("failed", "ไม่พบผู้ใช้");
            u.addProperty("accept_policy", "1");
            return status("success", "บันทึกการยอมรับนโยบายแล้ว");
        });

        // citizen reports (inform), service forms, complaints, contact messages
        fns.put("informList", r -> r.has("id") ? one(t("informs"), r.s("id"), this::informOut)
                : page(t("informs").where(x -> match(x, r, "uid") && (!"1".equals(r.s("front")) || eq(x, "status_int", "3"))), r, this::informOut));
        fns.put("informAdd", this::informAdd);
        fns.put("informUpdate", r -> {
            JsonObject row = t("informs").byId(r.s("id"));
            if (row == null) return status("failed", "ไม่พบเรื่องที่แจ้ง");
            if (r.has("type_id")) {
                row.addProperty("type_id", r.s("type_id"));
                row.addProperty("type_text", category("informType", r.s("type_id")));
            }
            for (String k : new String[]{"level_id", "damage_id"}) if (r.has(k)) row.addProperty(k, r.s(k));
            if (r.has("reply_by_admin")) row.addProperty("reply", r.s("reply_by_admin"));
            setStatus(row, "informStatus", r.s("status"));
            if ("1".equals(r.s("noti"))) {
                notify(str(row, "uid"), "เรื่องร้องเรียน", "เรื่อง \"" + str(row, "subject") + "\" " + str(row, "status"),
                        "informDetail", str(row, "id"));
            }
            return status("success", "บันทึกข้อมูลเรียบร้อยแล้ว");
        });
        fns.put("informAdminReply", r -> {
            if (!r.has("uploadKey")) return status("failed", "ไม่มี uploadKey");
            int n = keepFiles(r, r.s("uploadKey"), "img", "i_reply") + keepFiles(r, r.s("uploadKey"), "imageAfter", "i_after");
            return status("success", "บันทึกรูปภาพ " + n + " รูปเรียบร้อยแล้ว");
        });
        fns.put("informImage", r -> {
            String key = r.has("upload_key") ? r.s("upload_key") : r.s("uploadKey");
            return array(t("attachments").where(x -> eq(x, "upload_key", key)));
        });
        fns.put("removeFile", r -> {
            JsonObject a = t("attachments").byId(r.s("id"));
            if (a == null) return status("failed", "ไม่พบไฟล์");
            t("attachments").rows.remove(a);
            return status("success", "ลบไฟล์เรียบร้อยแล้ว");
        });
        // the report map (ceo MapFragment) sends the status "0" as "4"
        fns.put("mangerMapMarker", r -> array(t("informs").where(x -> isNumber(str(x, "latitude")) && isNumber(str(x, "longtitude"))
                && (!r.has("cid") || eq(x, "type_id", r.s("cid"))) && (!r.has("status") || eq(x, "status_int", "4".equals(r.s("status")) ? "0" : r.s("status"))))
                .stream().map(this::informMarker).collect(Collectors.toList())));
        fns.put("serviceFormAdd", r -> {
            JsonObject row = new JsonObject();
            row.addProperty("cid", r.s("cid"));
            row.addProperty("subject", category("service_form", r.s("cid")));
            row.addProperty("description", r.s("detail"));
            row.addProperty("fullname", r.s("name"));
            row.addProperty("phone", r.s("tel"));
            row.addProperty("uid", r.s("uid"));
            row.addProperty("latitude", r.s("latitude"));
            row.addProperty("longtitude", r.s("longtitude"));
            stamp(row, "service_form");
            setStatus(row, "serviceFormStatus", "0");
            t("service_forms").insert(row, true);
            keepFiles(r, str(row, "uploadKey"), "img", "i");
            JsonObject o = status("success", "ส่งคำร้องเรียบร้อยแล้ว");
            o.add("id", row.get("id"));
            return o;
        });
        fns.put("serviceFormList", r -> r.has("id") ? one(t("service_forms"), r.s("id"), x -> x)
                : page(t("service_forms").where(x -> match(x, r, "uid")), r, x -> x));
        fns.put("serviceFormUpdate", r -> {
            JsonObject row = t("service_forms").byId(r.s("id"));
            if (row == null) return status("failed", "ไม่พบคำร้อง");
            setStatus(row, "serviceFormStatus", r.s("status"));
            if ("1".equals(r.s("noti"))) {
                notify(str(row, "uid"), "คำร้องขอรับบริการ", "คำร้อง \"" + str(row, "subject") + "\" " + str(row, "status"), "serviceForm", str(row, "id"));
            }
            return status("success", "บันทึกสถานะเรียบร้อยแล้ว");
        });
        fns.put("complainAdd", r -> {
            JsonObject row = new JsonObject();
            for (String k : new String[]{"cid", "subject", "description", "name", "tel", "email", "uid", "latitude", "longtitude"}) row.addProperty(k, r.s(k));
            if (!r.has("subject")) row.addProperty("subject", r.has("sendName") ? r.s("sendName") : category("complain", r.s("cid")));
            stamp(row, "complain");
            setStatus(row, "informStatus", "0");
            t("complaints").insert(row, true);
            keepFiles(r, str(row, "uploadKey"), "img", "i");
            return status("success", "ส่งเรื่องร้องเรียนเรียบร้อยแล้ว");
        });
        fns.put("complainList", r -> page(t("complaints").where(x -> match(x, r, "uid")), r, x -> x));
        fns.put("contactusAdd", r -> {
            JsonObject u = userFor(r, r.s("username").isEmpty() ? r.s("tel") : r.s("username"));
            JsonObject row = new JsonObject();
            for (String k : new String[]{"subject", "name", "tel", "fax", "description"}) row.addProperty(k, r.s(k));
            row.addProperty("uid", u == null ? "" : str(u, "id"));
            stamp(row, "contactus");
            setStatus(row, "informStatus", "0");
            t("contactus").insert(row, true);
            return u == null ? status("success", "ส่งข้อมูลเรียบร้อยแล้ว") : record(u, "success", "ส่งข้อมูลเรียบร้อยแล้ว");
        });
        fns.put("contactusList", r -> page(t("contactus").where(x -> match(x, r, "uid")), r, x -> x));
        fns.put("siteDetail", r -> site);
        fns.put("contactusLocation", r -> {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"lat", "lng", "subject", "img"}) o.add(k, site.get(k));
            return o;
        });

        // categories and places
        fns.put("categoryList", this::categoryList);
        fns.put("servicePlaceMarkers", r -> array(t("service_places").where(x -> match(x, r, "cid"))));
        fns.put("servicePlaceDetail", r -> detail(t("service_places"), r));

        // lists: table, the request fields that filter it, and its detail function
        list("callCategory", "call_categories", "keyword");
        list("callList", "contacts", "cid", "keyword");
        detail("callDetail", "contacts");
        list("calendarList", "calendar", "keyword");
        detail("calendarDetail", "calendar");
        list("citizenGuideList", "citizen_guides", "cid", "keyword");
        detail("citizenGuideDetail", "citizen_guides");
        fns.put("iconCitizenList", r -> array(categories("citizen")));
        fns.put("iconCitizenHiList", r -> array(categories("citizen_hilight")));
        fns.put("serviceList", r -> page(categories("citizen"), r, x -> x));
        list("documentList", "documents", "cid", "cmd", "recomment", "keyword");
        fns.put("documentFile", r -> {
            JsonObject d = t("documents").byId(r.s("id"));
            if (d == null) return new JsonArray();
            if (d.has("files")) return d.get("files");
            JsonObject f = new JsonObject();
            f.add("subject", d.get("subject"));
            f.add("link", d.get("link"));
            JsonArray a = new JsonArray();
            a.add(f);
            return a;
        });
        fns.put("serviceDescription", r -> {
            JsonObject o = new JsonObject();
            o.add("result", array(t("citizen_guides").where(x -> match(x, r, "keyword"))));
            return o;
        });
        fns.put("serviceWelcome", r -> {
            JsonObject o = new JsonObject();
            o.add("message", site.get("welcome"));
            return o;
        });
        fns.put("get_service_subject", r -> {
            JsonArray words = new JsonArray();
            t("citizen_guides").where(x -> match(x, r, "keyword")).forEach(x -> words.add(str(x, "subject")));
            JsonObject o = new JsonObject();
            o.add("result", words);
            return o;
        });
        list("newsList", "news", "cid", "cmd", "keyword");
        fns.put("newsImportantList", r -> page(t("news").where(x -> eq(x, "cmd", "news_important") && match(x, r, "cid", "keyword")), r, x -> x));
        detail("newsDetail", "news");
        fns.put("eventsList2", r -> page(t("events").where(x -> match(x, r, "keyword")
                && (!r.has("end_date") || str(x, "date").compareTo(r.s("end_date")) <= 0)
                && (!r.has("start_date") || endDate(x).compareTo(r.s("start_date")) >= 0)), r, x -> x));
        fns.put("events2List", r -> page(t("events").where(x -> !r.has("start_date") || inMonth(x, r.s("start_date"))), r, x -> x));
        fns.put("eventsMain", r -> eventsMain());
        detail("events2Detail", "events");
        detail("eventsDetail", "events");
        list("activityFrontList", "activities", "keyword");
        detail("activityDetail", "activities");
        list("galleryList", "gallery", "cid", "keyword");
        detail("galleryDetail", "gallery");
        list("videoList", "videos", "keyword");
        detail("videoDetail", "videos");
        list("liveVideoList", "live_videos", "keyword");
        list("ebookList", "ebooks", "keyword");
        list("foodList", "food", "keyword");
        detail("eatDetail", "food");
        list("otopList", "otop", "keyword");
        detail("otopDetail", "otop");
        list("restList", "rest", "keyword");
        detail("restDetail", "rest");
        list("exerciseList", "exercise", "keyword");
        detail("exerciseDetail", "exercise");
        list("iconList", "icons");
        fns.put("imageList", r -> {
            Table t = t(r.s("table"));
            JsonObject row = t == null ? null : t.first(x -> eq(x, "uploadKey", r.s("uploadKey")));
            return row == null ? new JsonArray() : images(row);
        });
        fns.put("favoriteList", r -> {
            JsonObject wanted = r.has("allId") ? com.google.gson.JsonParser.parseString(r.s("allId")).getAsJsonObject() : new JsonObject();
            List<JsonObject> found = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : wanted.entrySet()) {
                for (JsonElement id : e.getValue().getAsJsonArray()) {
                    for (Table t : tables.values()) {
                        // only list content (rows carrying their table), not e.g. a notice that points at it
                        JsonObject row = t.first(x -> eq(x, "table", t.name) && eq(x, "fn_name", e.getKey()) && eq(x, "id", id.getAsString()));
                        if (row != null) found.add(row);
                    }
                }
            }
            return array(found);
        });
        list("personalBoardList", "personal_board", "cid", "keyword");
        list("waterList", "water", "cid");
        list("travelList", "travel", "cid", "keyword");
        detail("travelDetail", "travel");
        list("travelHighlightList", "travel_highlights", "keyword");
        fns.put("travelHighlightDetail", r -> {
            JsonObject row = t("travel_highlights").byId(r.s("id"));
            if (row == null) return new JsonArray();
            JsonObject d = detailOut(t("travel_highlights"), row);
            JsonArray places = new JsonArray();
            for (JsonElement id : row.has("place_ids") ? row.getAsJsonArray("place_ids") : new JsonArray()) {
                JsonObject p = t("travel").byId(id.getAsString());
                if (p == null) continue;
                JsonObject o = new JsonObject();
                for (String k : new String[]{"id", "subject", "display_image", "table", "table_info", "fn_name"}) o.add(k, p.get(k));
                o.add("tid", row.get("id"));
                places.add(o);
            }
            d.add("place", places);
            d.addProperty("placecount", places.size());
            return d;
        });
        fns.put("notificationList", r -> page(t("notices").where(x -> !r.has("uid") || eq(x, "uid", r.s("uid")) || str(x, "uid").isEmpty()), r, x -> x));
        fns.put("noticeList", r -> page(t("notices").where(x -> !r.has("uid") || eq(x, "uid", r.s("uid")) || str(x, "uid").isEmpty()), r, x -> x));

        // likes, comments, polls, pets, allowance
        fns.put("addLove", r -> love(r, 1));
        fns.put("removeLove", r -> love(r, -1));
        fns.put("commentList", r -> page(t("comments").where(x -> r.has("uploadKey") ? eq(x, "uploadKey", r.s("uploadKey")) : match(x, r, "tid")), r, x -> x));
        fns.put("commentAdd", r -> {
            if (!r.has("description")) return status("failed", "กรุณากรอกความคิดเห็น");
            JsonObject row = new JsonObject();
            for (String k : new String[]{"uploadKey", "tid", "cmd", "name", "email", "subject", "description"}) row.addProperty(k, r.s(k));
            row.addProperty("rating", r.i("rating", 0));
            stamp(row, null);
            t("comments").insert(row, true);
            for (Table t : tables.values()) {
                for (JsonObject x : t.where(x -> r.has("uploadKey") && eq(x, "uploadKey", r.s("uploadKey")) && x.has("comment"))) {
                    x.addProperty("comment", x.get("comment").getAsInt() + 1);
                }
            }
            return status("success", "ส่งความคิดเห็นเรียบร้อยแล้ว");
        });
        list("pollList", "polls", "cmd");
        fns.put("pollAdd", r -> {
            JsonObject poll = t("polls").first(x -> eq(x, "id", r.s("cid")) || r.has("uploadKey") && eq(x, "uploadKey", r.s("uploadKey")));
            if (poll == null) return status("failed", "ไม่พบแบบประเมิน");
            for (JsonElement e : poll.getAsJsonArray("option")) {
                JsonObject opt = e.getAsJsonObject();
                if (eq(opt, "id", r.s("id"))) {
                    opt.addProperty("count", opt.get("count").getAsInt() + 1);
                    JsonObject o = status("success", "ขอบคุณสำหรับการประเมินความพึงพอใจ");
                    o.add("option", poll.get("option"));
                    return o;
                }
            }
            return status("failed", "ไม่พบตัวเลือกนี้");
        });
        fns.put("checkUserMoney", r -> page(t("money").where(x -> eq(x, "cmd", r.s("cmd")) && match(x, r, "moo")
                && (!r.has("textAll") || (str(x, "fname") + " " + str(x, "idcard") + " " + str(x, "address")).contains(r.s("textAll").trim()))), r, x -> x));
        fns.put("petList", r -> {
            JsonObject u = t("users").byId(r.s("uid"));
            boolean admin = u != null && str(u, "userclass").endsWith("admin");
            List<JsonObject> pets = t("pets").where(x -> (admin || match(x, r, "uid"))
                    && (!"vaccine".equals(r.s("sort_by")) || !str(x, "vaccine_date").isEmpty()));
            if ("vaccine".equals(r.s("sort_by"))) pets.sort(Comparator.comparing(x -> str(x, "vaccine_iso")));
            return page(pets, r, x -> x);
        });
        fns.put("petDetail", r -> {
            JsonObject p = t("pets").byId(r.s("id"));
            if (p == null) return new JsonArray();
            JsonObject d = p.deepCopy();
            d.addProperty("age", str(p, "old_year") + " ปี " + str(p, "old_month") + " เดือน");
            return d;
        });
        list("petVaccineList", "pet_vaccines", "tid");
        fns.put("setPetStatus", r -> {
            JsonObject p = t("pets").byId(r.s("id"));
            if (p == null) return status("failed", "ไม่พบสัตว์เลี้ยง");
            String text = "2".equals(r.s("status")) ? "เสียชีวิต" : "สูญหาย";
            p.addProperty("vaccine_status", text);
            List<JsonObject> shots = t("pet_vaccines").where(x -> eq(x, "tid", str(p, "id")));
            if (!shots.isEmpty()) shots.get(shots.size() - 1).addProperty("vaccine_status", text);
            return status("success", "บันทึกสถานะเรียบร้อยแล้ว");
        });
    }

    /** fn lists `table`, filtered by the named request fields, one page at a time. */
    private void list(String fn, String table, String... filters) {
        fns.put(fn, r -> page(t(table).where(x -> match(x, r, filters)), r, x -> x));
    }

    private void detail(String fn, String table) {
        fns.put(fn, r -> detail(t(table), r));
    }

    // ---------------------------------------------------------------- accounts

    private Object userLogin(Req r) {
        JsonObject u;
        if ("fb".equals(r.s("login_type"))) {
            u = r.has("facebook_id") ? t("users").first(x -> eq(x, "facebook_id", r.s("facebook_id"))) : null;
            if (u == null) return status("failed", "ยังไม่ได้ลงทะเบียนด้วยบัญชี Facebook นี้");
        } else {
            u = findUser(r.s("username"));
            if (u == null || !r.has("password") || !str(u, "password").equals(r.s("password"))) {
                return status("failed", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
            }
        }
        return record(u, "success", "เข้าสู่ระบบเรียบร้อยแล้ว");
    }

    /** Tax login: the citizen is found by citizen id (or phone), made if new; the OTP goes to the phone on file. */
    private Object checkHaveUsers(Req r) {
        String cid = r.s("citizen_id").trim(), tel = r.s("telephone").trim();
        JsonObject u = cid.isEmpty() ? null : t("users").first(x -> eq(x, "citizen_id", cid));
        String rs = "1";
        if (u == null) u = findUser(tel);
        if (u != null && !str(u, "citizen_id").isEmpty() && !str(u, "citizen_id").equals(cid)) {
            JsonObject o = status("failed", "ข้อมูลไม่ตรงกับที่ลงทะเบียนไว้");
            o.addProperty("rs", "");
            return o;
        }
        if (u == null) {
            u = newUser((r.s("first_name") + " " + r.s("last_name")).trim(), tel, "", "");
            rs = "0";
        }
        u.addProperty("citizen_id", cid);
        makeOtp(str(u, "phone"));
        JsonObject o = record(u, "success", "ส่งรหัส OTP ไปที่เบอร์ " + str(u, "phone") + " แล้ว");
        o.addProperty("rs", rs);
        return o;
    }

    private JsonObject findUser(String login) {
        String l = login.trim();
        if (l.isEmpty()) return null;
        return t("users").first(u -> eq(u, "username", l) || eq(u, "phone", l) || str(u, "email").equalsIgnoreCase(l));
    }

    private JsonObject newUser(String name, String phone, String email, String password) {
        JsonObject u = new JsonObject();
        String[] parts = name.trim().split("\\s+", 2);
        u.addProperty("username", phone);
        u.addProperty("phone", phone);
        u.addProperty("email", email);
        u.addProperty("password", password);
        u.addProperty("fullname", name.trim());
        u.addProperty("fname", parts[0]);
        u.addProperty("lname", parts.length > 1 ? parts[1] : "");
        return t("users").insert(u, false);
    }

    /** The user a form is sent for: by uid, else by phone or e-mail (password checked when both sides have one), else a new user. */
    private JsonObject userFor(Req r, String phone) {
        JsonObject u = r.has("uid") ? t("users").byId(r.s("uid")) : null;
        if (u != null) return u;
        u = findUser(phone);
        if (u == null && r.has("email")) u = findUser(r.s("email"));
        if (u != null) {
            boolean bad = r.has("password") && !str(u, "password").isEmpty() && !str(u, "password").equals(r.s("password"));
            return bad ? null : u;
        }
        if (phone.isEmpty() && !r.has("email")) return null;
        return newUser(r.s("name"), phone, r.s("email"), r.s("password"));
    }

    /** status + msg + the user record every login-style reply carries (authen_token: the user's web login token). */
    private JsonObject record(JsonObject u, String status, String msg) {
        JsonObject o = status(status, msg);
        String uid = str(u, "id");
        o.addProperty("uid", uid);
        for (String k : USER_KEYS) o.addProperty(k, str(u, k));
        o.addProperty("telephone", str(u, "phone"));
        if (str(u, "authen_token").isEmpty()) u.addProperty("authen_token", Long.toHexString(random.nextLong() & Long.MAX_VALUE) + uid);
        o.add("authen_token", u.get("authen_token"));
        o.addProperty("countNoti", t("notices").where(x -> eq(x, "uid", uid) || str(x, "uid").isEmpty()).size());
        return o;
    }

    private void makeOtp(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(phone, code);
        lastOtps.put(phone, code);
        System.out.println("stand-in server: OTP for " + phone + " is " + code);
    }

    // ---------------------------------------------------------------- reports

    private Object informAdd(Req r) {
        JsonObject u = userFor(r, r.s("tel"));
        if (u == null && (r.has("tel") || r.has("email"))) return status("failed", "รหัสผ่านไม่ถูกต้อง");
        JsonObject row = new JsonObject();
        for (String k : new String[]{"subject", "near_location", "name", "tel", "email", "type_id", "level_id", "damage_id", "latitude", "longtitude"}) {
            row.addProperty(k, r.s(k));
        }
        row.addProperty("description", r.s("detail"));
        row.addProperty("uid", u == null ? "" : str(u, "id"));
        row.addProperty("create_by", str(row, "uid"));
        row.addProperty("type_text", category("informType", r.s("type_id")));
        stamp(row, "inform");
        setStatus(row, "informStatus", "0");
        t("informs").insert(row, true);
        keepFiles(r, str(row, "uploadKey"), "img", "i");
        JsonObject o = u == null ? status("success", "ส่งข้อมูลเรียบร้อยแล้ว") : record(u, "success", "ส่งข้อมูลเรียบร้อยแล้ว");
        o.add("id", row.get("id"));
        return o;
    }

    /** An inform row as lists show it, with its first reply and after images. */
    private JsonObject informOut(JsonObject row) {
        JsonObject o = row.deepCopy();
        o.addProperty("image_reply", firstFile(str(row, "uploadKey"), "i_reply"));
        o.addProperty("image_after", firstFile(str(row, "uploadKey"), "i_after"));
        o.addProperty("create_date_text", str(row, "create_date"));
        return o;
    }

    private JsonObject informMarker(JsonObject row) {
        JsonObject o = new JsonObject();
        o.add("id", row.get("id"));
        o.addProperty("cid", Integer.parseInt(str(row, "type_id").isEmpty() ? "0" : str(row, "type_id")));
        o.add("subject", row.get("subject"));
        o.addProperty("fn", "informDetail");
        String img = firstFile(str(row, "uploadKey"), "i");
        o.addProperty("display_image", img.isEmpty() ? base + "/files/inform-" + str(row, "type_id") + ".png" : img);
        o.addProperty("lat", Double.parseDouble(str(row, "latitude")));
        o.addProperty("lng", Double.parseDouble(str(row, "longtitude")));
        o.add("location", row.get("near_location"));
        o.addProperty("distance", "");
        o.add("description", row.get("description"));
        return o;
    }

    private String firstFile(String key, String type) {
        JsonObject a = t("attachments").first(x -> eq(x, "upload_key", key) && eq(x, "attact_type", type));
        return a == null ? "" : str(a, "filepath");
    }

    /** Keeps the uploaded parts named prefix0, prefix1, ... as attachments of `key`; returns how many. */
    private int keepFiles(Req r, String key, String prefix, String type) {
        int n = 0;
        for (Map.Entry<String, Upload> e : r.files.entrySet()) {
            if (!e.getKey().matches(prefix + "\\d*")) continue;
            String name = "up" + (++counter) + "-" + e.getValue().filename.replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(name, e.getValue());
            JsonObject a = new JsonObject();
            a.addProperty("upload_key", key);
            a.addProperty("attact_type", type);
            a.addProperty("filepath", base + "/files/" + name);
            t("attachments").insert(a, false);
            n++;
        }
        return n;
    }

    /** Sets status_int and the status text from the categories of `cmd`; an unknown value is kept as text. */
    private void setStatus(JsonObject row, String cmd, String status) {
        if (status.isEmpty()) return;
        String text = category(cmd, status);
        row.addProperty("status_int", text.isEmpty() ? str(row, "status_int") : status);
        row.addProperty("status", text.isEmpty() ? status : text);
    }

    /** New-row fields: an upload key, the time as ISO and as Thai text. */
    private void stamp(JsonObject row, String keyPrefix) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        row.addProperty("created_at", now.toString());
        row.addProperty("create_date", thaiDate(now.toLocalDate()) + " " + String.format("%02d:%02d", now.getHour(), now.getMinute()));
        if (keyPrefix != null) row.addProperty("uploadKey", keyPrefix + "-" + System.currentTimeMillis() + "-" + (++counter));
    }

    private void notify(String uid, String cate, String subject, String fn, String topicId) {
        JsonObject n = new JsonObject();
        n.addProperty("uid", uid);
        n.addProperty("cate_name", cate);
        n.addProperty("subject", subject);
        n.addProperty("fn_name", fn);
        n.addProperty("topic_id", Integer.parseInt(topicId));
        stamp(n, null);
        n.add("datetime", n.get("create_date"));
        t("notices").insert(n, true);
    }

    // ---------------------------------------------------------------- categories, events, details, likes

    private Object categoryList(Req r) {
        String cmd = r.s("cmd");
        if (cmd.equals("informYear")) {
            TreeSet<Integer> years = new TreeSet<>(Comparator.reverseOrder());
            for (JsonObject x : t("informs").where(x -> str(x, "created_at").length() >= 4)) years.add(Integer.parseInt(str(x, "created_at").substring(0, 4)) + 543);
            JsonArray a = new JsonArray();
            for (int y : years) {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(y));
                o.addProperty("subject", String.valueOf(y));
                a.add(o);
            }
            return a;
        }
        return page(categories(cmd), r, x -> x);
    }

    private List<JsonObject> categories(String cmd) {
        return t("categories").where(x -> eq(x, "cmd", cmd));
    }

    /** The subject of category `id` of `cmd`, or "". */
    private String category(String cmd, String id) {
        JsonObject c = t("categories").first(x -> eq(x, "cmd", cmd) && eq(x, "id", id));
        return c == null ? "" : str(c, "subject");
    }

    /** The next event from today on (else the latest one), with its month as the list's first month. */
    private Object eventsMain() {
        String today = LocalDate.now().toString();
        List<JsonObject> all = new ArrayList<>(t("events").rows);
        all.sort(Comparator.comparing(x -> str(x, "date")));
        JsonObject e = all.stream().filter(x -> str(x, "date").compareTo(today) >= 0).findFirst()
                .orElse(all.isEmpty() ? null : all.get(all.size() - 1));
        if (e == null) return new JsonArray();
        JsonObject o = e.deepCopy();
        LocalDate d = LocalDate.parse(str(e, "date"));
        o.addProperty("curr_date", MONTHS[d.getMonthValue() - 1] + " " + (d.getYear() + 543));
        o.addProperty("curr_date1", d.getMonthValue() + "-" + d.getYear());
        return o;
    }

    private static String endDate(JsonObject e) {
        return str(e, "end_date").isEmpty() ? str(e, "date") : str(e, "end_date");
    }

    /** monthYear is "M-YYYY" (Events2Activity). */
    private static boolean inMonth(JsonObject e, String monthYear) {
        String[] p = monthYear.split("-");
        if (p.length != 2 || str(e, "date").isEmpty()) return false;
        LocalDate d = LocalDate.parse(str(e, "date"));
        return String.valueOf(d.getMonthValue()).equals(p[0].replaceFirst("^0", "")) && String.valueOf(d.getYear()).equals(p[1]);
    }

    private Object detail(Table t, Req r) {
        JsonObject row = t.byId(r.s("id"));
        return row == null ? new JsonArray() : detailOut(t, row);
    }

    /** A row with every key a detail screen reads: images as `img` (URL array) and `imgcount`, event dates split up. */
    private JsonObject detailOut(Table t, JsonObject row) {
        JsonObject d = row.deepCopy();
        for (String k : DETAIL_KEYS) if (!d.has(k)) d.addProperty(k, "");
        JsonArray img = images(row);
        d.add("img", img);
        d.addProperty("imgcount", img.size());
        if (!str(row, "date").isEmpty()) {
            LocalDate s = LocalDate.parse(str(row, "date")), e = LocalDate.parse(endDate(row));
            d.addProperty("sdate", String.valueOf(s.getDayOfMonth()));
            d.addProperty("smonth", MONTHS[s.getMonthValue() - 1]);
            d.addProperty("syear", String.valueOf(s.getYear() + 543));
            d.addProperty("edate", String.valueOf(e.getDayOfMonth()));
            d.addProperty("emonth", MONTHS[e.getMonthValue() - 1]);
            d.addProperty("eyear", String.valueOf(e.getYear() + 543));
            long days = ChronoUnit.DAYS.between(LocalDate.now(), s);
            d.addProperty("countdown", days > 0 ? String.valueOf(days) : "");
        }
        if (!d.has("table_info") || str(d, "table_info").isEmpty()) d.addProperty("table_info", t.name);
        return d;
    }

    /** A row's pictures: its seeded `images` and the files uploaded under its uploadKey. */
    private JsonArray images(JsonObject row) {
        JsonArray img = new JsonArray();
        if (row.has("images")) row.getAsJsonArray("images").forEach(img::add);
        t("attachments").where(x -> eq(x, "upload_key", str(row, "uploadKey")) && eq(x, "attact_type", "i"))
                .forEach(x -> img.add(x.get("filepath")));
        return img;
    }

    private Object love(Req r, int step) {
        Table t = t(r.s("table"));
        JsonObject row = t == null ? null : t.byId(r.s("id"));
        if (row == null) return status("failed", "ไม่พบรายการ");
        int love = Math.max(0, (row.has("love") ? row.get("love").getAsInt() : 0) + step);
        row.addProperty("love", love);
        JsonObject o = status("success", "");
        o.addProperty("love", love);
        return o;
    }

    // ---------------------------------------------------------------- web pages

    String page(String path, Map<String, String> query) {
        String title = site.get("name").getAsString();
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1><p>")
                .append(esc(path)).append("</p>");
        if (path.equals("/app/authentication")) {
            String token = query.getOrDefault("authen_token", "");
            JsonObject u = token.isEmpty() ? null : t("users").first(x -> eq(x, "authen_token", token));
            b.append(u == null ? "<p>ไม่พบการเข้าสู่ระบบ</p>" : "<p>" + esc(str(u, "fullname")) + "</p>");
            if (u != null && query.containsKey("redirect")) {
                b.append("<p><a href=\"").append(esc(query.get("redirect"))).append("\">ต่อไป</a></p>");
            }
        }
        return b.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean eq(JsonObject row, String k, String v) {
        return str(row, k).equals(v);
    }

    /** Every named filter that the request carries holds for the row ("keyword": a text search). */
    private static boolean match(JsonObject row, Req r, String... filters) {
        for (String f : filters) {
            String v = r.s(f).trim();
            if (v.isEmpty() || f.equals("cid") && v.equals("0")) continue;
            if (f.equals("keyword")) {
                String text = (str(row, "subject") + " " + str(row, "description") + " " + str(row, "fullname") + " " + str(row, "position")).toLowerCase();
                if (!text.contains(v.toLowerCase())) return false;
            } else if (!str(row, f).equals(v)) {
                return false;
            }
        }
        return true;
    }

    private static JsonArray page(List<JsonObject> rows, Req r, Function<JsonObject, JsonObject> out) {
        int size = r.i("rows", 0), start = Math.max(0, r.i("start", 0));
        int from = size > 0 ? start * size : 0, to = size > 0 ? Math.min(rows.size(), from + size) : rows.size();
        JsonArray a = new JsonArray();
        for (int i = from; i < to; i++) a.add(out.apply(rows.get(i)));
        return a;
    }

    private static JsonArray one(Table t, String id, Function<JsonObject, JsonObject> out) {
        JsonArray a = new JsonArray();
        JsonObject row = t.byId(id);
        if (row != null) a.add(out.apply(row));
        return a;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    private static JsonObject status(String status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        return o;
    }

    static String thaiDate(LocalDate d) {
        return d.getDayOfMonth() + " " + MONTHS[d.getMonthValue() - 1] + " " + (d.getYear() + 543);
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
