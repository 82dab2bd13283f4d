/*
 * Finds playable video links for one MovieInfo and hands each one to a LinkCallback. fetchLinks
 * requests a directory page, and parseMovieList reads its table rows. A row with an onclick
 * handler goes through extractEmbedFromItem, fetchEmbedPage and parseEmbedPage, which may end in
 * fetchHlsLinks for a playlist; any other row becomes a direct link. Every branch ends by calling
 * the callback, so setCallback must run before fetchLinks. Requests live in two lazily created
 * CompositeDisposables that cancelRequests clears, and all network errors are silently dropped.
 */
package unnamed;

import android.text.TextUtils;

import com.prinonia.it.model.Link;
import com.prinonia.it.model.MovieInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class Player4uLinkProvider {

    private final String sourceName = "Player4u";
    private final String baseUrl = "https://a.111477.xyz";
    private final MovieInfo movieInfo;
    /**
     * Holds the directory request and embed page requests; it is created on first use by
     * fetchLinks or fetchEmbedPage.
     */
    private CompositeDisposable disposables;
    /**
     * Holds only the playlist requests, so cancelRequests must clear it separately from
     * disposables.
     */
    private CompositeDisposable uqDisposables;
    private LinkCallback callback;

    public Player4uLinkProvider(MovieInfo movieInfo) {
        this.movieInfo = movieInfo;
    }

    /**
     * Takes the text between "id=" and "&tit", or between "id=" and the end, and strips "id=". For
     * example "...id=abc&tit=X" gives "abc". An empty id starts no request.
     */
    private void extractEmbedFromItem(Element item) {
        String onclick = item.attr("onclick");
        String id;
        if (onclick.contains("&tit=")) {
            id = onclick.substring(onclick.indexOf("id="), onclick.indexOf("&tit")).replace("id=", "");
        } else {
            id = onclick.substring(onclick.indexOf("id="), onclick.length()).replace("id=", "");
        }
        if (id != null && !TextUtils.isEmpty(id)) {
            String embedUrl = "https://uqloads.xyz/e/" + id;
            fetchEmbedPage(embedUrl);
        }
    }

    public void setCallback(LinkCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds a Link with a size figure chosen from the resolution label, then passes it to the
     * callback if one is set.
     */
    private void emitLink(String embedUrl, String referer, String resolution, String serverName) {
        Link link = new Link();
        link.setQuality(resolution);
        link.setUrl(embedUrl);
        // Size defaults to 2.5 when no label below matches. The checks run in order and a later
        // match overwrites an earlier one, so "2K" wins over any other label.
        link.setRealSize(2.5);
        if (resolution.contains("360")) {
            link.setRealSize(1.2);
        }
        if (resolution.contains("480")) {
            link.setRealSize(1.5);
        }
        if (resolution.contains("720")) {
            link.setRealSize(1.7);
        }
        if (resolution.contains("1080")) {
            link.setRealSize(2.5);
        }
        if (resolution.contains("2K")) {
            link.setRealSize(3.5);
        }
        // The referer is only set when it is non-empty, so the Link keeps its own default
        // otherwise.
        if (!TextUtils.isEmpty(referer)) {
            link.setReferer(referer);
        }
        link.setHost("Player4u" + " - " + serverName);
        link.setInfoTwo("[ speed: high, quality: normal ]");
        link.setColorCode(-1);
        link.setColorTwo(-1);

        if (callback != null) {
            callback.onLink(link);
        }
    }

    /**
     * Fetches the embed page with no extra headers and parses it on the main thread.
     */
    private void fetchEmbedPage(String embedUrl) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        Map<String, String> headers = new HashMap<>();
        disposables.add(HttpClient
                .get(embedUrl, headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    parseEmbedPage(embedUrl, result);
                },
                        error -> {
                        }));
    }

    /**
     * Derives a server name and a referer of the form host plus "/" from the embed URL. It then
     * decodes the page and pulls out a file URL; any exception ends parsing with no link.
     */
    private void parseEmbedPage(String embedUrl, String response) throws Exception {
        try {
            String serverName = CryptoUtils.getServerName(embedUrl, "Uqload");
            String referer = CryptoUtils.getHostUrl(embedUrl).concat("/");
            String decoded = CryptoUtils.decode(response);
            String fileUrl = CryptoUtils.INSTANCE.extractFileUrl(decoded);
            if (fileUrl != null) {
                // Cuts the URL at the "\",\"hls4\"" marker, which means the extracted value ran
                // past its closing quote into the next field.
                if (fileUrl.contains("\",\"hls4\"")) {
                    fileUrl = fileUrl.substring(0, fileUrl.indexOf("\",\"hls4\""));
                }
                if (fileUrl.contains("master.txt")) {
                    fileUrl = fileUrl.replace("master.txt", "master.m3u8");
                }
                // Only absolute http(s) URLs are used. A master playlist is expanded into one link
                // per variant, and any other file is emitted once as 720p.
                if (fileUrl.startsWith("http")) {
                    if (fileUrl.contains("master.m3u8")) {
                        fetchHlsLinks(fileUrl, referer, serverName);
                    } else {
                        emitLink(fileUrl, referer, "720p", serverName);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads every row marked data-entry='true'. For a series (mType 1) it builds a label such as
     * "S01E02" from the season and episode strings and matches rows against it.
     */
    private void parseMovieList(String response) throws Exception {
        try {
            Document document = Jsoup.parse(response);
            ArrayList<Element> entries = document.select("tr[data-entry='true']");
            String episodeLabel = "";
            if (movieInfo.getmType() == 1) {
                episodeLabel = "S" + movieInfo.getSeasonString() + "E" + movieInfo.getEpisodeString();
            }
            Iterator<Element> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Element entry = iterator.next();
                // Rows with an onclick handler are embed entries and skip the name and url checks
                // below.
                if (entry.hasAttr("onclick")) {
                    extractEmbedFromItem(entry);
                    continue;
                }
                String name = entry.attr("data-name");
                String url = entry.attr("data-url");
                // Only relative data-url values are accepted; they are prefixed with the site
                // base.
                if (!TextUtils.isEmpty(name)
                        && !TextUtils.isEmpty(url)
                        && !url.startsWith("http")) {
                    url = "https://a.111477.xyz".concat(url);
                    if (movieInfo.getmType() == 1) {
                        // For a series, the first matching row is emitted and the whole loop
                        // stops. A movie emits every qualifying row.
                        if (name.contains(episodeLabel)) {
                            emitLink(url, "https://a.111477.xyz".concat("/"), "720p", "Fast");
                            return;
                        }
                    } else {
                        emitLink(url, "https://a.111477.xyz".concat("/"), "720p", "Fast");
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requests the playlist with the embed host as Referer and turns it into one Link per variant.
     */
    private void fetchHlsLinks(final String url, final String referer, final String serverName) {
        if (uqDisposables == null) {
            uqDisposables = new CompositeDisposable();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", referer);
        uqDisposables.add(HttpClient
                .get(url, headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String response) {
                        if (!TextUtils.isEmpty(response)) {
                            List<Link> links = CryptoUtils.INSTANCE.parseHlsPlaylist(response, url);
                            if (links != null && !links.isEmpty()) {
                                for (Link link : links) {
                                    // Variants missing a quality or a URL are skipped. The rest
                                    // get the same referer, host and info text as a direct link.
                                    if (!TextUtils.isEmpty(link.getQuality())
                                            && !TextUtils.isEmpty(link.getUrl())) {
                                        link.setReferer(referer);
                                        link.setHost("Player4u" + " - " + serverName);
                                        link.setInfoTwo("[ speed: high, quality: normal ]");
                                        link.setColorCode(-1);
                                        link.setColorTwo(-1);

                                        if (callback != null) {
                                            callback.onLink(link);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) {
                    }
                }));
    }

    /**
     * clear() disposes the pending requests but leaves both composites usable, so fetchLinks can
     * be called again afterwards.
     */
    public void cancelRequests() {
        if (disposables != null) {
            disposables.clear();
        }
        if (uqDisposables != null) {
            uqDisposables.clear();
        }
    }

    /**
     * Form-encodes the text as UTF-8, so spaces become "+" and "/" becomes "%2F". For example,
     * "Title (2020)" becomes "Title+%282020%29".
     */
    public String encodeUrl(String input) {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void fetchLinks() {
        String url = "https://a.111477.xyz".concat("/movies").concat(encodeUrl(movieInfo.getTitle()));
        // mType 0 selects the movie path, with the title plus the year in parentheses. Any other
        // value selects the series path, with the title and "Season N", encoded as one segment.
        if (movieInfo.getmType() == 0) {
            String contentTitle = movieInfo.getTitle().concat(" (").concat(movieInfo.getYear()).concat(")");
            url = "https://a.111477.xyz".concat("/movies/").concat(encodeUrl(contentTitle));
        } else {
            String contentTitle = movieInfo.getTitle() + "/Season " + movieInfo.getSeason() + "/";
            url = "https://a.111477.xyz".concat("/tvs/").concat(encodeUrl(contentTitle));
        }
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        Map<String, String> headers = new HashMap<>();
        disposables.add(HttpClient
                .get(url, headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    parseMovieList(result);
                },
                        error -> {
                        }));
    }

}
