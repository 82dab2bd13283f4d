/*
 * Checks the AllDebrid login screen. It fetches a pin, shows a countdown below 600 s, and once the
 * pin is activated it stores the token and finishes with RESULT_OK. Two tests use the
 * StubServerRule server, where a GET of the pin page activates the pin. Two others point the app's
 * address at a local HttpServer that answers every request the same way, to check an error body
 * and a failed request. idle waits by wall-clock time while the looper keeps running.
 */
package com.prinonia.it;

import static com.prinonia.it.StubServerRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import unnamed.HttpClient;
import unnamed.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class LoginAllDebridTest {
    @Rule public StubServerRule stub = new StubServerRule();

    /**
     * A wall-clock wait built on waitFor, so background answers are still handled; waitFor's 10 s
     * limit caps ms.
     */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void pinThenActivation() {
        Activity a = Robolectric.buildActivity(LoginAllDebridActivity.class).setup().get();
        waitFor(() -> !text(a, R.id.tvCodeActive).isEmpty());
        idle(1500);
        int left = Integer.parseInt(text(a, R.id.tvNumberInterval));
        // After about 1.5 s the number must be below 600 but not yet down to 590.
        assertTrue(left < 600 && left > 590);
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vContent).getVisibility());
        // Activates the pin on the server the way a user would; blockingFirst waits for the
        // answer.
        HttpClient.get("https://alldebrid.com/pin/?pin=" + text(a, R.id.tvCodeActive), new HashMap<>()).blockingFirst();
        waitFor(a::isFinishing);
        assertEquals("Login AllDebrid success!", ShadowToast.getTextOfLatestToast());
        // The stored token must be 40 lowercase hex characters.
        assertTrue(new PrefsStore(a).getString("token_all_debrid_novatv").matches("[0-9a-f]{40}"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    // The end of the countdown closes the screen
    @Test public void countdownEnds() {
        ActivityController<LoginAllDebridActivity> c = Robolectric.buildActivity(LoginAllDebridActivity.class).setup();
        waitFor(() -> !text(c.get(), R.id.tvCodeActive).isEmpty());
        // idleFor advances the looper's clock, not wall time; after 598 s the screen is still open
        // and 3 s more end it, so the countdown ends between 598 and 601 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(598));
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(c.get().isFinishing());
        // Runs the rest of the activity's lifecycle once the checks are done.
        c.pause().stop().destroy();
    }

    /** A local AllDebrid answering every request with this status and body, the app pointed at it; hits[0] counts them. */
    static HttpServer allDebrid(int status, String body, int[] hits) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the property.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] b = body.getBytes();
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            // A hit is counted only after its response has been sent and closed.
            hits[0]++;
        });
        s.start();
        // Overwrites the address that StubServerRule set, so requests come here; the rule clears
        // the property after the test.
        System.setProperty("stub.server", "http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    // A pin answer without "data" leaves the content hidden (a local AllDebrid that answers an error)
    @Test public void pinAnswerWithoutData() throws Exception {
        int[] hits = {0};
        HttpServer s = allDebrid(200, "{\"status\":\"error\",\"error\":{\"code\":\"AUTH_BLOCKED\"}}", hits);
        try {
            Activity a = Robolectric.buildActivity(LoginAllDebridActivity.class).setup().get();
            // Waits for the first request, then idles so that a second one would have time to
            // arrive, since exactly one is expected.
            waitFor(() -> hits[0] > 0);
            idle(500);
            assertNotEquals(View.VISIBLE, a.findViewById(R.id.vContent).getVisibility());
            assertEquals("", text(a, R.id.tvCodeActive));
            assertEquals(1, hits[0]);
            assertFalse(a.isFinishing());
        } finally {
            s.stop(0);
        }
    }

    // A failed pin request (a local AllDebrid that answers 500) says so and closes the screen
    @Test public void pinRequestFails() throws Exception {
        HttpServer s = allDebrid(500, "error", new int[1]);
        try {
            Activity a = Robolectric.buildActivity(LoginAllDebridActivity.class).setup().get();
            waitFor(a::isFinishing);
            // A 500 answer must end in the failure toast and a finished screen.
            assertEquals("Login AllDebrid failed!", ShadowToast.getTextOfLatestToast());
        } finally {
            s.stop(0);
        }
    }
}
