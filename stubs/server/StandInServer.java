/*
 * Runs one HTTP server whose cached thread pool passes every request to handle, which routes by
 * path prefix. API requests become an Api.Req, built from a JSON object body or from multipart
 * fields and files, and get a JSON answer. File requests return a stored upload or a generated
 * solid-colour PNG, and web and app paths get an HTML page. Every call into the shared Api runs
 * inside synchronized (api), so requests on parallel threads reach its in-memory state one at a
 * time. The seed is loaded once in the constructor with {base} replaced by this server's own
 * address, so links stay correct even when port 0 picks the port. Any exception becomes a 500
 * reply carrying its text, and the exchange is always closed.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A small working replacement of the municipal server that the app talks to, for running and
 * testing the app on this machine. It keeps its data in memory: it starts from the seed
 * stubs/server/data.json, and everything the app sends (reports, forms, users, votes, likes,
 * comments, uploaded files) is stored and shows up in later answers. The seed file is never
 * rewritten.
 *
 * URL layout, under http://localhost:PORT/ :
 *   api/FUNCTION[?cmd=...]  the JSON service: POST a JSON body or a multipart form, get JSON back
 *                           (the functions are in {@link Api})
 *   web/...  app/...        the municipality's site and the app pages: a tiny HTML page per path
 *   files/NAME              uploaded files; any other name gets a one-colour placeholder PNG
 *
 * Run: main (port 8765, or args[0]); in tests: {@code StandInServer.start(0)} ... {@code stop()}.
 * One-time codes are printed on standard output (there is no SMS gateway).
 */
public final class StandInServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        String base = "http://localhost:" + http.getAddress().getPort();
        api = new Api(base, JsonParser.parseString(loadSeed().replace("{base}", base)).getAsJsonObject());
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0: any free port) with a fresh copy of the seed data. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. http://localhost:8765/ — what the app's `server.url` property takes. */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    /** The last one-time code made for this phone number, or null. */
    public String lastOtp(String phone) {
        return api.lastOtp(phone);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in municipal server listening on " + s.baseUrl()
                + " (JSON service: " + s.baseUrl() + "api/)");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api/")) {
                String fn = path.substring(5);
                while (fn.endsWith("/")) fn = fn.substring(0, fn.length() - 1);
                Api.Req req = readRequest(ex, query);
                Object reply;
                synchronized (api) {
                    reply = api.call(fn, req);
                }
                if (reply == null) {
                    System.out.println("stand-in server: unknown function " + fn);
                    send(ex, 404, "application/json; charset=utf-8", "{\"status\":\"failed\",\"msg\":\"unknown function " + fn + "\"}");
                } else {
                    String text = reply instanceof JsonElement ? reply.toString() : String.valueOf(reply);
                    send(ex, 200, "application/json; charset=utf-8", text);
                }
            } else if (path.startsWith("/files/")) {
                String name = URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8);
                Api.Upload up;
                synchronized (api) {
                    up = api.file(name);
                }
                if (up != null) send(ex, 200, up.contentType, up.data);
                else send(ex, 200, "image/png", png(0xFF000000 | name.hashCode() & 0x7F7F7F | 0x404040));
            } else if (path.startsWith("/web/") || path.startsWith("/app/") || path.equals("/")) {
                String page;
                synchronized (api) {
                    page = api.page(path, query);
                }
                send(ex, 200, "text/html; charset=utf-8", page);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A JSON body becomes the fields; a multipart body gives form fields and files. */
    private static Api.Req readRequest(HttpExchange ex, Map<String, String> query) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Api.Req req = new Api.Req(query);
        if (type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(body, boundary(type), req);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) req.fields = JsonParser.parseString(text).getAsJsonObject();
        }
        return req;
    }

    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring(9);
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    static void parseMultipart(byte[] body, String boundary, Api.Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name != null) {
                if (filename == null) {
                    req.fields.addProperty(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    String ct = "application/octet-stream";
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) ct = line.substring(13).trim();
                    }
                    req.files.put(name, new Api.Upload(filename, ct, content));
                }
            }
            pos = next + 2;
        }
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    String v = p.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- seed and placeholder art

    /** data.json next to this class on the class path, else stubs/server/data.json from the project folder. */
    private static String loadSeed() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String prop = System.getProperty("standin.data");
        if (prop != null) return Files.readString(new File(prop).toPath());
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (int up = 0; dir != null && up < 4; up++, dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/server/data.json");
            if (f.isFile()) return Files.readString(f.toPath());
        }
        throw new IOException("stubs/server/data.json not found (class path, -Dstandin.data, or the project folder)");
    }

    /** A 32x32 PNG of one colour (0xRRGGBB). */
    static byte[] png(int rgb) {
        int w = 32, h = 32;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        int n = data.length;
        out.writeBytes(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
