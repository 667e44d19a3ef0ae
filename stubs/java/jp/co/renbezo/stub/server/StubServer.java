// Stand-in for the app's own backend and the outside APIs it calls (they can't be had): the HTTP server.
package jp.co.renbezo.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's own backend (proxy, match, suggest, old API, config, push registration,
 * log upload, web pages) and for the outside APIs the app calls (video search and details, CD search),
 * none of which can be had. One JDK HTTP server answers them all on loopback, in the formats the
 * app's parsers read, from the data set in {@link Catalog} and what the app sends it.
 * Port, paths and JSON keys come from src/main/res/values/strings_api.xml, the file the app reads.
 *
 * <p>Start: {@code mvn -q compile exec:java -Dexec.mainClass=jp.co.renbezo.stub.server.StubServer
 * -Dexec.classpathScope=compile [-Dexec.args=PORT]}. The start and the tests start it in-process on the
 * port of the settings (AppStart.server()).
 */
public final class StubServer {

    /** A request as the handlers see it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        /** scheme, host and port the client used, for the URLs written into answers */
        final String base;

        Request(String method, String path, String base) {
            this.method = method;
            this.path = path;
            this.base = base;
        }

        String param(String key) {
            return params.get(key);
        }

        String param(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        int intParam(String key, int def) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        long longParam(String key, long def) {
            try {
                return Long.parseLong(params.get(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    /** An answer. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(Object json) {
            return new Response(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response html(String html) {
            return new Response(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Response status(int status) {
            return new Response(status, "text/plain; charset=UTF-8", ("" + status).getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final Settings settings;
    private final Backend backend;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixRoutes = new LinkedHashMap<>();
    /** paths answered with an error status for now (the app's error paths) */
    private final Map<String, Integer> failures = new java.util.concurrent.ConcurrentHashMap<>();
    private HttpServer server;

    private StubServer(Settings settings) {
        this.settings = settings;
        this.backend = new Backend(settings);
        String proxy = settings.get("api_base_path_proxy");
        String match = settings.get("api_base_path_match");
        String api = settings.get("api_base_path_api");
        routes.put(proxy + settings.get("api_url_contents_list"), backend::contentsList);
        routes.put(proxy + settings.get("api_url_contents_detail"), backend::contentsDetail);
        routes.put(proxy + settings.get("api_url_lyric"), backend::lyric);
        routes.put(proxy + settings.get("api_url_genre_list"), backend::genreList);
        routes.put(proxy + settings.get("api_url_hot_trends"), backend::hotTrends);
        routes.put(proxy + settings.get("api_url_ranking_list"), backend::rankingList);
        routes.put(proxy + settings.get("api_url_up_list"), backend::upList);
        routes.put(proxy + settings.get("api_url_map_markers"), backend::mapMarkers);
        routes.put(settings.get("api_base_path_sgst") + settings.get("api_url_suggest"), backend::suggest);
        routes.put(match + settings.get("api_url_lyric_link"), backend::lyricLink);
        routes.put(match + settings.get("api_url_sel_song_no_link"), backend::selSongNoLink);
        routes.put(api + settings.get("api_url_lyric_get_lyric_sync"), backend::getLyricSync);
        routes.put(api + settings.get("api_url_lyric_update_lyric_sync"), backend::updateLyricSync);
        routes.put(settings.get("api_base_path_cdn") + settings.get("url_get_config"), backend::config);
        routes.put(settings.get("api_base_path_push") + settings.get("url_registration_id"), backend::registerPush);
        routes.put(settings.get("api_path_log_upload"), backend::uploadLog);
        String video = settings.get("api_base_path_video_api");
        routes.put(video + "/youtube/v3/search", backend::videoSearch);
        routes.put(video + "/youtube/v3/videos", backend::videoDetails);
        routes.put(settings.get("api_path_cd_search"), backend::cdSearch);
        for (String page : Pages.URL_SETTINGS) {
            routes.put(settings.pathOf(page), backend::page);
        }
        prefixRoutes.put(Pages.ALBUM_PATH, backend::page);
        prefixRoutes.put(Pages.SEARCH_PATH, backend::page);
        prefixRoutes.put(Backend.IMAGE_PATH, backend::image);
    }

    /** Starts a server on loopback at the port (0: any free port), with the settings file of the project. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("jml.strings", Settings.DEFAULT_FILE)));
    }

    static StubServer start(int port, File settingsFile) throws IOException {
        StubServer s = new StubServer(new Settings(settingsFile));
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::serve);
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The server's URL as the app's base URL setting names it, with the port it listens on. */
    public String getUrl() {
        return settings.get("api_server_base_url") + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Changes a service setting of the config (LicenseVer, InfoVer, UnsupportAnnounceDate, ...); returns the old value. */
    public String setConfig(String key, String value) {
        synchronized (backend) {
            return backend.serviceSettings.put(key, value);
        }
    }

    /** Answers the path with this error status from now on (0: answers it again). */
    public void setFailure(String path, int status) {
        if (status == 0) {
            failures.remove(path);
        } else {
            failures.put(path, status);
        }
    }

    /** The UUID the push token was registered with, or null. */
    public String registeredUuid(String token) {
        synchronized (backend) {
            return backend.registrations.get(token);
        }
    }

    /** The log archives uploaded so far, as sent. */
    public List<byte[]> uploadedLogs() {
        synchronized (backend) {
            return new ArrayList<>(backend.uploadedLogs);
        }
    }

    /** Starts the server on the port of the settings, or on the port given as the first argument. */
    public static void main(String[] args) throws IOException {
        Settings settings = new Settings(new File(System.getProperty("jml.strings", Settings.DEFAULT_FILE)));
        int port = Integer.parseInt(args.length > 0 ? args[0] : settings.get("api_server_port"));
        StubServer s = start(port);
        System.out.println("stand-in server on " + s.getUrl());
    }

    private void serve(HttpExchange ex) throws IOException {
        Response res;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    "http://" + (host != null ? host : "localhost:" + getPort()));
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
            parseForm(ex.getRequestURI().getRawQuery(), req);
            readBody(ex, req);
            Handler h = routes.get(req.path);
            Integer failure = failures.get(req.path);
            if (failure != null) {
                h = r -> Response.status(failure);
            }
            if (h == null) {
                for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                    if (req.path.startsWith(e.getKey())) {
                        h = e.getValue();
                    }
                }
            }
            res = h == null ? Response.status(404) : h.handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            res = Response.status(500);
        }
        ex.getResponseHeaders().set("Content-Type", res.contentType);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(res.body);
        }
    }

    private static void parseForm(String raw, Request req) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            req.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void readBody(HttpExchange ex, Request req) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(bos);
        }
        byte[] body = bos.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), req);
        }
    }

    /** Text parts become params, parts with a file name become files. */
    private static void parseMultipart(byte[] body, String boundary, Request req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            int end = next < 0 ? body.length : next;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = end;
            if (dataEnd - 2 >= dataStart && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                dataEnd -= 2;
            }
            String name = attribute(headers, "name");
            if (name != null) {
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                if (attribute(headers, "filename") != null) {
                    req.files.put(name, data);
                } else {
                    req.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int s = i + key.length();
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
