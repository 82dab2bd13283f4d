/*
 * Calls the link providers and helpers directly against the StubServerRule server. info builds the
 * MovieInfo the providers take. urls reduces each link to its quality plus the URL with its first
 * characters cut, so the scheme or host can be dropped, and set builds the expected sorted set.
 * Each provider test cancels one request right after starting it and checks that this one
 * delivered nothing while the others delivered their links.
 */
package com.prinonia.it;

import static com.prinonia.it.StubServerRule.waitFor;
import static org.junit.Assert.*;

import com.prinonia.it.model.Link;
import com.prinonia.it.model.MovieInfo;
import io.reactivex.Observable;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class LinkProvidersTest {
    @Rule public StubServerRule stub = new StubServerRule();

    static MovieInfo info(int type, long id, String title, String year, int s, int e) {
        MovieInfo m = new MovieInfo();
        m.setmType(type); m.setTmdbId(id); m.setTitle(title); m.setYear(year); m.setSeason(s); m.setEpisode(e);
        return m;
    }

    static Set<String> urls(List<Link> l, int from) {
        Set<String> s = new TreeSet<>();
        for (Link k : l) s.add(k.getQuality() + " " + k.getUrl().substring(from));
        return s;
    }

    static Set<String> set(String... s) { return new TreeSet<>(Arrays.asList(s)); }

    @Test public void vidEasy() {
        List<Link> a = new ArrayList<>(), b = new ArrayList<>();
        MovieInfo m = info(0, 1001, "Night Harbor", "2024", 0, 0);
        // The callbacks append to plain lists, and the sizes are polled because the results arrive
        // later.
        new GetLinkVidEasyKT(m, a::add).search(1001);
        GetLinkVidEasyKT gone = new GetLinkVidEasyKT(m, b::add);
        gone.search(1001);
        // Destroyed right after its search, so b must stay empty.
        gone.destroy();
        // Four links are expected: three HLS variants and one file.
        waitFor(() -> a.size() == 4);
        assertEquals(set("1080p /hls/1001/1080/index.m3u8", "720p /hls/1001/720/index.m3u8",
                "480p /hls/1001/480/index.m3u8", "1080p /file/1001/1080p.mp4"), urls(a, 26));
        assertEquals(0, b.size());
    }

    @Test public void player4u() {
        List<Link> a = new ArrayList<>(), b = new ArrayList<>(), c = new ArrayList<>();
        MovieInfo m = info(0, 1001, "Night Harbor", "2024", 0, 0);
        Player4uLinkProvider p = new Player4uLinkProvider(m), gone = new Player4uLinkProvider(m),
                show = new Player4uLinkProvider(info(1, 2001, "Harbor Watch", "2022", 1, 2));
        p.setCallback(a::add); gone.setCallback(b::add); show.setCallback(c::add);
        // All three start before gone is cancelled, so cancelling one provider must not stop the
        // other two.
        p.fetchLinks(); show.fetchLinks(); gone.fetchLinks();
        gone.cancelRequests();
        // The movie gives six links, and the show at season 1 episode 2 gives one.
        waitFor(() -> a.size() == 6 && c.size() == 1);
        String f = "a.111477.xyz/movies/Night%20Harbor%20(2024)/Night.Harbor.2024.";
        assertEquals(set("720p " + f + "1080p.WEB.mkv", "720p " + f + "720p.WEB.mkv", "720p " + f + "480p.mp4",
                "1080p s1.uqcdn.test/hls/1001/1080/index.m3u8", "720p s1.uqcdn.test/hls/1001/720/index.m3u8",
                "480p s1.uqcdn.test/hls/1001/480/index.m3u8"), urls(a, 8));
        // The show's file is looked up by name, season folder and an SxxEyy tag.
        assertEquals(set("720p a.111477.xyz/tvs/Harbor%20Watch/Season%201/Harbor.Watch.S01E02.1080p.mkv"), urls(c, 8));
        assertEquals(0, b.size());
    }

    // Decode of a packed page (base 36) and of a plain one; HLS variants
    @Test public void decodeAndPlaylist() {
        String page = "<script>eval(function(p,a,c,k,e,d){return p}('0.1({2:\"3://4.5/a/b.c\"})',36,13,"
                + "'jwplayer|setup|file|https|cdn|test|||||x|y|m3u8'.split('|'),0,{}))</script>";
        // A packed script comes back as its unpacked source, and a page that is not packed comes
        // back unchanged.
        assertEquals("jwplayer.setup({file:\"https://cdn.test/x/y.m3u8\"})", CryptoUtils.decode(page));
        assertEquals("<p>plain</p>", CryptoUtils.decode("<p>plain</p>"));
        // Each variant's resolution height becomes its quality, e.g. 640x360 gives 360p; a
        // relative path resolves against the master playlist's folder, and a path starting with /
        // resolves against the host.
        List<Link> l = CryptoUtils.INSTANCE.parseHlsPlaylist("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x360\n"
                + "low/i.m3u8\n#EXT-X-STREAM-INF:RESOLUTION=1920x1080\n/hd.m3u8\n", "https://h.test/v/master.m3u8");
        assertEquals(set("360p https://h.test/v/low/i.m3u8", "1080p https://h.test/hd.m3u8"), urls(l, 0));
    }

    // RetryWithDelay lets the error through after its count
    @Test public void retryGivesUp() {
        int[] n = {0};
        // Each subscription increments n; RetryWithDelay(2, 1) resubscribes twice and then lets
        // the error through, so n ends at 3.
        Observable.error(new Exception("x")).doOnSubscribe(d -> n[0]++).retryWhen(new RetryWithDelay(2, 1))
                .test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).assertErrorMessage("x");
        assertEquals(3, n[0]);
    }
}
