/*
 * Drives DetailActivity under Robolectric against the StubServerRule server and checks that the
 * watchlist, watched and collection buttons change both the LocalDb rows and the server's Trakt
 * lists. Each test opens a screen through open, which builds the activity from an Intent with
 * type, id and title, keeps it in a and returns one button. tap clicks that button and blocks
 * until the expected toast text shows. login writes the Trakt token to PrefsStore and must run
 * before any tap whose effect should reach the server; without it, showCollectionAndLogin gets
 * only a login toast.
 */
package com.prinonia.it;

import static com.prinonia.it.R.id.*;
import static com.prinonia.it.StubServerRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import java.util.Set;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import unnamed.LocalDb;
import unnamed.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class DetailSyncTest {
    /**
     * A new server for each test; the rule publishes its base address as the stub.server system
     * property before the test and clears it afterwards.
     */
    @Rule public StubServerRule stub = new StubServerRule();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the test Application; the asserts query it by an id string and a type number, e.g.
     * isInWatchlist("2001", 2).
     */
    LocalDb db = new LocalDb(app);
    DetailActivity a;

    /**
     * Builds and fully sets up a new DetailActivity on each call and replaces a with it; reopening
     * is how the tests check that a screen reads its state back when it starts.
     */
    View open(int type, long id, int button) {
        a = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("movie_type", type).putExtra("movie_id", id).putExtra("movie_title", "T")).setup().get();
        return a.findViewById(button);
    }

    /**
     * Clicks, then runs the main looper until the latest toast equals the text; if that toast
     * never shows, waitFor fails after its 10 s limit.
     */
    static void tap(View b, String toast) {
        b.performClick();
        waitFor(() -> toast.equals(getTextOfLatestToast()));
    }

    /**
     * The set of ids the server holds for token "t" in one list and type, such as "watchlist" and
     * "shows".
     */
    Set<Long> trakt(String list, String type) { return stub.server.trakt("t", list, type); }

    /**
     * Stores "t" under token_trakt, the same token that trakt() queries with.
     */
    void login() { new PrefsStore(app).putString("token_trakt", "t"); }

    // Job 5: watchlist of a show, locally (type 2) and on Trakt ("shows"), with the broadcast
    @Test public void watchlistTogglesLocallyAndOnTrakt() {
        login();
        // Type 1 is a show here; the asserts expect it under watchlist type 2 locally and under
        // "shows" on the server.
        View b = open(1, 2001, imgWatchlist);
        tap(b, "Added to watchlist!");
        assertTrue(b.isActivated() && db.isInWatchlist("2001", 2));
        // The server's list is polled because the update can land after the toast.
        waitFor(() -> trakt("watchlist", "shows").contains(2001L));
        tap(b, "Removed watchlist!");
        assertFalse(b.isActivated() || db.isInWatchlist("2001", 2));
        waitFor(() -> trakt("watchlist", "shows").isEmpty());
        // One refresh_watchlist broadcast per tap, so an add and a remove give exactly two.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "refresh_watchlist".equals(i.getAction())).count());
    }

    // Rule: a movie is type 1 and "movies" (menu key on TV); the screen reads it back per type
    @Config(qualifiers = "television")
    @Test public void movieWatchlistTypeAndMenuKey() {
        // Nothing is logged in yet, so this add is checked only locally: type 0 is stored as
        // watchlist type 1, not 2.
        open(0, 1001, imgWatchlist);
        // On a television configuration the menu key toggles the watchlist, so no click is needed.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("Added to watchlist!", getTextOfLatestToast());
        assertTrue(db.isInWatchlist("1001", 1));
        assertFalse(db.isInWatchlist("1001", 2));
        // Reopening with type 0 shows the button active and type 1 with the same id does not, so
        // the read is keyed by both id and type.
        assertTrue(open(0, 1001, imgWatchlist).isActivated());
        assertFalse(open(1, 1001, imgWatchlist).isActivated());
        login();
        // A second movie id, added after login, checks the server side: it lands in "movies", and
        // "shows" stays empty.
        tap(open(0, 1002, imgWatchlist), "Added to watchlist!");
        waitFor(() -> trakt("watchlist", "movies").contains(1002L));
        assertTrue(trakt("watchlist", "shows").isEmpty());
    }

    // Job 6: watched marks and unmarks a movie locally and in Trakt's history; a show has no watched button
    @Test public void watchedTogglesLocallyAndOnTrakt() {
        login();
        View b = open(0, 1001, imgWatched);
        tap(b, "Added to watched!");
        assertTrue(b.isActivated() && db.isWatched("1001"));
        waitFor(() -> trakt("history", "movies").contains(1001L));
        // A new screen for the same movie reads the watched mark back; a now refers to it, so the
        // next tap uses that screen's button rather than b.
        assertTrue(open(0, 1001, imgWatched).isActivated());
        tap(a.findViewById(imgWatched), "Removed watched!");
        assertFalse(db.isWatched("1001"));
        waitFor(() -> trakt("history", "movies").isEmpty());
        // A show's screen hides the watched button entirely.
        assertEquals(View.GONE, open(1, 2001, imgWatched).getVisibility());
    }

    // Job 7: collection (TV) follows Trakt; a tap removes or adds it there
    @Config(qualifiers = "television")
    @Test public void collectionFollowsTrakt() {
        login();
        View b = open(0, 1001, imgCollection);
        tap(b, "Add collection success!");
        // This is asserted right after the toast with no wait, so the test needs the server write
        // done by the time "Add collection success!" shows.
        assertTrue(b.isActivated() && trakt("collection", "movies").contains(1001L));
        View c = open(0, 1001, imgCollection);
        // The reopened screen's state comes from the server, so it is polled until it turns
        // active.
        waitFor(c::isActivated);
        // The remove toast has no trailing "!", unlike the add toast, and tap needs the exact
        // text.
        tap(c, "Remove collection success");
        assertFalse(c.isActivated() || trakt("collection", "movies").contains(1001L));
    }

    // Rule: a show's collection is "shows"/"show" on Trakt; no token asks to log in
    @Config(qualifiers = "television")
    @Test public void showCollectionAndLogin() {
        // No token has been stored in this test, so the tap only asks for a login.
        View b = open(1, 2001, imgCollection);
        tap(b, "Please login Trakt.tv");
        login();
        tap(open(1, 2001, imgCollection), "Add collection success!");
        // Exactly one id in "shows", and the next line checks that "movies" stays empty.
        assertEquals(Set.of(2001L), trakt("collection", "shows"));
        assertTrue(trakt("collection", "movies").isEmpty());
        View c = open(1, 2001, imgCollection);
        // A screen opened after the add reads the collection back as active.
        waitFor(c::isActivated);
    }
}
