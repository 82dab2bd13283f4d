/*
 * Checks DetailActivity's content, navigation and cast button under Robolectric against the
 * StubServerRule server. open builds a screen from type, id, title and an overview made of "O"
 * plus the id, then waits until vLoading is gone so that the content the tests read has arrived.
 * The helpers read views of the screen held in a, take the next started activity and check its
 * class, and send a key and report which view then holds focus. The tests cover text and row
 * counts, the MovieInfo passed on to LinkActivity, D-pad focus order on a television
 * configuration, and the route button's drawable.
 */
package com.prinonia.it;

import static android.view.KeyEvent.*;
import static com.prinonia.it.R.id.*;
import static com.prinonia.it.StubServerRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import androidx.mediarouter.app.MediaRouteButton;
import com.prinonia.it.model.MovieInfo;
import java.lang.reflect.Field;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    @Rule public StubServerRule stub = new StubServerRule();
    DetailActivity a;

    /**
     * Static and returning the activity rather than setting a, so callers assign it themselves.
     */
    static DetailActivity open(int type, long id, String title) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("movie_type", type)
                .putExtra("movie_id", id).putExtra("movie_title", title).putExtra("movie_overview", "O" + id);
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        waitFor(() -> d.findViewById(vLoading).getVisibility() == View.GONE);
        return d;
    }

    <T extends View> T v(int id) { return a.findViewById(id); }

    static String txt(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /**
     * Fails when the next started activity has another class; getNextStartedActivity also removes
     * what it returns, so each call takes the following start.
     */
    Intent next(String cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls, i.getComponent().getShortClassName());
        return i;
    }

    /**
     * Idling the main looper lets focus move before it is read; the result is the id of whichever
     * view holds focus, and with no focused view the call would throw.
     */
    int key(int code) {
        a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
        return a.getWindow().getDecorView().findFocus().getId();
    }

    // Job 4: a show's title, overview, episodes, similar titles and their taps; a movie's Watch
    @Test public void showsTitleAndOpensLinks() {
        a = open(1, 2001, "Harbor Watch");
        ViewGroup eps = v(llEpisodes), see = v(llSeeAlso);
        View d = a.getWindow().getDecorView();
        // Title and overview are joined with a space so that one assert checks both.
        assertEquals("Harbor Watch O2001", txt(d, tvnameMovie) + " " + txt(d, tvOverview));
        assertEquals(3, eps.getChildCount());
        // The screen numbers episode rows, so the second child reads "2.  Low Tide" with two
        // spaces.
        assertEquals("2.  Low Tide", txt(eps.getChildAt(1), tvName));
        assertEquals(1, see.getChildCount());
        assertEquals("Cold Front", txt(see.getChildAt(0), tvName));
        eps.getChildAt(1).performClick();
        MovieInfo m = (MovieInfo) next(".LinkActivity").getSerializableExtra("movie_info");
        // Season and episode come back padded to two digits, e.g. season 1 and episode 2 give "01"
        // and "02", and a show keeps type 1.
        assertEquals("S01E02 2001 1", "S" + m.getSeasonString() + "E" + m.getEpisodeString() + " " + m.getTmdbId() + " " + m.getmType());
        see.getChildAt(0).performClick();
        // A similar title opens another DetailActivity with that title's own id.
        assertEquals(2003, next(".DetailActivity").getLongExtra("movie_id", 0));

        a = open(0, 1001, "Night Harbor");
        v(btnWatch).performClick();
        m = (MovieInfo) next(".LinkActivity").getSerializableExtra("movie_info");
        // A movie's Watch button passes its title, id and type 0 on to LinkActivity.
        assertEquals("Night Harbor 1001 0", m.getTitle() + " " + m.getTmdbId() + " " + m.getmType());
    }

    // Job 8: D-pad walks the header, goes down to the tabs and the content, up to the header, right to the next page
    @Config(qualifiers = "television")
    @Test public void dpadWalksHeaderTabsAndPages() {
        a = open(0, 1001, "Night Harbor");
        v(imgBack).requestFocus();
        // Five RIGHT presses cross the header and stop on imgWatchlist, which repeats; five LEFT
        // presses come back and stop on imgBack, which repeats too, so focus stays in the row at
        // both ends.
        int[] walk = {imgSearch, imgWatched, imgCollection, imgWatchlist, imgWatchlist,
                imgCollection, imgWatched, imgSearch, imgBack, imgBack};
        for (int k = 0; k < walk.length; k++) {
            assertEquals("step " + k, walk[k], key(k < 5 ? KEYCODE_DPAD_RIGHT : KEYCODE_DPAD_LEFT));
        }
        // Down from the header lands on the overview tab, a second down reaches the Watch button,
        // and up goes straight back to imgBack.
        assertEquals(tvOverViewTab, key(KEYCODE_DPAD_DOWN));
        assertEquals(btnWatch, key(KEYCODE_DPAD_DOWN));
        assertEquals(imgBack, key(KEYCODE_DPAD_UP));
        // Back on the tab row, RIGHT moves to the other tab and selects it, which turns it red and
        // the former tab white.
        key(KEYCODE_DPAD_DOWN);
        assertEquals(tvSeeAlsoTab, key(KEYCODE_DPAD_RIGHT));
        assertEquals(Color.RED, ((TextView) v(tvSeeAlsoTab)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) v(tvOverViewTab)).getCurrentTextColor());
        // The page content may still be loading, so DOWN is repeated until focus leaves the tab;
        // the focused view's parent should then be the similar-titles list.
        waitFor(() -> key(KEYCODE_DPAD_DOWN) != tvSeeAlsoTab);
        assertEquals(llSeeAlso, ((View) a.getWindow().getDecorView().findFocus().getParent()).getId());
    }

    // Job 9: the phone's route button gets the app's remote indicator (the full one, not the layout's static one)
    @Test public void castButtonGetsIndicator() throws Exception {
        a = open(0, 1001, "Night Harbor");
        // The indicator is read by reflection from a private field of MediaRouteButton; the test
        // expects a drawable with four states.
        Field f = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
        f.setAccessible(true);
        assertEquals(4, ((StateListDrawable) f.get(v(media_route_button))).getStateCount());
    }
}
