/*
 * Each request is parsed outside any lock and then dispatched inside synchronized(this), the same
 * lock the public control methods take, so handlers and test calls see a single consistent state.
 * Handlers can throw BadRequest, which becomes a 400 reply; any other RuntimeException becomes a
 * 500 reply. Images generated or uploaded during a run exist only in memory and are lost on
 * stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A stand-in for the app's seven servers (realty API, login, passport profile, mcc, location, geo,
 * captcha), for tests and the start command: one loopback HTTP server that answers every call the
 * app makes, computed from the data in stubs/standin/data.txt and from what the requests keep in
 * memory while it runs. The app reaches it when the system property {@code realty.server} holds
 * {@link #address()}: requests then arrive with their own path and query and the original host in
 * the Host header, which selects the server. Images (photos, avatars, uploads, captcha) are
 * served from this address itself.
 */
public final class StandInServer {
    /** The data file, relative to the project root (the working directory). */
    static final String DATA_FILE = "stubs/standin/data.txt";

    private final HttpServer server;
    private final ExecutorService executor;
    final Data data;
    final Realty realty;
    final Services services;
    /** Generated or uploaded images by path under /img/. */
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, String> imageTypes = new HashMap<>();

    private StandInServer(final Data data, final int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        realty = new Realty(this);
        services = new Services(this);
    }

    /** Starts a stand-in on a free loopback port with the data of {@link #DATA_FILE}. */
    public static StandInServer start() throws IOException {
        return start(0);
    }

    /** Starts a stand-in on the given loopback port (0: a free one), e.g. again on a stopped one's port. */
    public static StandInServer start(final int port) throws IOException {
        final StandInServer s = new StandInServer(Data.load(Paths.get(DATA_FILE)), port);
        s.server.start();
        return s;
    }

    /**
     * Makes the realty Config call answer with the error code (1: the server error that tells the
     * app to update); 0 answers it normally again.
     */
    public synchronized void failConfig(final long code) {
        realty.configError = code;
    }

    /**
     * Ends the user's session as the server does when a token expires: requests with the old token
     * get code 2 and the next login gets a new token.
     */
    public synchronized void expireToken(final String email) {
        for (Data.User u : data.users) {
            if (u.email.equals(email)) {
                u.token = u.token + "1";
            }
        }
    }

    /**
     * Adds copies of an advert under new ids, each 1000 dearer than the one before, e.g. to give a
     * search more than one page.
     */
    public synchronized void copyAdvert(final long advId, final int copies) {
        realty.copy(advId, copies);
    }

    /** "127.0.0.1:PORT", the value for the system property {@code realty.server}. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The feedback received through mcc feedback/add, each as its fields and "files". */
    public synchronized List<Map<String, Object>> feedback() {
        return new ArrayList<>(services.feedback);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Starts the stand-in and prints its address; it runs until the process ends. */
    String base() {
        return "http://" + address();
    }

    // ------------------------------------------------------------------ requests

    /** One uploaded file part. */
    static final class FilePart {
        String name;
        String fileName;
        String mime;
        byte[] bytes;
    }

    /** A request: query, urlencoded and multipart fields merged in order (body last). */
    static final class Req {
        String host = "";
        String path = "";
        final List<String[]> params = new ArrayList<>();
        final List<FilePart> files = new ArrayList<>();
        final Map<String, String> cookies = new HashMap<>();

        /** The last non-empty value of a name (the body's when both have it), or null. */
        String get(final String name) {
            String v = null;
            for (String[] p : params) {
                if (p[0].equals(name) && !p[1].isEmpty() && !p[1].equals("null")) {
                    v = p[1];
                }
            }
            return v;
        }

        String get(final String name, final String def) {
            final String v = get(name);
            return v == null ? def : v;
        }

        List<String> all(final String name) {
            final List<String> list = new ArrayList<>();
            for (String[] p : params) {
                if (p[0].equals(name) && !p[1].isEmpty()) {
                    list.add(p[1]);
                }
            }
            return list;
        }

        FilePart file(final String name) {
            for (FilePart f : files) {
                if (f.name.equals(name)) {
                    return f;
                }
            }
            return null;
        }
    }

    /** A reply: JSON text or raw bytes. */
    static final class Reply {
        int status = 200;
        String mime = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new HashMap<>();

        static Reply json(final Map<String, Object> map) {
            final Reply r = new Reply();
            r.body = Json.write(map).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(final String mime, final byte[] body) {
            final Reply r = new Reply();
            r.mime = mime;
            r.body = body;
            return r;
        }

        static Reply status(final int status, final String text) {
            final Reply r = bytes("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            r.status = status;
            return r;
        }
    }

    /** Thrown by a handler for a malformed request (HTTP 400). */
    static final class BadRequest extends RuntimeException {
        BadRequest(final String message) {
            super(message);
        }
    }

    private void handle(final HttpExchange ex) throws IOException {
        Reply reply;
        try {
            final Req req = parse(ex);
            synchronized (this) {
                reply = dispatch(req);
            }
        } catch (BadRequest e) {
            reply = Reply.status(400, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.mime);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(final Req r) {
        switch (r.host) {
            case "api.example":
                return r.path.equals("/service/api/realty/") || r.path.equals("/service/api/realty")
                        ? realty.handle(r) : null404();
            case "login-service.example":
                return r.path.startsWith("/service/api/auth/public/1/login") ? services.login(r) : null404();
            case "api-service.example":
                return r.path.startsWith("/service/api/passport/v1") ? services.profile(r) : null404();
            case "location.example":
                if (r.path.startsWith("/service/api/location/area")) {
                    return services.areas(r);
                }
                return r.path.startsWith("/service/api/location/inline") ? services.inline(r) : null404();
            case "geo.example":
                return r.path.startsWith("/service/api/location/address") ? services.address(r) : null404();
            case "service.example":
                return services.mcc(r);
            case "captcha.example":
                return r.path.startsWith("/captcha/") ? services.captchaImage(r) : null404();
            default:
                return r.path.startsWith("/img/") ? image(r.path.substring(5))
                        : r.path.startsWith("/captcha/") ? services.captchaImage(r) : null404();
        }
    }

    static Reply null404() {
        return Reply.status(404, "not found");
    }

    private static Req parse(final HttpExchange ex) throws IOException {
        final Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.trim().toLowerCase();
        r.host = host.replaceFirst(":\\d+$", "");
        r.path = ex.getRequestURI().getRawPath();
        parseForm(ex.getRequestURI().getRawQuery(), r);
        final String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                final int eq = c.indexOf('=');
                if (eq > 0) {
                    r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        final byte[] body = ex.getRequestBody().readAllBytes();
        final String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            if (type.startsWith("multipart/")) {
                final int b = type.indexOf("boundary=");
                if (b < 0) {
                    throw new BadRequest("no boundary");
                }
                parseMultipart(body, type.substring(b + 9).replace("\"", "").split(";")[0].trim(), r);
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), r);
            }
        }
        return r;
    }

    private static void parseForm(final String raw, final Req r) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String name = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            r.params.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
    }

    private static int indexOf(final byte[] data, final byte[] what, final int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void parseMultipart(final byte[] body, final String boundary, final Req r) {
        final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new BadRequest("no multipart boundary in body");
        }
        while (true) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return;
            }
            final int headEnd = indexOf(body, crlf2, pos);
            final int next = indexOf(body, delimiter, pos);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                throw new BadRequest("broken multipart body");
            }
            final String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            final byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = null;
            String fileName = null;
            String mime = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                final String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    mime = line.substring(13).trim();
                }
            }
            if (name == null) {
                throw new BadRequest("multipart part without a name");
            }
            if (fileName != null) {
                final FilePart f = new FilePart();
                f.name = name;
                f.fileName = fileName;
                f.mime = mime;
                f.bytes = content;
                r.files.add(f);
            } else {
                r.params.add(new String[] {name, new String(content, StandardCharsets.UTF_8)});
            }
            pos = next;
        }
    }

    private static String attribute(final String header, final String name) {
        final java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    // ------------------------------------------------------------------ images

    /** Registers image bytes under /img/NAME and returns its URL. */
    String putImage(final String name, final String mime, final byte[] bytes) {
        images.put(name, bytes);
        imageTypes.put(name, mime);
        return base() + "/img/" + name;
    }

    /** A solid-colour placeholder PNG under /img/NAME (made once); returns its bytes. */
    byte[] placeholder(final String name, final int w, final int h) {
        byte[] png = images.get(name);
        if (png == null) {
            final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((name.replaceFirst("-[a-z]\\.png$", "").hashCode() & 0xff) / 255f, 0.35f, 0.85f));
            g.fillRect(0, 0, w, h);
            g.dispose();
            png = png(img);
            putImage(name, "image/png", png);
        }
        return png;
    }

    static byte[] png(final BufferedImage img) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON image object {path,url,w,h,size,mime} of a placeholder. */
    Map<String, Object> imageJson(final String name, final int w, final int h) {
        final Map<String, Object> m = new LinkedHashMap<>();
        final byte[] bytes = images.containsKey(name) ? images.get(name) : placeholder(name, w, h);
        m.put("path", "/img/" + name);
        m.put("url", base() + "/img/" + name);
        m.put("w", (long) w);
        m.put("h", (long) h);
        m.put("size", (long) bytes.length);
        m.put("mime", imageTypes.get(name));
        return m;
    }

    private Reply image(final String name) {
        final byte[] bytes = images.get(name);
        return bytes == null ? null404() : Reply.bytes(imageTypes.get(name), bytes);
    }

    // ------------------------------------------------------------------ JSON output

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    static final class Json {
        private Json() {
        }

        static String write(final Object value) {
            final StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(final Object v, final StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    string(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else if (v instanceof Double || v instanceof Float) {
                final double d = ((Number) v).doubleValue();
                sb.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                string(v.toString(), sb);
            }
        }

        private static void string(final String s, final StringBuilder sb) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                final char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    /** The status envelope every JSON reply carries; the payload is added beside it. */
    static Map<String, Object> envelope(final long code, final String message, final String type) {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("errorCode", code);
        m.put("errorType", type);
        m.put("errorMessage", message);
        return m;
    }
}
