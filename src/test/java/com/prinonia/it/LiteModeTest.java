/*
 * Checks the lite mode home, its search results screen and the search screen under Robolectric
 * against the StubServerRule server. The static helpers are shared with other tests. rows renders
 * every adapter item as name, year and a semicolon, and opened lists the next started activity's
 * class and its movie extras. searches runs the empty and the filled search action on any activity
 * that has the search box, and results opens the results screen for a key and waits for its title.
 */
package com.prinonia.it;

import static android.view.KeyEvent.*;
import static android.view.View.*;
import static com.prinonia.it.StubServerRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Color;
import android.view.*;
import android.widget.*;
import androidx.viewpager.widget.ViewPager;
import com.prinonia.it.lite_mote_ui.LiteModeSearchDetailActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LiteModeTest {
    @Rule public StubServerRule stub = new StubServerRule();
    /**
     * Base of the image addresses; the expected thumb and cover values append a size and a file
     * name to it.
     */
    static final String IMG = "https://image.tmdb.org/t/p/";

    static String rows(GridView g) {
        String s = "";
        for (int i = 0; i < g.getCount(); i++) {
            // Items are built through the adapter rather than read from the grid's children, so
            // rows that are off screen are included too.
            View v = g.getAdapter().getView(i, null, g);
            s += text(v, R.id.tvName) + " " + text(v, R.id.tvYear) + ";";
        }
        return s;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String opened(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        String s = i.getComponent().getShortClassName();
        // A missing extra appears as "null" in the text, so the assert also catches an absent
        // extra.
        for (String k : "type id title year thumb cover".split(" ")) s += " " + i.getExtras().get("movie_" + k);
        return s;
    }

    // the search action: an empty box toasts, a text opens its results
    static void searches(Activity a) {
        TextView e = a.findViewById(R.id.edtSearch);
        e.onEditorAction(3); // IME_ACTION_SEARCH
        assertEquals("Please input search movie name?", ShadowToast.getTextOfLatestToast());
        // An empty box must start nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        e.setText("harbor");
        e.onEditorAction(3);
        Intent i = shadowOf(a).getNextStartedActivity();
        // The typed text is passed on as the key extra.
        assertEquals(".lite_mote_ui.LiteModeSearchDetailActivity harbor", i.getComponent().getShortClassName() + " " + i.getStringExtra("key"));
    }

    static Activity results(String key, String title) {
        Activity a = Robolectric.buildActivity(LiteModeSearchDetailActivity.class, new Intent().putExtra("key", key)).setup().get();
        waitFor(() -> title.equals(text(a.getWindow().getDecorView(), R.id.tvTitle)));
        return a;
    }

    @Test public void liteModeHome() {
        LiteModeActivity a = Robolectric.setupActivity(LiteModeActivity.class);
        var f = a.getSupportFragmentManager().getFragments();
        // The first fragment holds movies and the second holds shows; both grids share one id, so
        // each is looked up in its own fragment's view.
        GridView m = f.get(0).getView().findViewById(R.id.gridMovies), s = f.get(1).getView().findViewById(R.id.gridMovies);
        waitFor(() -> m.getCount() > 0 && s.getCount() > 0);
        assertTrue(rows(m).startsWith("Night Harbor 2024;The Glass Orchard 2024;"));
        assertEquals("Harbor Watch 2022;Lantern Street 2021;Cold Front 2023;", rows(s));
        TextView mv = a.findViewById(R.id.tvMovies), tv = a.findViewById(R.id.tvTvShow);
        ViewPager p = a.findViewById(R.id.viewpager);
        tv.performClick();
        // The chosen tab turns red, the other turns white, and the pager moves to page 1.
        assertEquals("1 " + Color.RED + Color.WHITE, p.getCurrentItem() + " " + tv.getCurrentTextColor() + mv.getCurrentTextColor());
        assertTrue(s.isFocused());
        mv.performClick();
        assertEquals("0 " + Color.RED + Color.WHITE, p.getCurrentItem() + " " + mv.getCurrentTextColor() + tv.getCurrentTextColor());
        assertTrue(m.isFocused()); // the chosen page's grid, not the last one made
        EditText e = a.findViewById(R.id.edtSearch);
        View clear = a.findViewById(R.id.imgClear);
        e.setText("x");
        assertEquals(VISIBLE, clear.getVisibility());
        clear.performClick();
        // Clearing empties the text and hides the clear button.
        assertEquals(" " + GONE, e.getText() + " " + clear.getVisibility());
        searches(a);
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to quit this application?", shadowOf(d).getMessage().toString());
        // Declining the dialog keeps the app open.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !d.isShowing());
        assertFalse(a.isFinishing());
        e.requestFocus();
        // With the search box focused, back goes through the pre-IME path; both down and up are
        // sent, and a new quit dialog must still show.
        for (int k : new int[] {ACTION_DOWN, ACTION_UP}) a.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(k, KEYCODE_BACK));
        AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d2 != d && d2.isShowing());
    }

    @Test public void searchResults() {
        Activity a = results("harbor", "Results for: harbor");
        GridView g = a.findViewById(R.id.gridMovies);
        waitFor(() -> g.getChildCount() > 2);
        assertEquals("Night Harbor 2024;Harbor Lights 2019;Harbor Watch 2022;", rows(g));
        // The third row is the show, so the extras carry type 1 and id 2001.
        g.performItemClick(g.getChildAt(2), 2, 2);
        assertEquals(".DetailActivity 1 2001 Harbor Watch 2022 " + IMG + "w342/p2001.jpg " + IMG + "w780/b2001.jpg", opened(a));
    }

    @Test public void searchScreen() {
        searches(Robolectric.setupActivity(SearchActivity.class));
    }
}
