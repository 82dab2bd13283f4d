/*
 * Opens HdReleaseActivity against the StubServerRule server and checks its title and the six
 * titles with years in server order. A click on the fourth title must open DetailActivity with its
 * type, id, title, year and two image sizes, and back must finish the screen.
 */
package com.prinonia.it;

import static com.prinonia.it.LiteModeTest.*;
import static com.prinonia.it.StubServerRule.waitFor;
import static org.junit.Assert.*;

import android.widget.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HdReleaseTest {
    @Rule public StubServerRule stub = new StubServerRule();

    @Test public void hdReleases() {
        HdReleaseActivity a = Robolectric.setupActivity(HdReleaseActivity.class);
        assertEquals("New HD Releases", text(a.getWindow().getDecorView(), R.id.tvTitle));
        GridView g = a.findViewById(R.id.gridMovies);
        waitFor(() -> g.getChildCount() > 3);
        assertEquals("Quiet Engines 2024;The Glass Orchard 2024;Tidewater 2024;Night Harbor 2024;Copper Sky 2024;Paper Lanterns 2024;", rows(g));
        // Position 3 is the fourth row, Night Harbor, so the extras carry id 1001 and type 0.
        g.performItemClick(g.getChildAt(3), 3, 3);
        assertEquals(".DetailActivity 0 1001 Night Harbor 2024 " + IMG + "w342/p1001.jpg " + IMG + "w780/b1001.jpg", opened(a));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
