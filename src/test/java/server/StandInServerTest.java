/*
 * Runs the tests against a single StandInServer, started on a free port before the first test and
 * stopped after the last, so data one test adds is seen by the others. Each test posts JSON, or a
 * hand-built multipart body, to api/<function> through request, which fails on any status but 200.
 * Replies are parsed with array or obj. The tests check paging and filters, login and OTP rules,
 * writes showing up in later reads, and uploads served back unchanged.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The stand-in server's own rules, over real HTTP, as the app's HttpService calls it. */
public class StandInServerTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; every URL is then built from baseUrl, never
        // from a fixed port.
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void listsPageByPageIndexAndFilterByTheCallersFields() throws IOException {
        // start is a page index: 12 months in pages of 5 give 5, 5, 2
        assertEquals(5, array(post("categoryList", "{\"cmd\":\"informMonth\",\"start\":1,\"rows\":5}")).size());
        JsonArray last = array(post("categoryList", "{\"cmd\":\"informMonth\",\"start\":2,\"rows\":5}"));
        assertEquals(2, last.size());
        assertEquals("พฤศจิกายน", last.get(0).getAsJsonObject().get("subject").getAsString());
        // A page past the end comes back as the literal text [] rather than an error, which
        // callGetSync in ProgramTravelActivity treats as no more rows.
        assertEquals("[]", post("categoryList", "{\"cmd\":\"informMonth\",\"start\":3,\"rows\":5}"));
        // cmd from the query, also after a slash; a leftover id in the body does not filter
        assertEquals(3, array(post("categoryList/?cmd=complain", "")).size());
        assertEquals(4, array(post("categoryList", "{\"cmd\":\"informType\",\"id\":2}")).size());
        // cid filters, cid "0" means all; keyword searches
        JsonArray cid2 = array(post("newsList", "{\"start\":0,\"rows\":10,\"cid\":\"2\"}"));
        assertEquals(2, cid2.size());
        // Every row is checked, not just the count, so a filter that returns the right number of
        // wrong rows still fails.
        for (int i = 0; i < cid2.size(); i++) assertEquals(2, cid2.get(i).getAsJsonObject().get("cid").getAsInt());
        assertEquals(4, array(post("newsList", "{\"start\":0,\"rows\":10,\"cid\":\"0\"}")).size());
        assertEquals(1, array(post("newsList?cmd=news_deposit", "{\"start\":0,\"rows\":2}")).size());
        assertEquals(1, array(post("callList", "{\"cid\":\"3\",\"keyword\":\"เพลิง\"}")).size());
        // details find by id
        assertEquals(4, obj(post("newsDetail", "{\"id\":4}")).get("id").getAsInt());
        assertEquals(0, obj(post("newsDetail", "{\"id\":4}")).get("imgcount").getAsInt());
    }

    @Test
    public void loginChecksTheStoredPassword() throws IOException {
        JsonObject ok = obj(post("userLogin", "{\"login_type\":\"normal\",\"username\":\"admin\",\"password\":\"admin1234\"}"));
        assertEquals("success", ok.get("status").getAsString());
        assertEquals("admin", ok.get("userclass").getAsString());
        for (String k : new String[]{"uid", "local_id", "fname", "lname", "fullname", "avatar", "email", "phone", "address",
                "prefix", "tambon", "amphur", "province", "postcode", "authen_token", "citizen_id", "countNoti"}) {
            assertTrue(k, ok.has(k));
        }
        JsonObject bad = obj(post("userLogin", "{\"login_type\":\"normal\",\"username\":\"admin\",\"password\":\"wrong\"}"));
        assertEquals("failed", bad.get("status").getAsString());
        assertFalse(bad.get("msg").getAsString().isEmpty());
        // A failed login must carry a non-empty msg and no uid field at all.
        assertFalse(bad.has("uid"));
    }

    @Test
    public void otpIsCheckedPerPhone() throws IOException {
        assertEquals("success", obj(post("setOtp", "{\"telephone\":\"0861112222\"}")).get("status").getAsString());
        // The code is read from the server object through lastOtp, not from the setOtp reply.
        String code = server.lastOtp("0861112222");
        assertNotNull(code);
        // Picks a wrong code that can never equal the real one: if the code happens to be 000000,
        // the guess becomes 111111.
        String wrong = code.equals("000000") ? "111111" : "000000";
        JsonObject no = obj(post("checkOtp", "{\"telephone\":\"0861112222\",\"otp\":\"" + wrong + "\"}"));
        assertEquals("failed", no.get("status").getAsString());
        assertFalse(no.get("msg").getAsString().isEmpty());
        // The right code sent with another phone fails, so codes are kept per phone. The correct
        // pair still succeeds after the earlier wrong attempt.
        assertEquals("failed", obj(post("checkOtp", "{\"telephone\":\"0800000000\",\"otp\":\"" + code + "\"}")).get("status").getAsString());
        assertEquals("success", obj(post("checkOtp", "{\"telephone\":\"0861112222\",\"otp\":\"" + code + "\"}")).get("status").getAsString());
    }

    @Test
    public void whatIsAddedShowsInLaterListsAndDetails() throws IOException {
        // The server's data is shared across this class's tests, so the count is read here and
        // compared against, not fixed. rows 50 keeps every row on one page.
        int before = array(post("contactusList", "{\"start\":0,\"rows\":50,\"uid\":\"1\"}")).size();
        JsonObject reply = obj(post("contactusAdd", "{\"subject\":\"ขอข้อมูลการจัดเก็บขยะ\",\"name\":\"สมชาย ใจดี\",\"tel\":\"0812345678\","
                + "\"description\":\"วันไหนรถขยะเข้าซอย 5\",\"uid\":\"1\"}"));
        assertEquals("1", reply.get("uid").getAsString());
        JsonArray after = array(post("contactusList", "{\"start\":0,\"rows\":50,\"uid\":\"1\"}"));
        assertEquals(before + 1, after.size());
        // The new item is at index 0, so contactusList returns the newest entry first.
        assertEquals("ขอข้อมูลการจัดเก็บขยะ", after.get(0).getAsJsonObject().get("subject").getAsString());

        assertEquals("success", obj(post("informUpdate", "{\"id\":3,\"status\":\"1\",\"type_id\":3,\"reply_by_admin\":\"รับเรื่องแล้ว\"}")).get("status").getAsString());
        JsonObject inform = array(post("informList", "{\"id\":3}")).get(0).getAsJsonObject();
        // status 1 comes back both as status_int and as its text form, with reply_by_admin under
        // reply.
        assertEquals("1", inform.get("status_int").getAsString());
        assertEquals("กำลังดำเนินการ", inform.get("status").getAsString());
        assertEquals("รับเรื่องแล้ว", inform.get("reply").getAsString());

        // love is read first and compared as love + 1, so the test holds whatever count the data
        // already had. addLove returns the new count and travelDetail keeps it.
        int love = obj(post("travelDetail", "{\"id\":2}")).get("love").getAsInt();
        assertEquals(love + 1, obj(post("addLove", "{\"id\":2,\"table\":\"travel\"}")).get("love").getAsInt());
        assertEquals(love + 1, obj(post("travelDetail", "{\"id\":2}")).get("love").getAsInt());
    }

    @Test
    public void multipartUploadsAreServedBack() throws IOException {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        String boundary = "b0undary42";
        // The multipart body is built by hand: each part opens with --boundary, its headers, a
        // blank line and the value, and the body closes with --boundary--.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"subject", "ท่อประปาแตก"}, {"near_location", "หน้าวัด"}, {"detail", "น้ำไหลนองถนน"},
                {"email", ""}, {"password", "secret99"}, {"name", "ทดสอบ ระบบ"}, {"tel", "0877777777"}, {"uid", ""},
                {"type_id", "4"}, {"level_id", "2"}, {"damage_id", "1"}, {"latitude", "17.41"}, {"longtitude", "104.78"}};
        for (String[] f : fields) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Unlike the text fields, the file part carries a filename and its own Content-Type header
        // before the raw bytes.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"img0\"; filename=\"pipe.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(photo);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        JsonObject reply = obj(new String(request("api/informAdd", "multipart/form-data; boundary=" + boundary, body.toByteArray()),
                StandardCharsets.UTF_8));
        assertEquals("success", reply.get("status").getAsString());
        assertEquals("ทดสอบ ระบบ", reply.get("fullname").getAsString());

        JsonObject inform = array(post("informList", "{\"id\":" + reply.get("id").getAsInt() + "}")).get(0).getAsJsonObject();
        assertEquals("ท่อประปาแตก", inform.get("subject").getAsString());
        JsonArray files = array(post("informImage", "{\"upload_key\":\"" + inform.get("uploadKey").getAsString() + "\"}"));
        assertEquals(1, files.size());
        assertEquals("i", files.get(0).getAsJsonObject().get("attact_type").getAsString());
        String url = files.get(0).getAsJsonObject().get("filepath").getAsString();
        assertTrue(url, url.startsWith(server.baseUrl() + "files/"));
        // The served bytes must match the uploaded ones exactly, so any text decoding of the file
        // part would fail here.
        assertArrayEquals(photo, get(url));
        // a seeded image name that was never uploaded is a placeholder PNG
        byte[] png = get(server.baseUrl() + "files/news-1.png");
        assertEquals((byte) 0x89, png[0]);
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.ISO_8859_1));
    }

    // ---------------------------------------------------------------- HTTP as HttpService does it

    private static String post(String fn, String json) throws IOException {
        // Sends the JSON as UTF-8 with the charset named in Content-Type, so Thai text survives,
        // and decodes the reply as UTF-8 too.
        return new String(request("api/" + fn, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    /**
     * POSTs body to baseUrl + path. setDoOutput comes before getOutputStream, and the stream is
     * closed before getResponseCode so the whole body is sent first.
     */
    private static byte[] request(String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // The path is the assertion message, so a failing status names the function that failed.
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Plain GET, the default method of HttpURLConnection; it also fails on any status but 200.
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Throws IllegalStateException if the reply is valid JSON of the other shape, such as an
     * object where an array was expected.
     */
    private static JsonArray array(String text) {
        return JsonParser.parseString(text).getAsJsonArray();
    }

    private static JsonObject obj(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
