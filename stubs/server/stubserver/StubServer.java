// Stand-in for the outside services the app talks to, which cannot be reached here: TMDB (api.themoviedb.org),
// Trakt (api.trakt.tv), AllDebrid (api.alldebrid.com, alldebrid.com), VidEasy (api.wingsdatabase.com, enc-dec.app
// and its media host) and Player4u (a.111477.xyz, uqloads.xyz and its playlist host). One loopback HTTP server that
// tells them apart by the Host header, answering from catalog.json beside it and from state kept in memory.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    /** A catalog title: type 0 movie, 1 show; a show's seasons hold [name, air date, runtime, overview] rows. */
    record Title(int type, long id, String name, String date, String overview, String poster, String backdrop,
                 JsonArray similar, JsonArray seasons) {
        String year() {
            return date.substring(0, 4);
        }

        JsonArray season(int s) {
            return seasons.get(s - 1).getAsJsonArray();
        }

        boolean has(int s, int e) {
            return type == 1 && s >= 1 && s <= seasons.size() && e >= 1 && e <= season(s).size();
        }
    }

    record Reply(int code, String type, byte[] body) {
        static Reply text(int code, String type, String s) {
            return new Reply(code, type, s.getBytes(UTF_8));
        }

        static Reply json(int code, JsonElement e) {
            return text(code, "application/json", e.toString());
        }
    }

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PACKER = "eval(function(p,a,c,k,e,d){e=function(c){return c.toString(36)};"
            + "if(!''.replace(/^/,String)){while(c--){d[c.toString(a)]=k[c]||c.toString(a)}k=[function(e){return d[e]}];"
            + "e=function(){return'\\\\w+'};c=1};while(c--){if(k[c]){p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c])}}return p}";

    private final JsonObject cat;
    private final List<Title> movies = new ArrayList<>(), shows = new ArrayList<>();
    private final Map<Long, Title> byId = new HashMap<>();
    /** Trakt lists: token -> "list/type" -> tmdb ids. */
    private final Map<String, Map<String, Set<Long>>> trakt = new ConcurrentHashMap<>();
    /** VidEasy seeds handed out: seed -> tmdb id. */
    private final Map<String, Long> seeds = new ConcurrentHashMap<>();
    /** AllDebrid pins: pin -> {check, expiry millis, apikey once activated}. */
    private final Map<String, Object[]> pins = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService pool;

    private StubServer(JsonObject cat) {
        this.cat = cat;
        for (int type = 0; type < 2; type++) {
            for (JsonElement e : cat.getAsJsonArray(type == 0 ? "movies" : "shows")) {
                JsonArray a = e.getAsJsonArray();
                Title t = new Title(type, a.get(0).getAsLong(), a.get(1).getAsString(), a.get(2).getAsString(), a.get(3).getAsString(),
                        a.get(4).getAsString(), a.get(5).getAsString(), a.get(6).getAsJsonArray(), type == 1 ? a.get(7).getAsJsonArray() : null);
                (type == 0 ? movies : shows).add(t);
                byId.put(t.id(), t);
            }
        }
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(loadCatalog());
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            s.server.setExecutor(s.pool);
            s.server.createContext("/", s::handle);
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** The catalog from the classpath, else stubs/server/stubserver/catalog.json under the working directory. */
    private static JsonObject loadCatalog() throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("catalog.json")) {
            return (in != null ? JsonParser.parseReader(new InputStreamReader(in, UTF_8))
                    : JsonParser.parseString(Files.readString(Path.of("stubs/server/stubserver/catalog.json")))).getAsJsonObject();
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** A copy of one Trakt list ("collection", "watchlist", "history") of one type ("movies", "shows") of a token. */
    public Set<Long> trakt(String token, String list, String type) {
        return new LinkedHashSet<>(traktList(token, list, type));
    }

    /** Serves on the port in args[0] (default 8900) until killed. */
    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8900).base());
    }

    private Set<Long> traktList(String token, String list, String type) {
        return trakt.computeIfAbsent(token, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(list + "/" + type, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
            Map<String, String> q = new HashMap<>();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Reply r;
            try {
                r = switch (host) {
                    case "api.themoviedb.org" -> tmdb(path, q);
                    case "api.trakt.tv" -> trakt(ex, method, path, body);
                    case "api.alldebrid.com", "alldebrid.com" -> allDebrid(host, path, q);
                    case "api.wingsdatabase.com" -> wings(path, q);
                    case "enc-dec.app" -> method.equals("POST") && path.equals("/api/dec-videasy") ? decVidEasy(body) : null;
                    case "a.111477.xyz" -> player4u(dec(path));
                    case "uqloads.xyz" -> uqloads(path);
                    default -> listed("hosts", host) ? media(path) : null;
                };
            } catch (NoSuchElementException e) {
                r = null;
            } catch (RuntimeException e) {
                r = Reply.json(400, obj("error", "bad request: " + e));
            }
            r = r != null ? r : Reply.json(404, obj("error", "not found"));
            System.out.println(method + " " + host + " " + path);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (Exception e) {
            System.out.println("stub server: " + e);
        }
    }

    // ---- TMDB v3: lists paged by the catalog's page_size ----

    private Reply tmdb(String path, Map<String, String> q) {
        if (q.getOrDefault("api_key", "").isEmpty()) {
            return Reply.json(401, obj("status_code", 7, "status_message", "Invalid API key: You must be granted a valid key."));
        }
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        if (page < 1 || page > 500) {
            return Reply.json(400, obj("status_code", 22, "status_message", "Invalid page: Pages start at 1 and max at 500."));
        }
        Matcher m;
        if (path.equals("/3/movie/popular") || path.equals("/3/tv/popular")) {
            return Reply.json(200, page(path.startsWith("/3/tv") ? shows : movies, page, false));
        }
        if (path.equals("/3/movie/now_playing")) {
            String min = cat.getAsJsonArray("now_playing").get(0).getAsString(), max = cat.getAsJsonArray("now_playing").get(1).getAsString();
            List<Title> now = new ArrayList<>(movies.stream().filter(t -> t.date().compareTo(min) >= 0 && t.date().compareTo(max) <= 0).toList());
            now.sort((a, b) -> b.date().compareTo(a.date()));
            JsonObject o = page(now, page, false);
            o.add("dates", obj("minimum", min, "maximum", max));
            return Reply.json(200, o);
        }
        if (path.equals("/3/search/multi")) {
            String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            List<Title> all = new ArrayList<>(movies);
            all.addAll(shows);
            all.removeIf(t -> query.isEmpty() || !t.name().toLowerCase(Locale.ROOT).contains(query));
            return Reply.json(200, page(all, page, true));
        }
        if ((m = match("/3/(movie|tv)/(\\d+)/similar", path)) != null) {
            List<Title> similar = new ArrayList<>();
            title(m.group(1).equals("tv") ? 1 : 0, m.group(2)).similar().forEach(e -> similar.add(byId.get(e.getAsLong())));
            return Reply.json(200, page(similar, page, false));
        }
        if ((m = match("/3/tv/(\\d+)", path)) != null) {
            Title t = title(1, m.group(1));
            JsonObject o = result(t, false);
            JsonArray seasons = new JsonArray();
            for (int s = 1; s <= t.seasons().size(); s++) {
                seasons.add(obj("id", t.id() * 100 + s, "season_number", s, "name", "Season " + s, "episode_count", t.season(s).size(),
                        "air_date", t.season(s).get(0).getAsJsonArray().get(1).getAsString(), "poster_path", t.poster()));
            }
            o.add("seasons", seasons);
            o.addProperty("number_of_seasons", seasons.size());
            return Reply.json(200, o);
        }
        if ((m = match("/3/tv/(\\d+)/season/(\\d+)", path)) != null) {
            Title t = title(1, m.group(1));
            int s = Integer.parseInt(m.group(2));
            need(t.has(s, 1) ? t : null);
            JsonArray episodes = new JsonArray();
            for (int e = 1; e <= t.season(s).size(); e++) {
                JsonArray ep = t.season(s).get(e - 1).getAsJsonArray();
                episodes.add(obj("id", t.id() * 10000 + s * 100 + e, "show_id", t.id(), "season_number", s, "episode_number", e,
                        "name", ep.get(0).getAsString(), "air_date", ep.get(1).getAsString(), "runtime", ep.get(2).getAsInt(),
                        "overview", ep.get(3).getAsString(), "still_path", "/s" + t.id() + "-" + s + "-" + e + ".jpg"));
            }
            return Reply.json(200, obj("id", t.id() * 100 + s, "season_number", s, "name", "Season " + s, "episodes", episodes));
        }
        return null;
    }

    private JsonObject page(List<Title> list, int page, boolean withType) {
        int size = cat.get("page_size").getAsInt();
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
            results.add(result(list.get(i), withType));
        }
        return obj("page", page, "results", results, "total_pages", Math.max(1, (list.size() + size - 1) / size), "total_results", list.size());
    }

    private JsonObject result(Title t, boolean withType) {
        JsonObject o = obj("id", t.id(), t.type() == 0 ? "title" : "name", t.name(), "overview", t.overview(),
                t.type() == 0 ? "release_date" : "first_air_date", t.date(), "poster_path", t.poster(), "backdrop_path", t.backdrop());
        if (withType) {
            o.addProperty("media_type", t.type() == 0 ? "movie" : "tv");
        }
        return o;
    }

    // ---- Trakt: lists per bearer token ----

    private Reply trakt(HttpExchange ex, String method, String path, String body) {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")), token = auth.replaceFirst("^Bearer ", "");
        if (token.equals(auth) || token.isBlank()) {
            return Reply.json(401, obj("error", "invalid_token"));
        }
        if (ex.getRequestHeaders().getFirst("trakt-api-key") == null) {
            return Reply.json(403, obj("error", "invalid_api_key"));
        }
        Matcher m;
        if (method.equals("GET") && (m = match("/sync/(collection|watchlist|history)/(movies|shows)", path)) != null) {
            JsonArray items = new JsonArray();
            for (long id : trakt(token, m.group(1), m.group(2))) {
                Title t = byId.get(id);
                items.add(obj(t.type() == 0 ? "movie" : "show", obj("title", t.name(), "year", Integer.parseInt(t.year()), "ids", obj("tmdb", id))));
            }
            return Reply.json(200, items);
        }
        if (!method.equals("POST") || (m = match("/sync/(collection|watchlist|history)(/remove)?", path)) == null) {
            return null;
        }
        boolean remove = m.group(2) != null;
        JsonObject in = JsonParser.parseString(body).getAsJsonObject(), done = new JsonObject(), notFound = new JsonObject();
        for (String type : List.of("movies", "shows")) {
            int n = 0;
            JsonArray missing = new JsonArray();
            for (JsonElement item : in.has(type) ? in.getAsJsonArray(type) : new JsonArray()) {
                JsonElement tmdb = item.getAsJsonObject().getAsJsonObject("ids").get("tmdb");
                Title t = tmdb == null || tmdb.isJsonNull() ? null : byId.get(tmdb.getAsLong());
                if (t == null || t.type() != (type.equals("movies") ? 0 : 1)) {
                    missing.add(item);
                } else if (remove ? traktList(token, m.group(1), type).remove(t.id()) : traktList(token, m.group(1), type).add(t.id())) {
                    n++;
                }
            }
            done.addProperty(type, n);
            notFound.add(type, missing);
        }
        return Reply.json(remove ? 200 : 201, obj(remove ? "deleted" : "added", done, "not_found", notFound));
    }

    // ---- AllDebrid: a pin is activated by opening its user_url ----

    private Reply allDebrid(String host, String path, Map<String, String> q) {
        String pin = q.getOrDefault("pin", "");
        Object[] p = pins.get(pin);
        boolean live = p != null && System.currentTimeMillis() < (long) p[1];
        if (host.equals("alldebrid.com")) {
            if (!path.startsWith("/pin") || !live) {
                return Reply.text(404, "text/html", "<html><body><p>Unknown or expired PIN.</p></body></html>");
            }
            p[2] = p[2] != null ? p[2] : hex(20);
            return Reply.text(200, "text/html", "<html><body><p>PIN " + pin + " activated.</p></body></html>");
        }
        if (path.equals("/v4/pin/get")) {
            String newPin = Long.toString(46_656 + RANDOM.nextInt(1_632_960), 36).toUpperCase(Locale.ROOT), check = hex(20);
            pins.put(newPin, new Object[]{check, System.currentTimeMillis() + 600_000L, null});
            return Reply.json(200, obj("status", "success", "data", obj("pin", newPin, "check", check, "expires_in", 600,
                    "user_url", "https://alldebrid.com/pin/?pin=" + newPin, "base_url", "https://alldebrid.com/pin/",
                    "check_url", "https://api.alldebrid.com/v4/pin/check?agent=" + URLEncoder.encode(q.getOrDefault("agent", ""), UTF_8)
                            + "&check=" + check + "&pin=" + newPin)));
        }
        if (!path.equals("/v4/pin/check")) {
            return null;
        }
        if (!live || !p[0].equals(q.get("check"))) {
            return Reply.json(200, obj("status", "error", "error", obj("code", "PIN_INVALID", "message", "The pin is invalid or expired")));
        }
        JsonObject data = obj("activated", p[2] != null, "expires_in", ((long) p[1] - System.currentTimeMillis()) / 1000);
        if (p[2] != null) {
            data.addProperty("apikey", (String) p[2]);
        }
        return Reply.json(200, obj("status", "success", "data", data));
    }

    // ---- VidEasy: seed, encrypted sources per server, their decryption ----

    private Reply wings(String path, Map<String, String> q) {
        if (path.equals("/seed")) {
            long id = need(byId.get(Long.parseLong(q.get("mediaId")))).id();
            String seed = hex(8);
            seeds.put(seed, id);
            return Reply.json(200, obj("seed", seed));
        }
        Matcher m = match("/([\\w-]+)/sources-with-title", path);
        if (m == null) {
            return null;
        }
        String seed = q.getOrDefault("seed", "");
        Title t = byId.get(Long.parseLong(q.get("tmdbId")));
        if (t == null || !Long.valueOf(t.id()).equals(seeds.get(seed))) {
            return Reply.json(403, obj("error", "invalid seed"));
        }
        String key = mediaKey(t, q.get("mediaType"), q.get("seasonId"), q.get("episodeId"));
        JsonArray sources = new JsonArray();
        for (JsonElement e : need(key != null ? cat.getAsJsonObject("videasy").getAsJsonArray(m.group(1)) : null)) {
            JsonObject s = e.getAsJsonObject();
            sources.add(obj("url", s.get("url").getAsString().replace("{key}", key), "quality", s.get("quality").getAsString()));
        }
        return Reply.text(200, "text/plain", crypt(obj("sources", sources, "subtitles", new JsonArray()).toString(), seed, true));
    }

    private Reply decVidEasy(String body) {
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        try {
            JsonObject result = JsonParser.parseString(crypt(in.get("text").getAsString(), in.get("seed").getAsString(), false)).getAsJsonObject();
            return Reply.json(200, obj("status", 200, "result", result));
        } catch (RuntimeException e) {
            return Reply.json(400, obj("status", 400, "error", "decryption failed"));
        }
    }

    /** The VidEasy scheme here: UTF-8 bytes XOR the seed's bytes (repeated), then base64; decrypting reverses it. */
    static String crypt(String text, String seed, boolean encrypt) {
        byte[] b = encrypt ? text.getBytes(UTF_8) : Base64.getDecoder().decode(text.trim()), k = seed.getBytes(UTF_8);
        for (int i = 0; i < b.length; i++) {
            b[i] ^= k[i % k.length];
        }
        return encrypt ? Base64.getEncoder().encodeToString(b) : new String(b, UTF_8);
    }

    /** The media key of a title: "ID" for a movie, "ID-S-E" for an episode that exists; null otherwise. */
    private static String mediaKey(Title t, String mediaType, String season, String episode) {
        if (!(t.type() == 0 ? "movie" : "tv").equals(mediaType)) {
            return null;
        }
        int s = t.type() == 0 ? 0 : Integer.parseInt(season), e = t.type() == 0 ? 0 : Integer.parseInt(episode);
        return t.type() == 0 ? String.valueOf(t.id()) : t.has(s, e) ? t.id() + "-" + s + "-" + e : null;
    }

    // ---- Media hosts: master and variant playlists, segments, files ----

    private Reply media(String path) {
        Matcher m = match("/(hls|file)/(\\d+)(?:-(\\d+)-(\\d+))?/(master\\.m3u8|(\\d+)/index\\.m3u8|(\\d+)/seg[0-2]\\.ts|[\\w.]+)", path);
        Title t = m == null ? null : byId.get(Long.parseLong(m.group(2)));
        if (t == null || mediaKey(t, m.group(3) == null ? "movie" : "tv", m.group(3), m.group(4)) == null) {
            return null;
        }
        if (m.group(1).equals("file")) {
            return m.group(5).contains("/") || listed("missing", m.group(5)) ? null : new Reply(200, "video/mp4", bytes(fileKb(), path));
        }
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        String height = m.group(6) != null ? m.group(6) : m.group(7);
        boolean known = height == null;
        for (JsonElement e : cat.getAsJsonObject("media").getAsJsonArray("variants")) {
            String res = e.getAsJsonArray().get(0).getAsString(), h = res.substring(res.indexOf('x') + 1);
            known |= h.equals(height);
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(e.getAsJsonArray().get(1).getAsLong()).append(",RESOLUTION=").append(res)
                    .append('\n').append(h).append("/index.m3u8\n");
        }
        if (!known || m.group(5).equals("master.m3u8") == (height != null)) {
            return null;
        }
        if (m.group(7) != null) {
            return new Reply(200, "video/mp2t", bytes(8, path));
        }
        if (m.group(6) != null) {
            sb.setLength(8);
            sb.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) {
                sb.append("#EXTINF:6.0,\nseg").append(i).append(".ts\n");
            }
            sb.append("#EXT-X-ENDLIST\n");
        }
        return Reply.text(200, "application/vnd.apple.mpegurl", sb.toString());
    }

    private static byte[] bytes(int kb, String salt) {
        byte[] b = new byte[kb * 1024];
        for (int i = 0, h = salt.hashCode(); i < b.length; i++) {
            b[i] = (byte) (i * 31 + h);
        }
        return b;
    }

    // ---- Player4u: a.111477.xyz listings and files, uqloads.xyz embed pages ----

    /** path is decoded: /movies/Title (Year)[/file] or /tvs/Title/Season N/[file]. */
    private Reply player4u(String path) {
        JsonObject cfg = cat.getAsJsonObject("player4u");
        Matcher m = match("/movies/(.+) \\((\\d{4})\\)(?:/([^/]*))?", path), s = match("/tvs/(.+)/Season (\\d+)/([^/]*)", path);
        Title t = null;
        List<String> rows = new ArrayList<>();
        String folder;
        for (Title c : m != null ? movies : s != null ? shows : List.<Title>of()) {
            t = c.name().equals((m != null ? m : s).group(1)) && (m == null || c.year().equals(m.group(2))) ? c : t;
        }
        if (need(t).type() == 0) {
            folder = "/movies/" + enc(t.name() + " (" + t.year() + ")") + "/";
            for (JsonElement e : cfg.getAsJsonArray("movie_files")) {
                rows.add(dotted(t.name()) + "." + t.year() + "." + e.getAsString());
            }
        } else {
            int n = Integer.parseInt(s.group(2));
            need(t.has(n, 1) ? t : null);
            folder = "/tvs/" + enc(t.name()) + "/" + enc("Season " + n) + "/";
            for (int e = 1; t.has(n, e); e++) {
                for (JsonElement f : cfg.getAsJsonArray("show_files")) {
                    rows.add(String.format("%s.S%02dE%02d.%s", dotted(t.name()), n, e, f.getAsString()));
                }
            }
        }
        String file = (m != null ? m : s).group(3);
        if (file != null && !file.isEmpty()) {
            return rows.contains(file) ? new Reply(200, "application/octet-stream", bytes(fileKb(), path)) : null;
        }
        StringBuilder sb = new StringBuilder("<html><head><title>Index of ").append(esc(path)).append("</title></head><body><table>\n")
                .append("<tr><th>Name</th><th>Size</th></tr>\n");
        for (String row : rows) {
            sb.append("<tr data-entry=\"true\" data-name=\"").append(esc(row)).append("\" data-url=\"").append(esc(folder + enc(row)))
                    .append("\"><td>").append(esc(row)).append("</td><td>").append(fileKb()).append(" KB</td></tr>\n");
        }
        if (t.type() == 0) {
            sb.append("<tr data-entry=\"true\" data-name=\"").append(esc(t.name() + " (" + t.year() + ") [Stream]"))
                    .append("\" onclick=\"openPlayer('https://player4u.xyz/embed?id=").append(embedId(t.id())).append("&amp;tit=")
                    .append(esc(URLEncoder.encode(t.name(), UTF_8))).append("')\"><td>Stream</td><td></td></tr>\n");
        }
        return Reply.text(200, "text/html", sb.append("</table></body></html>\n").toString());
    }

    private Reply uqloads(String path) {
        Matcher m = match("/e/(\\w+)", path);
        Title t = null;
        for (Title c : movies) {
            t = m != null && embedId(c.id()).equals(m.group(1)) ? c : t;
        }
        if (t == null) {
            return Reply.text(404, "text/html", "<html><body><h1>File Not Found</h1></body></html>");
        }
        String file = cat.getAsJsonObject("player4u").get("playlist").getAsString().replace("{key}", String.valueOf(t.id()));
        String script = "jwplayer(\"vplayer\").setup({sources:[{file:\"" + file + "\"}],image:\"https://uqloads.xyz/img/"
                + embedId(t.id()) + ".jpg\",width:\"100%\",height:\"100%\",stretching:\"uniform\",preload:\"none\"});";
        return Reply.text(200, "text/html", "<html><head><title>" + esc(t.name()) + "</title></head><body><div id=\"vplayer\"></div>\n"
                + "<script type=\"text/javascript\">" + pack(script) + "</script>\n</body></html>\n");
    }

    /** The p,a,c,k,e,d packer, base 36: each word of the script becomes its base-36 index into the '|'-joined word list. */
    static String pack(String script) {
        Map<String, Integer> words = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\\b\\w+\\b").matcher(script);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            words.putIfAbsent(m.group(), words.size());
            m.appendReplacement(sb, Integer.toString(words.get(m.group()), 36));
        }
        String p = m.appendTail(sb).toString().replace("\\", "\\\\").replace("'", "\\'");
        return PACKER + "('" + p + "',36," + words.size() + ",'" + String.join("|", words.keySet()) + "'.split('|'),0,{}))";
    }

    private static String embedId(long id) {
        return Long.toString(id * 7919L + 104729L, 36);
    }

    // ---- helpers ----

    /** Whether the catalog's media list ("hosts", "missing") holds the value. */
    private boolean listed(String key, String value) {
        return cat.getAsJsonObject("media").getAsJsonArray(key).contains(new JsonPrimitive(value));
    }

    private int fileKb() {
        return cat.getAsJsonObject("media").get("file_kb").getAsInt();
    }

    /** The title of that type and id; a missing one ends the request with 404. */
    private Title title(int type, String id) {
        Title t = byId.get(Long.parseLong(id));
        return need(t != null && t.type() == type ? t : null);
    }

    private static <T> T need(T value) {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }

    private static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String dotted(String name) {
        return name.replaceAll("[^A-Za-z0-9]+", ".");
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    /** Percent-encodes one path segment (spaces as %20, parentheses kept). */
    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("%28", "(").replace("%29", ")");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
