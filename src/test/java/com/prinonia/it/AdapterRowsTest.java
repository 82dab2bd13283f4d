/*
 * Robolectric tests that inflate rows from the app's list adapters with hand-built model objects
 * and check the text, visibility and image each row shows. One test opens the detail screen
 * against the stub server and checks its see-all row. Row text is read with LiteModeTest.text, and
 * waitFor waits for content that loads in the background.
 */
package com.prinonia.it;

import static android.view.View.*;
import static com.prinonia.it.LiteModeTest.text;
import static com.prinonia.it.StubServerRule.waitFor;
import static org.junit.Assert.*;

import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.*;
import com.bumptech.glide.Glide;
import com.prinonia.it.adapter.*;
import com.prinonia.it.model.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AdapterRowsTest {
    @Rule public StubServerRule stub = new StubServerRule();
    Context c = RuntimeEnvironment.getApplication();
    /**
     * Passed as the parent to getView; it is never attached to a window.
     */
    ViewGroup p = new FrameLayout(c);

    /**
     * Every episode gets percent 30; recent, duration and watched are the values the rows are
     * tested on.
     */
    static Episode ep(String name, boolean recent, long duration, boolean watched) {
        Episode e = new Episode();
        e.setName(name);
        e.setRecent(recent);
        e.setDuration(duration);
        e.setPercent(30);
        e.setWatched(watched);
        return e;
    }

    @Test public void calendarRow() {
        Movies m = new Movies();
        m.setTitle("Harbor Watch");
        m.setThumb("https://x/p.jpg");
        // CalendarData(2, 5, "21:00", m) is expected to show "S2 - E5" in tvInfo and "21:00" in
        // tvTime.
        View r = new CalendarAdapter(new ArrayList<>(List.of(new CalendarData(2, 5, "21:00", m))), c, Glide.with(c), 0).getView(0, null, p);
        assertEquals("Harbor Watch S2 - E5 21:00", text(r, R.id.tvName) + " " + text(r, R.id.tvInfo) + " " + text(r, R.id.tvTime));
        // The thumb's Glide target tag, as text, must contain the model URL, which shows an image
        // load was started for this view.
        assertTrue(("" + r.findViewById(R.id.thumb).getTag(R.id.glide_custom_view_target_tag)).contains("model=https://x/p.jpg,"));
    }

    @Test public void categoryRows() {
        CategoryAdapter a = new CategoryAdapter(new ArrayList<>(List.of(new Category("Action"), new Category("Drama"))), c);
        View r = a.getView(0, null, p);
        assertEquals("Action", text(r, R.id.tvCategoryName));
        // Passing r back as the convertView checks that a reused row is rebound to the second
        // category.
        assertEquals("Drama", text(a.getView(1, r, p), R.id.tvCategoryName));
    }

    // Progress for a recent episode with a length only; the watched mark; rows reused
    @Test public void episodeRows() {
        ListEpisodeAdapter a = new ListEpisodeAdapter(new ArrayList<>(List.of(ep("Pilot", true, 44, false),
                ep("Low Tide", true, 0, false), ep("Fog Bank", false, 45, true))), c, Glide.with(c));
        // bar and mark are looked up once; since each getView call reuses r, they must reflect
        // each new position.
        View r = a.getView(0, null, p);
        ProgressBar bar = r.findViewById(R.id.percent);
        View mark = r.findViewById(R.id.mark);
        for (int i = 0; i < 3; i++) {
            a.getView(i, r, p);
            // Row 1 is recent with duration 44, so the bar shows 30. Row 2 is recent with duration
            // 0, so the bar is hidden. Row 3 is not recent, so the bar is hidden and the watched
            // mark shows.
            assertEquals(List.of("1.  Pilot bar 30 -", "2.  Low Tide - -", "3.  Fog Bank - mark").get(i), text(r, R.id.tvName)
                    + (bar.getVisibility() == VISIBLE ? " bar " + bar.getProgress() : " -") + (mark.getVisibility() == VISIBLE ? " mark" : " -"));
        }
    }

    // Detail (phone) of 1001: the see-all row (-111) shows the see_all image
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void seeAllRow() {
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("movie_type", 0).putExtra("movie_id", 1001L)).setup().get();
        ViewGroup l = a.findViewById(R.id.llSeeAlso);
        // The row holds ten entries; the tenth, at index 9, is the see-all row.
        waitFor(() -> l.getChildCount() == 10);
        assertEquals("See all", text(l.getChildAt(9), R.id.tvName));
        ImageView see = l.getChildAt(9).findViewById(R.id.imgThumb);
        waitFor(() -> see.getDrawable() instanceof BitmapDrawable);
        // Pixel (1, 1) of the loaded bitmap must equal this ARGB value exactly, which needs the
        // native graphics mode set on this test.
        assertEquals(0xFFF9A825, ((BitmapDrawable) see.getDrawable()).getBitmap().getPixel(1, 1));
    }
}
