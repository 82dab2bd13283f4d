/*
 * Opens LinkActivity for one movie and checks its links: the count and hosts, a click that plays a
 * link, and long clicks that download it. next waits for an activity start and checks that it is a
 * video view intent. The field got lets the polled condition keep the intent it already took,
 * because getNextStartedActivity hands out each start only once.
 */
package com.prinonia.it;

import static com.prinonia.it.StubServerRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import com.prinonia.it.model.Link;
import java.util.HashSet;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {
    @Rule public StubServerRule stub = new StubServerRule();
    LinkActivity a;
    Intent got;

    Intent next() {
        got = null;
        // got is assigned inside the condition, so after the first success the check holds without
        // needing a second start.
        waitFor(() -> got != null || (got = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, got.getAction());
        assertEquals("video/*", got.getType());
        return got;
    }

    // A listed file that is gone fails its download, which goes on to the next link
    @Test public void linksPlayDownloadBack() throws Exception {
        a = Robolectric.buildActivity(LinkActivity.class, new Intent().putExtra("movie_info",
                LinkProvidersTest.info(0, 1001, "Night Harbor", "2024", 0, 0))).setup().get();
        ListView lv = a.lvLink;
        waitFor(() -> "10".equals(a.tvCount.getText().toString()) && lv.getChildCount() > 2);
        HashSet<String> hosts = new HashSet<>();
        // Only the first word of each host counts, so host texts with more words after a space
        // still group under one host.
        for (int i = 0; i < 10; i++) hosts.add(((Link) lv.getItemAtPosition(i)).getHost().split(" ")[0]);
        assertEquals(new HashSet<>(java.util.List.of("ViEa", "Player4u")), hosts);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertEquals(((Link) lv.getItemAtPosition(1)).getUrl(), next().getDataString());

        // A long click downloads instead of playing: the intent has a content scheme, and the
        // progress dialog is closed by then.
        lv.getChildAt(0).performLongClick();
        assertEquals("content", next().getData().getScheme());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        int shown = ShadowDialog.getShownDialogs().size(), gone = 0;
        while (!((Link) lv.getItemAtPosition(gone)).getUrl().endsWith("480p.mp4")) gone++;
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, gone, gone);
        assertEquals("content", next().getData().getScheme());
        // Two more dialogs have been shown: one for the failed download and one for the next link
        // it moves on to.
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());

        a.imgBack.performClick();
        assertTrue(a.isFinishing());
    }
}
