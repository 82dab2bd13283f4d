// Stand-in for the outside services the app talks to, which cannot be reached here: TMDB (api.themoviedb.org),
// Trakt (api.trakt.tv), AllDebrid (api.alldebrid.com, alldebrid.com), VidEasy (api.wingsdatabase.com, enc-dec.app
// and its media host) and Player4u (a.111477.xyz, uqloads.xyz and its playlist host). One loopback HTTP server that
// tells them apart by the Host header, answering from catalog.json beside it and from state kept in memory.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    /** A catalog title: type 0 movie, 1 show; a show's seasons hold [name, air date, runtime, overview] rows. */
    record Title(int type, long id, String name, String date, String overview, String poster, String backdrop,
        JsonArray similar, JsonArray seasons) {
        String year() { return date.substring(0, 4); }

        JsonArray season(int s) { return seasons.get(s - 1).getAsJsonArray(); }

        boolean has(int s, int e) { return e >= 1 && e <= season(s).size(); }
    }

    record Reply(int code, String type, byte[] body) {}

    private static final Gson GSON = new Gson();
    private static final Random RANDOM = new Random();
    private static final String PACKER = "eval(function(p,a,c,k,e,d){return p}";

    private final JsonObject cat, media;
    private final List<Title> movies = new ArrayList<>(), shows = new ArrayList<>();
    private final Map<Long, Title> byId = new LinkedHashMap<>();
    /** Trakt lists: "token list type" -> tmdb ids. */
    private final Map<String, Set<Long>> trakt = new ConcurrentHashMap<>();
    /** AllDebrid pins: pin -> {expiry millis, apikey once activated}. */
    private final Map<String, Object[]> pins = new ConcurrentHashMap<>();
    private HttpServer server;

    private StubServer(JsonObject cat) {
        this.cat = cat;
        media = cat.getAsJsonObject("media");
        for (int type = 0; type < 2; type++)
            for (JsonElement e : cat.getAsJsonArray(type == 0 ? "movies" : "shows")) {
                JsonArray a = e.getAsJsonArray();
                Title t = new Title(type, a.get(0).getAsLong(), str(a, 1), str(a, 2), str(a, 3), str(a, 4), str(a, 5),
                        a.get(6).getAsJsonArray(), type == 1 ? a.get(7).getAsJsonArray() : null);
                (type == 0 ? movies : shows).add(t);
                byId.put(t.id(), t);
            }
    }

    /** Serves on a loopback port (0: a free one), from the catalog under the working directory. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(JsonParser.parseString(Files.readString(Path.of("stubs/server/stubserver/catalog.json"))).getAsJsonObject());
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.server.createContext("/", s::handle);
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** A copy of a token's Trakt list: list "collection", "watchlist" or "history", type "movies" or "shows". */
    public Set<Long> trakt(String token, String list, String type) { return new LinkedHashSet<>(traktList(token, list, type)); }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8900).base());
    }

    /** Anything unknown, or failing on the way, gets a 404. */
    private void handle(HttpExchange ex) {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> q = new HashMap<>();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(dec(p[0]), p.length < 2 ? "" : dec(p[1]));
            }
            Reply r;
            try {
                r = switch (host) {
                    case "api.themoviedb.org" -> json(200, tmdb(path, q));
                    case "api.trakt.tv" -> trakt(ex.getRequestHeaders().getFirst("Authorization"), method, path, body);
                    case "api.alldebrid.com", "alldebrid.com" -> allDebrid(host, path, q);
                    case "api.wingsdatabase.com" -> wings(path, q);
                    case "enc-dec.app" -> path.equals("/api/dec-videasy") ? decVidEasy(body) : null;
                    case "a.111477.xyz" -> player4u(dec(path));
                    case "uqloads.xyz" -> uqloads(path);
                    default -> media.getAsJsonArray("hosts").contains(new JsonPrimitive(host)) ? media(path) : null;
                };
            } catch (RuntimeException e) {
                r = null;
            }
            // Every unknown path, unknown host or failed lookup ends here with a JSON body of just
            // an error field. TMDB's own error replies carry status_code and status_message
            // instead.
            if (r == null) r = json(404, obj("error", "not found"));
            System.out.println(method + " " + host + " " + path);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (Exception e) {
            System.out.println("stub server: " + e);
        }
    }

    // ---- TMDB v3, lists paged by the catalog's page_size ----

    private JsonObject tmdb(String path, Map<String, String> q) {
        // No api_key or other credential is checked, so every TMDB request is served. TMDB answers
        // 401 when the key is missing.
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        Matcher m;
        if (path.matches("/3/(movie|tv)/popular")) return page(path.contains("tv") ? shows : movies, page, false);
        if (path.equals("/3/movie/now_playing")) {
            JsonArray d = cat.getAsJsonArray("now_playing");
            String min = str(d, 0), max = str(d, 1);
            JsonObject o = page(movies.stream().filter(t -> t.date().compareTo(min) >= 0 && t.date().compareTo(max) <= 0)
                    .sorted((a, b) -> b.date().compareTo(a.date())).toList(), page, false);
            o.add("dates", obj("minimum", min, "maximum", max));
            return o;
        }
        // Only catalog movies and shows can match the search. TMDB's multi search also returns
        // people, with media_type person.
        if (path.equals("/3/search/multi")) {
            String query = q.getOrDefault("query", "").trim().toLowerCase();
            return page(byId.values().stream()
                    .filter(t -> !query.isEmpty() && t.name().toLowerCase().contains(query)).toList(), page, true);
        }
        if ((m = match("/3/(movie|tv)/(\\d+)/similar", path)) != null)
            return page(title(m.group(1).equals("tv") ? 1 : 0, m.group(2)).similar().asList().stream()
                    .map(e -> byId.get(e.getAsLong())).toList(), page, false);
        if ((m = match("/3/tv/(\\d+)", path)) != null) {
            Title t = title(1, m.group(1));
            JsonArray seasons = new JsonArray();
            for (int s = 1; s <= t.seasons().size(); s++)
                seasons.add(obj("id", t.id() * 100 + s, "season_number", s, "name", "Season " + s, "episode_count", t.season(s).size(),
                        "air_date", str(t.season(s).get(0).getAsJsonArray(), 1), "poster_path", t.poster()));
            JsonObject o = result(t, false);
            o.add("seasons", seasons);
            o.addProperty("number_of_seasons", seasons.size());
            return o;
        }
        if ((m = match("/3/tv/(\\d+)/season/(\\d+)", path)) == null) return null;
        Title t = title(1, m.group(1));
        int s = Integer.parseInt(m.group(2));
        JsonArray episodes = new JsonArray();
        for (int e = 1; t.has(s, e); e++) {
            JsonArray ep = t.season(s).get(e - 1).getAsJsonArray();
            episodes.add(obj("id", t.id() * 10000 + s * 100 + e, "show_id", t.id(), "season_number", s, "episode_number", e,
                    "name", str(ep, 0), "air_date", str(ep, 1), "runtime", ep.get(2).getAsInt(), "overview", str(ep, 3),
                    "still_path", "/s" + t.id() + "-" + s + "-" + e + ".jpg"));
        }
        return obj("id", t.id() * 100 + s, "season_number", s, "name", "Season " + s, "episodes", episodes);
    }

    private JsonObject page(List<Title> list, int page, boolean withType) {
        int size = cat.get("page_size").getAsInt();
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) results.add(result(list.get(i), withType));
        return obj("page", page, "results", results, "total_pages", Math.max(1, (list.size() + size - 1) / size), "total_results", list.size());
    }

    private JsonObject result(Title t, boolean withType) {
        JsonObject o = obj("id", t.id(), t.type() == 0 ? "title" : "name", t.name(), "overview", t.overview(),
                t.type() == 0 ? "release_date" : "first_air_date", t.date(), "poster_path", t.poster(), "backdrop_path", t.backdrop());
        if (withType) o.addProperty("media_type", t.type() == 0 ? "movie" : "tv");
        return o;
    }

    private Title title(int type, String id) {
        Title t = byId.get(Long.parseLong(id));
        return need(t != null && t.type() == type ? t : null);
    }

    // ---- Trakt, lists per bearer token ----

    private Reply trakt(String auth, String method, String path, String body) {
        // The trakt-api-key and trakt-api-version headers are never checked. A request without an
        // Authorization header fails here and gets 404, where Trakt answers 401.
        String token = auth.substring(7);
        Matcher m;
        if (method.equals("GET") && (m = match("/sync/(collection|watchlist|history)/(movies|shows)", path)) != null) {
            JsonArray items = new JsonArray();
            for (long id : traktList(token, m.group(1), m.group(2))) {
                Title t = byId.get(id);
                items.add(obj(t.type() == 0 ? "movie" : "show", obj("title", t.name(), "year", Integer.parseInt(t.year()), "ids", obj("tmdb", id))));
            }
            return json(200, items);
        }
        if (!method.equals("POST") || (m = match("/sync/(collection|watchlist|history)(/remove)?", path)) == null) return null;
        boolean remove = m.group(2) != null;
        JsonObject in = JsonParser.parseString(body).getAsJsonObject(), done = new JsonObject();
        for (String type : List.of("movies", "shows")) {
            int n = 0;
            Set<Long> list = traktList(token, m.group(1), type);
            for (JsonElement item : in.has(type) ? in.getAsJsonArray(type) : new JsonArray()) {
                Title t = byId.get(item.getAsJsonObject().getAsJsonObject("ids").get("tmdb").getAsLong());
                if (t != null && t.type() == (type.equals("movies") ? 0 : 1) && (remove ? list.remove(t.id()) : list.add(t.id()))) n++;
            }
            done.addProperty(type, n);
        }
        // The reply counts only movies and shows under added or deleted. Trakt also reports
        // seasons and episodes, and adds existing and not_found sections.
        return json(remove ? 200 : 201, obj(remove ? "deleted" : "added", done));
    }

    private Set<Long> traktList(String token, String list, String type) {
        return trakt.computeIfAbsent(token + " " + list + " " + type, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    // ---- AllDebrid, a pin is activated by opening its user_url ----

    private Reply allDebrid(String host, String path, Map<String, String> q) {
        if (path.equals("/v4/pin/get")) {
            String newPin = hex(2).toUpperCase(), check = hex(20);
            pins.put(newPin, new Object[]{System.currentTimeMillis() + 600_000L, null});
            return json(200, obj("status", "success", "data", obj("pin", newPin, "check", check, "expires_in", 600,
                    "user_url", "https://alldebrid.com/pin/?pin=" + newPin, "base_url", "https://alldebrid.com/pin/",
                    "check_url", "https://api.alldebrid.com/v4/pin/check?agent=" + URLEncoder.encode(q.getOrDefault("agent", ""), UTF_8)
                            + "&check=" + check + "&pin=" + newPin)));
        }
        // The check value sent by the client is ignored, and the pin alone finds the entry.
        // AllDebrid's pin check needs the matching check as well.
        String pin = q.get("pin");
        Object[] p = need(pins.get(pin));
        if (host.equals("alldebrid.com")) {
            // Any request to the user_url activates the pin at once and gives it a random apikey.
            // On AllDebrid, the user must be signed in and confirm the pin.
            if (p[1] == null) p[1] = hex(20);
            return text("text/html", "<html><body><p>PIN " + pin + " activated.</p></body></html>");
        }
        // The stored expiry is only reported back, never enforced. An old pin still answers here
        // with a negative expires_in, while AllDebrid reports an expired pin as an error.
        JsonObject data = obj("activated", p[1] != null, "expires_in", ((long) p[0] - System.currentTimeMillis()) / 1000);
        if (p[1] != null) data.addProperty("apikey", (String) p[1]);
        return json(200, obj("status", "success", "data", data));
    }

    // ---- VidEasy: seed, sources encrypted with it, their decryption ----

    private Reply wings(String path, Map<String, String> q) {
        if (path.equals("/seed")) {
            need(byId.get(Long.parseLong(q.get("mediaId"))));
            return json(200, obj("seed", hex(8)));
        }
        Matcher m = need(match("/([\\w-]+)/sources-with-title", path));
        String key = need(mediaKey(byId.get(Long.parseLong(q.get("tmdbId"))), q.get("seasonId"), q.get("episodeId")));
        String sources = need(cat.getAsJsonObject("videasy").get(m.group(1))).toString().replace("{key}", key);
        return text("text/plain", crypt("{\"sources\":" + sources + ",\"subtitles\":[]}", need(q.get("seed")), true));
    }

    private Reply decVidEasy(String body) {
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        String sources = crypt(in.get("text").getAsString(), in.get("seed").getAsString(), false);
        return json(200, obj("status", 200, "result", JsonParser.parseString(sources)));
    }

    /** UTF-8 bytes XOR the seed's bytes, then base64; or back. */
    static String crypt(String text, String seed, boolean encrypt) {
        byte[] b = encrypt ? text.getBytes(UTF_8) : Base64.getDecoder().decode(text.trim()), k = seed.getBytes(UTF_8);
        for (int i = 0; i < b.length; i++) b[i] ^= k[i % k.length];
        return encrypt ? Base64.getEncoder().encodeToString(b) : new String(b, UTF_8);
    }

    /** "ID" for a movie, "ID-S-E" for an episode that exists, else null. */
    private static String mediaKey(Title t, String season, String episode) {
        if (t.type() == 0) return "" + t.id();
        int s = Integer.parseInt(season), e = Integer.parseInt(episode);
        return t.has(s, e) ? t.id() + "-" + s + "-" + e : null;
    }

    // ---- Media hosts: master and variant playlists, segments, files ----

    private Reply media(String path) {
        Matcher m = need(match("/(hls|file)/(\\d+)(?:-(\\d+)-(\\d+))?/(.+)", path));
        need(mediaKey(byId.get(Long.parseLong(m.group(2))), m.group(3), m.group(4)));
        String name = m.group(5), list = "#EXTM3U\n";
        if (m.group(1).equals("file"))
            return missing(name) ? null : file("video/mp4", fileKb(), path);
        if (name.endsWith(".ts")) return file("video/mp2t", 8, path);
        if (name.endsWith("/index.m3u8")) {
            list += "#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:6.0,\nseg0.ts\n#EXTINF:6.0,\nseg1.ts\n#EXTINF:6.0,\nseg2.ts\n#EXT-X-ENDLIST\n";
        } else if (name.equals("master.m3u8")) {
            for (JsonElement e : media.getAsJsonArray("variants")) {
                String res = str(e.getAsJsonArray(), 0);
                list += "#EXT-X-STREAM-INF:BANDWIDTH=" + e.getAsJsonArray().get(1).getAsLong() + ",RESOLUTION=" + res + "\n"
                        + res.split("x")[1] + "/index.m3u8\n";
            }
        } else {
            return null;
        }
        return text("application/vnd.apple.mpegurl", list);
    }

    /** A listed file that is gone: its name ends with one of media.missing. */
    private boolean missing(String name) {
        return media.getAsJsonArray("missing").asList().stream().anyMatch(x -> name.endsWith(x.getAsString()));
    }

    // ---- Player4u: a.111477.xyz listings and files, uqloads.xyz embeds ----

    /** path is decoded: /movies/Title (Year)[/file] or /tvs/Title/Season N/[file]. */
    private Reply player4u(String path) {
        Matcher mv = match("/movies/(.+) \\((\\d{4})\\)(?:/([^/]*))?", path), m = need(mv != null ? mv : match("/tvs/(.+)/Season (\\d+)/([^/]*)", path));
        Title t = need((mv != null ? movies : shows).stream()
                .filter(c -> c.name().equals(m.group(1)) && (mv == null || c.year().equals(m.group(2)))).findFirst().orElse(null));
        boolean movie = t.type() == 0;
        int n = movie ? 0 : Integer.parseInt(m.group(2));
        String folder = movie ? "/movies/" + enc(t.name() + " (" + t.year() + ")") + "/" : "/tvs/" + enc(t.name()) + "/" + enc("Season " + n) + "/";
        List<String> rows = new ArrayList<>();
        for (int e = 1; movie ? e == 1 : t.has(n, e); e++)
            for (JsonElement f : cat.getAsJsonObject("player4u").getAsJsonArray(movie ? "movie_files" : "show_files"))
                rows.add(t.name().replace(" ", ".") + (movie ? "." + t.year() : ".S%02dE%02d".formatted(n, e)) + "." + f.getAsString());
        String file = m.group(3);
        if (file != null && !file.isEmpty()) return rows.contains(file) && !missing(file) ? file("application/octet-stream", fileKb(), path) : null;
        StringBuilder sb = new StringBuilder("<html><head><title>Index of " + path + "</title></head><body><table>\n")
                .append("<tr><th>Name</th><th>Size</th></tr>\n");
        for (String row : rows)
            sb.append("<tr data-entry=\"true\" data-name=\"%s\" data-url=\"%s\"><td>%1$s</td><td>%d KB</td></tr>\n".formatted(row, folder + row, fileKb()));
        if (movie)
            sb.append(("<tr data-entry=\"true\" data-name=\"%s (%s) [Stream]\" onclick=\"openPlayer('https://player4u.xyz/embed?id=%s&amp;tit=%s')\">"
                    + "<td>Stream</td><td></td></tr>\n").formatted(t.name(), t.year(), embedId(t.id()), URLEncoder.encode(t.name(), UTF_8)));
        return text("text/html", sb.append("</table></body></html>\n").toString());
    }

    private Reply uqloads(String path) {
        Matcher m = need(match("/e/(\\w+)", path));
        Title t = need(movies.stream().filter(c -> embedId(c.id()).equals(m.group(1))).findFirst().orElse(null));
        String file = cat.getAsJsonObject("player4u").get("playlist").getAsString().replace("{key}", "" + t.id());
        String script = "jwplayer(\"vplayer\").setup({sources:[{file:\"" + file + "\"}],image:\"https://uqloads.xyz/img/"
                + embedId(t.id()) + ".jpg\",width:\"100%\",height:\"100%\",stretching:\"uniform\",preload:\"none\"});";
        return text("text/html", "<html><head><title>" + t.name() + "</title></head><body><div id=\"vplayer\"></div>\n"
                + "<script type=\"text/javascript\">" + pack(script) + "</script>\n</body></html>\n");
    }

    /** The p,a,c,k,e,d packer: each word becomes its base-36 index into the word list. */
    static String pack(String script) {
        Map<String, Integer> words = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\\b\\w+\\b").matcher(script);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            words.putIfAbsent(m.group(), words.size());
            m.appendReplacement(sb, Integer.toString(words.get(m.group()), 36));
        }
        return PACKER + "('" + m.appendTail(sb) + "',36," + words.size() + ",'" + String.join("|", words.keySet()) + "'.split('|'),0,{}))";
    }

    private static String embedId(long id) { return Long.toString(id * 7919L + 104729L, 36); }

    // ---- helpers ----

    private static Reply json(int code, JsonElement e) { return e == null ? null : new Reply(code, "application/json", e.toString().getBytes(UTF_8)); }

    private static Reply text(String type, String s) { return new Reply(200, type, s.getBytes(UTF_8)); }

    private static Reply file(String type, int kb, String salt) {
        byte[] b = new byte[kb * 1024];
        for (int i = 0, h = salt.hashCode(); i < b.length; i++) b[i] = (byte) (i * 31 + h);
        return new Reply(200, type, b);
    }

    private int fileKb() { return media.get("file_kb").getAsInt(); }

    /** A missing value ends the request with 404. */
    private static <T> T need(T value) { return Objects.requireNonNull(value); }

    private static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static String str(JsonArray a, int i) { return a.get(i).getAsString(); }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

    /** One path segment: spaces as %20, parentheses kept. */
    private static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("%28", "(").replace("%29", ")"); }
}
