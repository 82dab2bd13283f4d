/*
 * Wraps each network call the app makes in an RxJava Observable that runs on one shared OkHttp
 * client. Trakt calls get their auth headers from traktRequest, and the write calls get their
 * {type: items} body from traktPost. TMDB calls build the URL with tmdbUrl, which appends api_key,
 * and turn the JSON into Movies or Episode lists. Every JSON call ends in json, which parses what
 * text fetched, and nothing is sent until a subscriber arrives, on whatever scheduler that
 * subscriber picks. download is the one method that subscribes itself, on the io scheduler, and it
 * reports back through a DownloadListener.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinonia.it.model.Episode;
import com.prinonia.it.model.Movies;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's network calls (Trakt, AllDebrid, TMDB, plain pages, file downloads) on one shared
 * OkHttp client. Each call is an Observable that runs the request when subscribed; a non-2xx
 * answer or a network failure ends it with an error.
 */
public final class HttpClient {

    /**
     * TMDB gives relative image paths such as poster_path, which parseMovies and getSeason prefix
     * with these size bases.
     */
    private static final String TRAKT_BASE = "https://api.trakt.tv";
    private static final String TRAKT_CLIENT_ID = "YOUR_TRAKT_CLIENT_ID";
    private static final String TMDB_BASE = "https://api.themoviedb.org/3";
    private static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";
    private static final String TMDB_POSTER = "https://image.tmdb.org/t/p/w342";
    private static final String TMDB_BACKDROP = "https://image.tmdb.org/t/p/w780";
    private static final String TMDB_STILL = "https://image.tmdb.org/t/p/w300";
    /**
     * Media type of the Trakt POST bodies; RequestBody.create encodes the body string as UTF-8
     * because of the charset here.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * When the system property stub.server holds a base such as http://127.0.0.1:8900, every
     * request goes there instead, path and query kept, with the original host in the Host header.
     * The property is read per request.
     */
    private static final Interceptor STUB_SERVER = chain -> {
        // An absent or empty property, or one that HttpUrl.parse rejects by returning null, sends
        // the request through unchanged.
        Request request = chain.request();
        String base = System.getProperty("stub.server");
        HttpUrl target = base == null || base.isEmpty() ? null : HttpUrl.parse(base);
        if (target == null) {
            return chain.proceed(request);
        }
        HttpUrl original = request.url();
        HttpUrl url = original.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        // header() replaces any earlier Host value with the original host, for example
        // api.trakt.tv.
        return chain.proceed(request.newBuilder().url(url).header("Host", original.host()).build());
    };

    /**
     * Built once and added with addInterceptor, so STUB_SERVER sees each call made on CLIENT
     * before any connection is chosen.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(STUB_SERVER).build();

    private HttpClient() {
    }

    /** The shared client; others build theirs from it with newBuilder() to keep its settings. */
    public static OkHttpClient client() {
        return CLIENT;
    }

    /** GET /sync/collection/{type}, type "movies" or "shows". */
    public static Observable<JsonElement> getCollection(String type, String token) {
        // type is appended as given, so "movies" gives /sync/collection/movies.
        return json(traktRequest("/sync/collection/" + type, token).get().build());
    }

    /**
     * The six sync methods differ only in the Trakt path; each posts the same {type: items} body
     * through traktPost.
     */
    public static Observable<JsonElement> addToCollection(JsonArray items, String type, String token) {
        return traktPost("/sync/collection", items, type, token);
    }

    public static Observable<JsonElement> removeFromCollection(JsonArray items, String type, String token) {
        return traktPost("/sync/collection/remove", items, type, token);
    }

    public static Observable<JsonElement> addToWatchlist(JsonArray items, String type, String token) {
        return traktPost("/sync/watchlist", items, type, token);
    }

    public static Observable<JsonElement> removeFromWatchlist(JsonArray items, String type, String token) {
        return traktPost("/sync/watchlist/remove", items, type, token);
    }

    public static Observable<JsonElement> addToWatched(JsonArray items, String type, String token) {
        return traktPost("/sync/history", items, type, token);
    }

    public static Observable<JsonElement> unmarkWatched(JsonArray items, String type, String token) {
        return traktPost("/sync/history/remove", items, type, token);
    }

    /** Posts {type: items}, e.g. {"movies":[{"ids":{"tmdb":550}}]}. */
    private static Observable<JsonElement> traktPost(String path, JsonArray items, String type, String token) {
        // The type key holds the array, so type must be the Trakt list name, such as "movies" or
        // "shows".
        JsonObject body = new JsonObject();
        body.add(type, items);
        // The body is serialized once with toString and sent as a POST with the JSON media type.
        return json(traktRequest(path, token).post(RequestBody.create(body.toString(), JSON)).build());
    }

    private static Request.Builder traktRequest(String path, String token) {
        // Every Trakt request carries the bearer token, API version 2 and the client id, whether
        // it is a GET or a POST.
        return new Request.Builder()
                .url(TRAKT_BASE + path)
                .header("Authorization", "Bearer " + token)
                .header("trakt-api-version", "2")
                .header("trakt-api-key", TRAKT_CLIENT_ID)
                .header("Content-Type", "application/json");
    }

    /**
     * Both pin methods take a complete URL and GET it with no extra headers; they differ only in
     * name.
     */
    public static Observable<JsonElement> requestAllDebridPin(String url) {
        return json(new Request.Builder().url(url).build());
    }

    public static Observable<JsonElement> checkAllDebridPin(String url) {
        return json(new Request.Builder().url(url).build());
    }

    /** GET with the given headers; gives the body text. */
    public static Observable<String> get(String url, Map<String, String> headers) {
        // header() replaces rather than appends, so each map key gives one header value. An empty
        // map adds none, and headers must not be null because it is iterated.
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return text(builder.build());
    }

    /** Popular titles, type 0 movies or 1 shows. */
    public static Observable<ArrayList<Movies>> getPopular(int type, int page) {
        // Any type other than 0 goes to /tv/popular, and that same value is handed to parseMovies,
        // which then reads name and first_air_date.
        String path = type == 0 ? "/movie/popular" : "/tv/popular";
        return tmdb(tmdbUrl(path).addQueryParameter("page", String.valueOf(page)))
                .map(json -> parseMovies(json, type));
    }

    public static Observable<ArrayList<Movies>> getNowPlaying(int page) {
        // Always movies, so parseMovies gets type 0.
        return tmdb(tmdbUrl("/movie/now_playing").addQueryParameter("page", String.valueOf(page)))
                .map(json -> parseMovies(json, 0));
    }

    /** Movies and shows matching the query (first page); people are left out. */
    public static Observable<ArrayList<Movies>> search(String query) {
        // addQueryParameter percent-encodes the query. Type -1 makes parseMovies decide movie or
        // show per entry from media_type.
        return tmdb(tmdbUrl("/search/multi").addQueryParameter("query", query).addQueryParameter("page", "1"))
                .map(json -> parseMovies(json, -1));
    }

    /** Titles like the given one, type 0 movie or 1 show. */
    public static Observable<ArrayList<Movies>> getSimilar(int type, long id) {
        // For example, type 1 and id 1399 give /tv/1399/similar.
        String path = (type == 0 ? "/movie/" : "/tv/") + id + "/similar";
        return tmdb(tmdbUrl(path)).map(json -> parseMovies(json, type));
    }

    /** The show's details, with "seasons":[{season_number, name, episode_count}]. */
    public static Observable<JsonElement> getShow(long id) {
        // The raw JSON is handed back; reading seasons is left to the caller.
        return tmdb(tmdbUrl("/tv/" + id));
    }

    public static Observable<ArrayList<Episode>> getSeason(long id, int season) {
        // Each entry of "episodes" becomes one Episode, and a missing or non-array "episodes"
        // gives an empty list. Missing numbers read as 0, so an episode without runtime gets
        // duration 0; season and episode numbers are cast down to int.
        return tmdb(tmdbUrl("/tv/" + id + "/season/" + season)).map(json -> {
            ArrayList<Episode> episodes = new ArrayList<>();
            JsonElement list = json.getAsJsonObject().get("episodes");
            if (list != null && list.isJsonArray()) {
                for (JsonElement element : list.getAsJsonArray()) {
                    JsonObject item = element.getAsJsonObject();
                    Episode episode = new Episode();
                    episode.setName(string(item, "name"));
                    episode.setOverview(string(item, "overview"));
                    episode.setDate(string(item, "air_date"));
                    String still = string(item, "still_path");
                    episode.setThumb(still == null ? null : TMDB_STILL + still);
                    episode.setDuration(number(item, "runtime"));
                    episode.setSeason((int) number(item, "season_number"));
                    episode.setEpisode((int) number(item, "episode_number"));
                    episodes.add(episode);
                }
            }
            return episodes;
        });
    }

    private static HttpUrl.Builder tmdbUrl(String path) {
        // HttpUrl.get throws IllegalArgumentException on an unparsable URL. The returned builder
        // already holds api_key, so callers add their own parameters after it.
        return HttpUrl.get(TMDB_BASE + path).newBuilder().addQueryParameter("api_key", TMDB_API_KEY);
    }

    private static Observable<JsonElement> tmdb(HttpUrl.Builder url) {
        // Plain GET with no extra headers; the TMDB key travels only in the query.
        return json(new Request.Builder().url(url.build()).build());
    }

    /**
     * Reads "results"; type -1 takes each entry's media_type and keeps only movies and shows.
     */
    private static ArrayList<Movies> parseMovies(JsonElement json, int type) {
        ArrayList<Movies> movies = new ArrayList<>();
        JsonElement results = json.getAsJsonObject().get("results");
        // A response without a "results" array gives an empty list, not an error.
        if (results == null || !results.isJsonArray()) {
            return movies;
        }
        for (JsonElement element : results.getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            int itemType = type;
            // With type -1, media_type "movie" maps to 0 and "tv" to 1. Any other value, or none
            // at all, skips the entry, so search results drop people.
            if (type < 0) {
                String mediaType = string(item, "media_type");
                if ("movie".equals(mediaType)) {
                    itemType = 0;
                } else if ("tv".equals(mediaType)) {
                    itemType = 1;
                } else {
                    continue;
                }
            }
            Movies movie = new Movies();
            movie.setId(number(item, "id"));
            movie.setType(itemType);
            // A stored type other than 0 counts as a show here, using name and first_air_date
            // instead of title and release_date.
            movie.setTitle(itemType == 0 ? string(item, "title") : string(item, "name"));
            movie.setOverview(string(item, "overview"));
            movie.setDate(itemType == 0 ? string(item, "release_date") : string(item, "first_air_date"));
            String poster = string(item, "poster_path");
            String backdrop = string(item, "backdrop_path");
            // A path such as /abc.jpg becomes the w342 poster URL. A null path stays null instead
            // of becoming a bare prefix.
            movie.setThumb(poster == null ? null : TMDB_POSTER + poster);
            movie.setCover(backdrop == null ? null : TMDB_BACKDROP + backdrop);
            movies.add(movie);
        }
        return movies;
    }

    /** The member as a string, or null when absent or JSON null. */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Missing and JSON null both read as null; any other primitive goes through getAsString,
        // so a number comes back as its text.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The member as a number, or 0 when absent or JSON null. */
    private static long number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // 0 is returned for absent and for JSON null, so callers cannot tell a missing value from
        // a real 0.
        return value == null || value.isJsonNull() ? 0 : value.getAsLong();
    }

    /**
     * Downloads url into file on the io scheduler, reporting start, progress (0-100) and the
     * finished file, or onFailed on any failure (the partial file is deleted). Disposing stops it
     * without a report.
     */
    public static Disposable download(String url, String referer, File file, DownloadListener listener) {
        return Observable.<File>create(emitter -> {
            // Runs on the io thread as soon as the subscription starts, before the request goes
            // out, so onStart fires even for downloads that fail.
            listener.onStart();
            Request.Builder builder = new Request.Builder().url(url);
            if (referer != null && !referer.isEmpty()) {
                builder.header("Referer", referer);
            }
            Call call = CLIENT.newCall(builder.build());
            // Disposing cancels the call, which makes execute or the read loop throw. tryOnError
            // then drops that error because the emitter is already disposed, so no onFailed
            // follows.
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body becomes an IOException, so it takes the same
                // path as a network failure: the file is deleted and onFailed is called.
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                File parent = file.getParentFile();
                if (parent != null) {
                    // The result of mkdirs is not checked; if the directory still cannot be made,
                    // FileOutputStream throws and the catch handles it.
                    parent.mkdirs();
                }
                // contentLength is -1 when the server sends no length. In that case no progress is
                // reported during the loop, only the final 100.
                long total = body.contentLength();
                long done = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (total > 0) {
                            // For example, total 20000 and done 8192 give 819200 / 20000 = 40.
                            // onProgress fires only when the whole percent changes, not once per
                            // chunk.
                            int percent = (int) (done * 100 / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                listener.onProgress(percent);
                            }
                        }
                    }
                }
                // Makes sure 100 is reported once, both when the length was unknown and when the
                // last chunk did not land exactly on 100.
                if (lastPercent != 100) {
                    listener.onProgress(100);
                }
                // The file reaches listener::onComplete on the io thread, after both streams are
                // closed.
                emitter.onNext(file);
                emitter.onComplete();
            } catch (Exception e) {
                // Deletes whatever is at the path, even when the failure came before anything was
                // written.
                file.delete();
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io()).subscribe(listener::onComplete, error -> listener.onFailed());
    }

    private static Observable<JsonElement> json(Request request) {
        // JsonParser.parseString throws JsonSyntaxException on malformed text, and map turns that
        // into onError.
        return text(request).map(JsonParser::parseString);
    }

    /** Runs the request when subscribed; disposing cancels the call. */
    private static Observable<String> text(Request request) {
        // execute blocks, so the thread comes from the caller's subscribeOn. Each subscription
        // makes a new Call from the same Request, so resubscribing, for example through retryWhen,
        // sends the request again.
        return Observable.create(emitter -> {
            Call call = CLIENT.newCall(request);
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                // The Response is closed by try-with-resources on both the success path and the
                // error path.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + request.url());
                }
                // A missing body becomes an empty string; body.string() reads the whole body into
                // memory before emitting it.
                emitter.onNext(body == null ? "" : body.string());
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        });
    }
}
